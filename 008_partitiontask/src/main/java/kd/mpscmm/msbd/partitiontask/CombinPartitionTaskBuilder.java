/*
 * Collects the inputs for a combined task into one CombinPartitionTaskInfo through chained setters
 * and hands it out from build. The scheme can be given by id or by number. The number path looks
 * the scheme up in msbd_combinscheme and stores only its id, so both setters write the same field
 * and the last call wins. build checks only that a scheme id is present.
 */
package kd.mpscmm.msbd.partitiontask;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.partitiontask.bean.CombinPartitionTaskInfo;
import kd.mpscmm.msbd.partitiontask.exception.PartitionTaskErrorCode;

/**
 * 组合执行任务对象建造者
 *
 * @see CombinPartitionTaskInfo
 */
public class CombinPartitionTaskBuilder {

    /**
     * 生成一个组合执行任务对象建造者，通过该建造者来生成一个组合执行任务对象
     * @see CombinPartitionTaskInfo
     *
     */
    private CombinPartitionTaskInfo taskInfo;

    public CombinPartitionTaskBuilder() {
        this.taskInfo = new CombinPartitionTaskInfo();
    }

    /**
     * 设置组合任务方案Id
     *
     * @param combinSchemeId
     *            组合任务方案Id
     * @return 当前的组合执行任务建造者对象
     * @see CombinPartitionTaskInfo
     *
     */
    public CombinPartitionTaskBuilder setCombinSchemeId(Long combinSchemeId) {
        taskInfo.setCombinSchemeId(combinSchemeId);
        return this;
    }

    /**
     * 设置组合任务方案编码
     *
     * @param combinSchemeNumber
     *            组合任务方案编码
     * @return 当前的组合执行任务建造者对象
     * @see CombinPartitionTaskInfo
     */
    public CombinPartitionTaskBuilder setCombinSchemeNumber(String combinSchemeNumber) {
        // Reads only the id field of the scheme whose number matches exactly, served from cache;
        // an unknown number stops here with a business error carrying that number.
        DynamicObject taskSchemeObj = BusinessDataServiceHelper.loadSingleFromCache("msbd_combinscheme", "id",
                new QFilter("number", "=", combinSchemeNumber).toArray());
        if (taskSchemeObj == null) {
            throw new KDBizException(PartitionTaskErrorCode.getTaskNumberError(), combinSchemeNumber);
        }
        taskInfo.setCombinSchemeId(taskSchemeObj.getLong("id"));

        return this;
    }

    /**
     * 设置子任务参数
     *
     * @param paramMap
     *            子任务参数
     * @return 当前的组合执行任务建造者对象
     * @see CombinPartitionTaskInfo
     */
    public CombinPartitionTaskBuilder setCustomerParam(Map<Integer, Map<String, Object>> paramMap) {
        taskInfo.setParamMap(paramMap);
        return this;
    }

    /**
     * 设置全局互斥key，长度不能超过255
     *
     * @param mutexKey
     * @return 当前的组合执行任务建造者对象
     * @see CombinPartitionTaskInfo
     */
    public CombinPartitionTaskBuilder setMutexKey(String mutexKey) {
        // Keys of up to 255 characters pass; a 256-character key is rejected before anything is
        // stored.
        if (mutexKey.length() > 255) {
            throw new KDBizException(PartitionTaskErrorCode.getMutexKeyOverSizeError());
        }
        taskInfo.setMutexKey(mutexKey);
        return this;
    }

    /**
     * Returns the builder's own instance rather than a copy, so setters called after build still
     * change the returned object.
     */
    public CombinPartitionTaskInfo build() {
        if (taskInfo.getCombinSchemeId() == null) {
            throw new IllegalArgumentException("combinSchemeId can not be null!");
        }
        return taskInfo;
    }

}
