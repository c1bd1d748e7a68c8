/*
 * Assembles a PartitionTaskInfo for a single scheme through chained setters, then releases it from
 * build once a scheme id is set. setSchemeNumber resolves a number to an id through
 * msbd_tasklogscheme, while setSchemeId stores the id directly. Both write the same field, so the
 * later call decides. App id, parameters and mutex key are passed onto the info as given.
 */
package kd.mpscmm.msbd.partitiontask;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.partitiontask.bean.PartitionTaskInfo;
import kd.mpscmm.msbd.partitiontask.exception.PartitionTaskErrorCode;

/**
 *  执行任务对象建造者
 *
 * @see PartitionTaskInfo
 */
public class PartitionTaskBuilder {
    /**
     * 生成一个执行任务对象建造者，通过该建造者来生成一个执行任务对象
     * @see PartitionTaskInfo
     */
    private PartitionTaskInfo task;

    public PartitionTaskBuilder() {
        this.task = new PartitionTaskInfo();
    }

    /**
     * 设置方案代码
     *
     * @param schemeNumber
     * @return 当前的执行任务建造者对象
     * @see PartitionTaskInfo
     */
    public PartitionTaskBuilder setSchemeNumber(String schemeNumber) {
        // Looks the scheme up by exact number and keeps just its id; no match raises a business
        // error naming the number.
        DynamicObject taskSchemeObj = BusinessDataServiceHelper.loadSingleFromCache("msbd_tasklogscheme", "id",
                new QFilter("number", "=", schemeNumber).toArray());
        if (taskSchemeObj == null) {
            throw new KDBizException(PartitionTaskErrorCode.getTaskNumberError(), schemeNumber);
        }
        task.setSchemeId(taskSchemeObj.getLong("id"));
        return this;
    }

    /**
     * 设置方案Id
     *
     * @param schemeId
     * @return 当前的执行任务建造者对象
     * @see PartitionTaskInfo
     */
    public PartitionTaskBuilder setSchemeId(Long schemeId) {
        task.setSchemeId(schemeId);
        return this;
    }
    /**
     * 设置子任务运行的AppId
     *
     * @param appId
     * @return 当前的执行任务建造者对象
     * @see PartitionTaskInfo
     */
    public PartitionTaskBuilder setAppId(String appId) {
        task.setAppId(appId);
        return this;
    }

    /**
     * 设置参数
     *
     * @param paramMap
     * @return 当前的执行任务建造者对象
     * @see PartitionTaskInfo
     */
    public PartitionTaskBuilder setParam(Map<String, Object> paramMap) {
        // The map replaces the info's default empty map by reference, so later changes to the
        // caller's map are seen by the task.
        task.setCustomerParam(paramMap);
        return this;
    }

    /**
     * 设置全局互斥key
     *
     * @param mutexKey
     * @return 当前的执行任务建造者对象
     * @see PartitionTaskInfo
     */
    public PartitionTaskBuilder setMutexKey(String mutexKey) {
        // Same 255-character limit as the combined builder: length 255 is accepted, 256 throws.
        if (mutexKey.length() > 255) {
            throw new KDBizException(PartitionTaskErrorCode.getMutexKeyOverSizeError());
        }
        task.setMutexKey(mutexKey);
        return this;
    }

    /**
     * Hands out the same instance the builder keeps changing, so a fresh builder is needed for a
     * second task.
     */
    public PartitionTaskInfo build() {
        if (task.getSchemeId() == null) {
            throw new IllegalArgumentException("schemeId can not be null!");
        }
        return task;
    }
}
