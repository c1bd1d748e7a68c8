/*
 * Edit-form plugin for one subtask that handles the retry operation. It reloads the record by id
 * with its ptask id, param_tag and status. It refuses the retry when the status is SUC, and
 * otherwise passes the loaded array to ApiServiceHelper.doInvoke. It then shows a success message
 * and runs refresh so the form shows the state written by the retry.
 */
package kd.mpscmm.msbd.formplugin;

import static kd.mpscmm.msbd.constants.ApiConstants.MPSCMM_MSBD_SCMCAPI;
import static kd.mpscmm.msbd.constants.ApiConstants.MSBD_APISUBTASK;
import static kd.mpscmm.msbd.constants.MsbdApisubtaskConst.ID;
import static kd.mpscmm.msbd.constants.MsbdApisubtaskConst.STATUS;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.constants.ApiConstants;
import kd.mpscmm.msbd.helper.ApiServiceHelper;

/**
 * 挂载节点 ：表单插件
 */
public class ApiSubTaskEditplugin extends AbstractBasePlugIn {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate operate = (AbstractOperate) args.getSource();

        String key = operate.getOperateKey();

        //子任务
        if ("retry".equals(key)) {
            Object pkValue = getModel().getValue(ID);
            String dt = MSBD_APISUBTASK;
            // ptask.id loads the parent main task's id with the subtask, together with param_tag
            // and status.
            String selectProperties = "id,ptask.id,param_tag,status";
            DynamicObject[] tasks = BusinessDataServiceHelper.load(dt, selectProperties, new QFilter(ID,"=",pkValue).toArray());

            // When no row matches, status is "", which is not SUC, so doInvoke still runs, with an
            // empty array.
            String status = tasks.length > 0 ? tasks[0].getString(STATUS) : "";

            // A subtask that already succeeded is not run again; the user gets an error message
            // and nothing is invoked.
            if( ApiConstants.STATUS_SUC.equals(status) ){
                this.getView().showErrorNotification(ResManager.loadKDString("执行状态为执行成功的子任务，不允许重试。","ApiSubTaskEditplugin_0",MPSCMM_MSBD_SCMCAPI));
                return;
            }

            // The success message below is shown once this call returns, whatever the subtask's
            // new status is.
            ApiServiceHelper.doInvoke(tasks);
            this.getView().showSuccessNotification(ResManager.loadKDString("重试完成。","ApiSubTaskEditplugin_1",MPSCMM_MSBD_SCMCAPI));
            // Refresh reloads the record so the status and result written by the retry become
            // visible.
            this.getView().invokeOperation("refresh");

        }
    }
}
