/*
 * Backs a dialog that lets the user choose price-result fields as termination signs and return
 * them to the calling form. The candidates arrive in the priceresultfieldlist custom parameter as
 * a JSON list of string arrays, which resolve parses and a DynamicEnum turns into combo items.
 * afterCreateNewData fills the combo and preselects the passed-in sign or the first candidate's
 * key. Clicking btnok runs confirm, which looks up each selected key through DynamicEnum and
 * returns terminationsigndesc and terminationsign to the parent before closing.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.quote;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.common.enums.DynamicEnum;

/**
 * <h1>取价结果字段设置</h1>
 */
public class QuoteSignSettingPlugin extends AbstractBillPlugIn {


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listeners are added only for controls the view actually returns; a null control is
        // skipped.
        Control cList = (Control) this.getView().getControl("priceresultfieldlist");
        if (cList != null) {
            this.addClickListeners("priceresultfieldlist");
        }
        Button btOK = this.getView().getControl("btnok");
        if (btOK != null) {
            this.addClickListeners("btnok");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // Only the OK button leads to confirm; its key is compared in lower case.
        if ("btnok".equals(c.getKey().toLowerCase())) {
            this.confirm(evt);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        List<String[]> list = this.resolve();
        ComboEdit edit = (ComboEdit) this.getView().getControl("priceresultfieldlist");
        // The DynamicEnum is handed the items list and used as the consumer for each parsed array;
        // the resulting items become the combo's choices.
        List<ComboItem> items = new ArrayList(list.size());
        list.forEach(new DynamicEnum(items));
        edit.setComboItems(items);
        // With no candidate fields a tip is shown and nothing is preselected.
        if (list.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前取价方案中没有作为取价结果的字段。", "QuoteSignSettingPlugin_0", "mpscmm-msbd-pricemodel"));
            return;
        }
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String sign = (String) showParameter.getCustomParam("sign");
        if (StringUtils.isNotEmpty(sign)) {
            this.getModel().setValue("priceresultfieldlist", sign);
        } else {
            // Without a passed-in sign, the second element of the first array is used as the
            // default key.
            String key = list.get(0)[1];
            this.getModel().setValue("priceresultfieldlist", key);
        }
    }

    private void confirm(EventObject evt) {
        Map<String, Object> map = new HashMap<>();
        // An empty selection returns null for both keys to the parent.
        if (this.getModel().getValue("priceresultfieldlist") == null
                || "".equals(this.getModel().getValue("priceresultfieldlist"))) {

            map.put("terminationsigndesc", null);
            map.put("terminationsign", null);
            this.getView().returnDataToParent(map);
            this.getView().close();
        }

        List list = resolve();
        List<ComboItem> items = new ArrayList(list.size());
        list.forEach(new DynamicEnum(items));
        if (this.getModel().getValue("priceresultfieldlist") != null) {
            // The value is a comma-separated key list; each key DynamicEnum resolves adds its
            // value plus a comma, e.g. two matched keys give "v1,v2,".
            String[] signs = this.getModel().getValue("priceresultfieldlist").toString().split(",");
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < signs.length; i++) {
                String value = new DynamicEnum(items).getValue(signs[i]);
                if (value != null) {
                    builder.append(value).append(',');
                }
            }
            // If no key was resolved, nothing is returned and the dialog stays open.
            if (StringUtils.isEmpty(builder.toString())) {
                return;
            }
            // 取价终止标记字段描述
            String signstr = this.getModel().getValue("priceresultfieldlist").toString();
            // The key list is rebuilt without empty parts, e.g. ",a,b" splits into "", "a", "b"
            // and becomes "a,b".
            List<String> signList = new ArrayList();
            if (StringUtils.isNotEmpty(signstr)) {
                String[] signArray = signstr.split(",");
                for (String sign : signArray) {
                    if (StringUtils.isNotEmpty(sign)) {
                        signList.add(sign);
                    }
                }
            }
            // The description is cut before its last comma, so "v1,v2," becomes "v1,v2".
            map.put("terminationsigndesc", builder.toString().substring(0, builder.lastIndexOf(",")));
            //取价标记字段标识
            map.put("terminationsign", String.join(",", signList));
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    private List resolve() {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String priceresultfieldlist = (String) showParameter.getCustomParam("priceresultfieldlist");
        // Parses the JSON custom parameter into a list of string arrays; confirm calls resolve
        // again, so both steps read the same candidates.
        List list = SerializationUtils.fromJsonStringToList(priceresultfieldlist, String[].class);
        return list;
    }
}
