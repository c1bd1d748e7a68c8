/*
 * Edit-form plugin for the API proxy configuration. After data binding it disables the form for
 * preset records and sets whether billstatus is required from the current scene. It repeats that
 * required-field rule whenever bizscenes changes, so the rule always follows the latest value. On
 * save it writes the audit code C into a null or blank billstatus, so a record never leaves the
 * form with no bill status.
 */
package kd.mpscmm.msbd.formplugin;

import static kd.mpscmm.msbd.constants.MsbdApiproxycfgConst.BILLSTATUS;
import static kd.mpscmm.msbd.constants.MsbdApiproxycfgConst.BILLSTATUS_AUDIT;
import static kd.mpscmm.msbd.constants.MsbdApiproxycfgConst.BIZSCENES;
import static kd.mpscmm.msbd.constants.MsbdApiproxycfgConst.BIZSCENES_BOTP;
import static kd.mpscmm.msbd.constants.MsbdApiproxycfgConst.BIZSCENES_CRETEA_BILL;
import static kd.mpscmm.msbd.constants.MsbdApiproxycfgConst.ISPRESET;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.AbstractOperate;

import org.apache.commons.lang.StringUtils;

/**
 * 挂载节点 ：表单插件
 */
public class ApiProxyCfgEditplugin extends AbstractBasePlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //如果是预设则锁定所有编辑
        setEnable();
        // The variable holds the scene, not the bill status. For a null scene String.valueOf
        // yields "null", which matches neither BOTP nor CREBILL, so billstatus becomes optional.
        String billstatus = String.valueOf(getModel().getValue(BIZSCENES));
        setBillSatusMustWithBizscenes(billstatus);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate operate = (AbstractOperate) args.getSource();

        String key = operate.getOperateKey();

        if ("save".equals(key)) {
            Object billstatus = getModel().getValue(BILLSTATUS);

            // String.valueOf is applied only after the null check, so a null value becomes C
            // rather than the text "null".
            if(billstatus == null || StringUtils.isBlank(String.valueOf(billstatus))){
                getModel().setValue(BILLSTATUS,BILLSTATUS_AUDIT);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first entry of the change set is used; its new value drives the required-field
        // rule when the changed field is bizscenes.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();

        IDataEntityProperty property = e.getProperty();
        String name = property.getName();

        if (BIZSCENES.equals(name)) {
            setBillSatusMustWithBizscenes(String.valueOf(newValue));
        }
    }

    private void setEnable(){
        // A true flag disables the panel and the delete and save buttons; false enables them
        // again, so a reused view is not left locked.
        Boolean  isPreset = getModel().getDataEntity().getBoolean(ISPRESET);
        if (isPreset){
            getView().setEnable(false, new String[]{"conentpanel","bar_delete","bar_save"});
        }else{
            getView().setEnable(true, new String[]{"conentpanel","bar_delete","bar_save"});
        }
    }

    private void setBillSatusMustWithBizscenes(String bizscenes){
        // Example: "CUS" is neither code, so billstatus becomes optional; "BOTP" or "CREBILL"
        // makes it required.
        if( !bizscenes.equals(BIZSCENES_BOTP) && !bizscenes.equals(BIZSCENES_CRETEA_BILL) ){
            ComboEdit control = getView().getControl(BILLSTATUS);
            control.setMustInput(false);

        }else{
            ComboEdit control = getView().getControl(BILLSTATUS);
            control.setMustInput(true);
        }
    }

}
