/*
 * Blocks saving a task classification whose related-creation flag is turned off while an enabled
 * task service configuration references it.
 */
package kd.mpscmm.msbd.workbench.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 任务分类保存校验：任务分类已被启用的任务服务配置引用（按单据操作关联生成任务）时，不允许取消“关联创建”。
 */
public class TaskClassificationSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject classification = data.getDataEntity();
            // Only classifications with the flag turned off are checked.
            if (classification.getBoolean("isrelationcreate")) {
                continue;
            }
            Object pk = classification.getPkValue();
            // Unsaved classifications, whose key is null or 0, are skipped without a query.
            if (pk == null || Long.valueOf(0L).equals(pk)) {
                continue;
            }
            // Looks for an enabled configuration whose task service group is this classification.
            QFilter filter = new QFilter("taskservicegroup", "=", pk).and("enable", "=", "1");
            if (QueryServiceHelper.exists("msbd_task_service_conf", filter.toArray())) {
                // An error-level message is added for this entity only, so other entities in the
                // same batch are judged on their own.
                this.addMessage(data, ResManager.loadKDString("任务分类已被启用的任务服务配置引用，不能取消“关联创建”。",
                        "TaskClassificationSaveValidator_0", "mpscmm-msbd-workbench"), ErrorLevel.Error);
            }
        }
    }
}
