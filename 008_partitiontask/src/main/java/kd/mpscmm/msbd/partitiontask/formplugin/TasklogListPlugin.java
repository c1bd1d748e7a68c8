/*
 * Handles toolbar clicks on the task log list: it retries or closes failed sub-tasks, opens a
 * linked form for a sub-task, and marks a running combined task to stop. Retry and close share
 * getSelectErrSubTaskIds, which narrows the selection to sub-task rows in error status; when none
 * remain, they only show a tip. Linked viewing and stopping act on the first selected row only,
 * and re-check that row's kind and state in the database first. State changes go through
 * PartitionTaskHelper, and the view is refreshed after retry and close.
 */
package kd.mpscmm.msbd.partitiontask.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.partitiontask.api.ISubTaskLinkForm;
import kd.mpscmm.msbd.partitiontask.consts.PartitionTaskConst;
import kd.mpscmm.msbd.partitiontask.exception.PartitionTaskErrorCode;
import kd.mpscmm.msbd.partitiontask.task.PartitionTaskHelper;

/**
 * List plugin for the task log entity. Each toolbar item key below is matched in itemClick.
 */
public class TasklogListPlugin extends AbstractListPlugin {

    public static final String TBLRETRY = "tblretry";// 手工重试按钮
    public static final String TBLCANCEL = "tblcancel";// 关闭任务按钮
    public static final String LINKFORM = "linkform";// 联查按钮
    public static final String STOPCOMBINTASK = "stopcombintask";// 停止任务按钮

    /**
     * Runs the base handling first, then routes to the handler for the clicked item. Unknown keys
     * fall through to default and are ignored.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();// 获取操作标识
        switch (itemKey) {
            case TBLRETRY:
                this.retryTask();
                break;
            case TBLCANCEL:
                this.closeTask();
                break;
            case LINKFORM:
                this.linkForm();
                break;
            case STOPCOMBINTASK:
                this.stopCombinTask();
                break;
            default:
                break;
        }
    }

    private void stopCombinTask() {
        // Only the first selected id is used, even when several rows are picked.
        Object[] selectIds = this.getSelectedRows().getPrimaryKeyValues();
        if (selectIds == null || selectIds.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中一条执行中的组合任务。", "selectOneCombinTask", PartitionTaskConst.MPSCMM_MSBD_PARTITIONTASK));
            return;
        }
        // Re-checks in the database that the row is a combined task still in status B. A main
        // task, a sub-task or a finished combined task yields null and the same tip.
        DynamicObject subTask = QueryServiceHelper.queryOne(PartitionTaskConst.ENTITY_TASKLOG, "id", new QFilter(PartitionTaskConst.ID, QCP.equals, selectIds[0])
                .and(PartitionTaskConst.ISCOMBIN, QCP.equals, true).and(PartitionTaskConst.TASKSTATUS, QCP.equals, PartitionTaskConst.STATUS_RUNNING).toArray());
        if (subTask == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中一条执行中的组合任务。", "selectOneCombinTask", PartitionTaskConst.MPSCMM_MSBD_PARTITIONTASK));
            return;
        }
        // Only marks the task for stopping. Nothing here waits for the stop or refreshes the view.
        PartitionTaskHelper.markStop(subTask.getString(PartitionTaskConst.ID));
    }

    private void linkForm() {
        Object[] selectIds = this.getSelectedRows().getPrimaryKeyValues();
        if (selectIds == null || selectIds.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中一条子任务。", "selectOneSubTask", PartitionTaskConst.MPSCMM_MSBD_PARTITIONTASK));
            return;
        }
        // Loads the scheme's link implementation class name under the alias linkbillimpl. The
        // filter rejects main task rows and combined task rows.
        DynamicObject subTask = BusinessDataServiceHelper.loadSingle(PartitionTaskConst.ENTITY_TASKLOG, PartitionTaskConst.ID + "," + PartitionTaskConst.PARAM_TAG + "," + PartitionTaskConst.SCHEMEID + ".id," +
                PartitionTaskConst.SCHEMEID + "." + PartitionTaskConst.LINKBILLIMPL + " as " + PartitionTaskConst.LINKBILLIMPL
                , new QFilter(PartitionTaskConst.ID, QCP.equals, selectIds[0]).and(PartitionTaskConst.ISMAINTASK, QCP.equals, false)
                        .and(PartitionTaskConst.ISCOMBIN, QCP.equals, false)
                        .toArray());
        if (subTask == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选中一条子任务。", "selectOneSubTask", PartitionTaskConst.MPSCMM_MSBD_PARTITIONTASK));
            return;
        }
        // The class name is read through the scheme reference. A blank value, or a class that does
        // not implement ISubTaskLinkForm, raises the same link-form error.
        String linkBillImpl = subTask.getDynamicObject(PartitionTaskConst.SCHEMEID).getString(PartitionTaskConst.LINKBILLIMPL);
        if (StringUtils.isEmpty(linkBillImpl)) {
            throw new KDBizException(PartitionTaskErrorCode.getImplementsLinkForm());
        }
        // The instance is obtained from TypesContainer by class name. The instanceof check below
        // rejects a configured class of the wrong type.
        Object subTaskImpl = TypesContainer.getOrRegisterSingletonInstance(linkBillImpl);
        if (!(subTaskImpl instanceof ISubTaskLinkForm)) {
            throw new KDBizException(PartitionTaskErrorCode.getImplementsLinkForm());
        }
        String paramTag = subTask.getString(PartitionTaskConst.PARAM_TAG);
        Map<String, Object> paramMap = new HashMap<>();
        // A blank parameter tag leaves the map empty, so openForm gets an empty map rather than
        // parsed values.
        if (!StringUtils.isEmpty(paramTag)) {
            paramMap = SerializationUtils.fromJsonString(paramTag, Map.class);
        }
        ((ISubTaskLinkForm) subTaskImpl).openForm(paramMap);
    }

    /**
     * Returns the ids of selected rows that are sub-tasks in error status, or an empty list when
     * none qualify. Rows of any other kind or status are dropped without notice.
     */
    private List<Long> getSelectErrSubTaskIds() {
        // 获取选中的行
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectRows = billList.getSelectedRows();
        Set<Long> selectRowIds = new HashSet<>(selectRows.size());
        for (ListSelectedRow row : selectRows) {
            Long tasklogid = (Long) row.getPrimaryKeyValue();
            selectRowIds.add(tasklogid);
        }
        // An empty selection skips the query. The filter keeps only rows that are neither main nor
        // combined and have status D, ordered by id.
        if (!selectRowIds.isEmpty()) {// 查出选中行中状态为失败的子任务数据
            DynamicObjectCollection selectRowObjs = QueryServiceHelper.query(PartitionTaskConst.ENTITY_TASKLOG, PartitionTaskConst.ID,
                new QFilter(PartitionTaskConst.ID, QCP.in, selectRowIds).and(PartitionTaskConst.ISMAINTASK, QCP.equals, false)
                    .and(PartitionTaskConst.ISCOMBIN, QCP.equals, false)
                    .and(PartitionTaskConst.TASKSTATUS, QCP.equals, PartitionTaskConst.STATUS_ERR).toArray(), PartitionTaskConst.ID);
            if (!selectRowObjs.isEmpty()) {
                List<Long> errSubTasks = new ArrayList<>(selectRowObjs.size());
                for (DynamicObject selectRowObj : selectRowObjs) {
                    errSubTasks.add(selectRowObj.getLong(PartitionTaskConst.ID));
                }
                return errSubTasks;
            }
        }
        return Collections.emptyList();
    }

    /**
     * 重试任务
     */
    private void retryTask(){
        // Shows a tip when no failed sub-task is selected; otherwise it hands the ids to
        // PartitionTaskHelper and refreshes the list.
        List<Long> errSubTasks = this.getSelectErrSubTaskIds();
        if (errSubTasks.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有选择状态为错误的子任务。", "TasklogListPlugin_0", PartitionTaskConst.MPSCMM_MSBD_PARTITIONTASK));
        } else {
            PartitionTaskHelper.retryTask(errSubTasks, null);
            this.getView().updateView();
        }
    }

    /**
     * 关闭任务
     */
    private void closeTask(){
        List<Long> errSubTasks = this.getSelectErrSubTaskIds();
        if (errSubTasks.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("没有选择状态为错误的子任务。", "TasklogListPlugin_0", PartitionTaskConst.MPSCMM_MSBD_PARTITIONTASK));
        } else {
            // Closes the tasks first, then looks up each one's dispatchtaskid so the matching jobs
            // can be deleted too. The refresh comes last so the list shows the changed rows.
            PartitionTaskHelper.closeTask(errSubTasks);
            DynamicObjectCollection subTasks = QueryServiceHelper.query(PartitionTaskConst.ENTITY_TASKLOG, "dispatchtaskid", new QFilter(PartitionTaskConst.ID, QCP.in, errSubTasks).toArray());
            List<String> taskIds = new ArrayList<>();
            for (DynamicObject subTask : subTasks) {
                taskIds.add(subTask.getString("dispatchtaskid"));
            }
            PartitionTaskHelper.deleteJobs(taskIds);
            this.getView().updateView();
        }
    }
}
