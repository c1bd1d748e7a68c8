/*
 * Edits a list of default name/value parameters in an entry grid. afterBindData fills the grid
 * from a JSON map passed in as the "params" custom parameter, one row per pair. The OK button
 * collects the rows back into a map, returns it to the parent page and closes the dialog.
 */
package kd.mpscmm.msbd.workbench.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 * 自定义网格主页插件——设置默认参数
 *
 */
public class CustomDefaultParamPlugin extends AbstractFormPlugin {
    
    private static final String BTNOK = "btnok";//确定
    private static final String ENTRYENTITY = "entryentity";//设置默认参数
    private static final String PARAMNAME = "paramname";//参数名
    private static final String PARAMVALUE = "paramvalue";//参数值
    
    @Override
    public void registerListener(EventObject e) {
        
        // Only the OK button gets a listener, so click() only has to recognise that key.
        this.addClickListeners(BTNOK);
    }
    
    @Override
    public void afterBindData(EventObject e) {
        
        Object initValObj = this.getView().getFormShowParameter().getCustomParam("params");
        
        // The parameter is cast to String, so it is expected to be a JSON text. When it is null or
        // empty, the grid starts with no rows.
        if(StringUtils.isNotEmpty((String) initValObj)){
            // For example, {"a":"1","b":"2"} yields two rows: a/1 and b/2.
            Map<String, String> params = (Map<String, String>)SerializationUtils.fromJsonString((String) initValObj, Map.class);
            params.forEach((key, value) -> {
                int index = this.getModel().createNewEntryRow(ENTRYENTITY);
                this.getModel().setValue(PARAMNAME, key, index);
                this.getModel().setValue(PARAMVALUE, value, index);
            });
            // Rows are created through the model, so the grid control is refreshed to display
            // them.
            this.getView().updateView(ENTRYENTITY);
        }
    }
    
    @Override
    public void click(EventObject evt) {
        
        Control source = (Control)evt.getSource();
        String sourceKey = source.getKey();
        if (BTNOK.equals(sourceKey)) {
            this.getView().returnDataToParent(getCustomParams());
            getView().close();
        }
        
    }
    
    private Map getCustomParams() {
        
        Map<String, Object> params = new HashMap<String, Object>();
        DynamicObjectCollection entries = this.getModel().getEntryEntity(ENTRYENTITY);
        for(DynamicObject entry : entries){
            String paramName = entry.getString(PARAMNAME);
            String paramValue = entry.getString(PARAMVALUE);
            // Rows without a name are dropped, while rows with an empty value are kept. If two
            // rows share a name, the later row's value overwrites the earlier one in the HashMap.
            if(StringUtils.isNotEmpty(paramName)){
                params.put(paramName, paramValue);
            }
        }
        
        return params;
    }
}
