/*
 * Edit-form plugin for a main task that reacts to two operations before they run. querysubtask
 * opens the subtask list filtered to subtasks whose ptask is this task's id. clearstatus stops the
 * singleton ApiDispatchedTrigger. Any other operation key passes through with no change.
 */
package kd.mpscmm.msbd.formplugin;

import static kd.mpscmm.msbd.constants.MsbdApimaintaskConst.ID;
import static kd.mpscmm.msbd.constants.MsbdApisubtaskConst.PTASK;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.constants.ApiConstants;
import kd.mpscmm.msbd.helper.ApiDispatchedTrigger;
import kd.mpscmm.msbd.helper.ApiShowFormHelper;

/**
 * 挂载节点 ：表单插件
 */
public class ApiMainTaskEditplugin extends AbstractBasePlugIn {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate operate = (AbstractOperate) args.getSource();

        String key = operate.getOperateKey();

        //子任务
        if ("querysubtask".equals(key)) {
            // The open record's primary key; on the subtask list it matches ptask, so only this
            // main task's subtasks are shown.
            Object value = getModel().getValue(ID);
            ApiShowFormHelper.openListForm(getView(), ApiConstants.MSBD_APISUBTASK, new QFilter(PTASK, "=", value));
        }else if( "clearstatus".equals(key) ){
            // args is not cancelled here, so the clearstatus operation still proceeds after the
            // trigger is stopped.
            ApiDispatchedTrigger trigger = ApiDispatchedTrigger.getInstance();
            trigger.stop();
        }
    }
}
