/*
 * List plugin for main tasks that handles querysubtask before it runs. It requires exactly one
 * selected row and then opens the subtask list filtered by ptask equal to that row's primary key.
 * With zero or several rows it shows a tip and opens nothing; other operation keys are ignored.
 */
package kd.mpscmm.msbd.formplugin;

import static kd.mpscmm.msbd.constants.ApiConstants.MPSCMM_MSBD_SCMCAPI;
import static kd.mpscmm.msbd.constants.MsbdApisubtaskConst.PTASK;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.constants.ApiConstants;
import kd.mpscmm.msbd.helper.ApiShowFormHelper;

/**
 * 挂载节点 ：列表插件
 */
public class ApiMainTaskListplugin extends AbstractListPlugin  {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate operate = (AbstractOperate) args.getSource();

        String key = operate.getOperateKey();

        ListSelectedRowCollection rows = this.getSelectedRows();

        //子任务
        if ("querysubtask".equals(key)) {

            // With 0 or 2 selected rows, for example, there is no single main task to filter on,
            // so the list is not opened.
            if(rows.size()!=1){
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据执行。","ApiMainTaskListplugin_0",MPSCMM_MSBD_SCMCAPI));
                return;
            }
            // Only one row remains at this point, so index 0 is that main task's id, which is
            // compared with the subtasks' ptask.
            Object value = rows.get(0).getPrimaryKeyValue();
            ApiShowFormHelper.openListForm(getView(), ApiConstants.MSBD_APISUBTASK, new QFilter(PTASK, "=", value));
        }

    }
}
