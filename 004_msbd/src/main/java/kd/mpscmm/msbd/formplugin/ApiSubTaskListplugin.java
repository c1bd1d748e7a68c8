/*
 * List plugin for subtasks that retries a batch of selected rows. It collects the selected primary
 * keys, loads those subtasks with ptask, param_tag and status, and keeps only the ones whose
 * status is not SUC. If none remain it shows an error and stops. Otherwise the remaining subtasks
 * go to ApiServiceHelper.doInvoke in one call, after which it shows a success message and
 * refreshes the list. Successful subtasks in a mixed selection are skipped without a message.
 */
package kd.mpscmm.msbd.formplugin;

import static kd.mpscmm.msbd.constants.ApiConstants.MPSCMM_MSBD_SCMCAPI;
import static kd.mpscmm.msbd.constants.ApiConstants.MSBD_APISUBTASK;
import static kd.mpscmm.msbd.constants.MsbdApisubtaskConst.ID;
import static kd.mpscmm.msbd.constants.MsbdApisubtaskConst.STATUS;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.constants.ApiConstants;
import kd.mpscmm.msbd.helper.ApiServiceHelper;

/**
 * 挂载节点 ：列表插件
 */
public class ApiSubTaskListplugin extends AbstractListPlugin  {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate operate = (AbstractOperate) args.getSource();

        String key = operate.getOperateKey();

        ListSelectedRowCollection rows = this.getSelectedRows();

        //子任务
        if ("retry".equals(key)) {


            // Primary keys of every selected row, whatever its status; the status is checked after
            // loading.
            List<Object> ids = rows.stream().map(
                    v -> v.getPrimaryKeyValue()
            ).collect(Collectors.toList());

            String dt = MSBD_APISUBTASK;
            String selectProperties = "id,ptask,param_tag,status";
            // The "in" filter loads all selected subtasks in one query.
            DynamicObject[] tasks = BusinessDataServiceHelper.load(dt, selectProperties, new QFilter(ID,"in",ids).toArray());

            List<DynamicObject> taskList = new ArrayList<>();
            int retryNum = 0;
            // Example: three rows selected with statuses SUC, FAIL and EXEC give taskList two
            // entries and retryNum 2; only the SUC row is left out.
            for (int i = 0; i < tasks.length; i++) {
                DynamicObject t = tasks[i];
                if( !ApiConstants.STATUS_SUC.equals( t.getString(STATUS) ) ){
                    taskList.add(t);
                    retryNum++;
                }
            }
            // Reached when every selected subtask is SUC, and also when nothing was selected or
            // loaded; both cases show the same message.
            if( retryNum == 0 ){
                this.getView().showErrorNotification(ResManager.loadKDString("执行状态为执行成功的子任务，不允许重试。","ApiSubTaskListplugin_0",MPSCMM_MSBD_SCMCAPI));
                return;
            }
            // retryNum always equals taskList.size(), so the array is filled exactly.
            DynamicObject[] retryTasks = taskList.toArray(new DynamicObject[retryNum]);
            ApiServiceHelper.doInvoke(retryTasks);
            this.getView().showSuccessNotification(ResManager.loadKDString("重试完成。","ApiSubTaskListplugin_1",MPSCMM_MSBD_SCMCAPI));
            // Refresh reloads the list so the statuses written by the retry are shown.
            this.getView().invokeOperation("refresh");

        }

    }
}
