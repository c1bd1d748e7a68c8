package kd.mpscmm.msbd.partitiontask.api;

import java.util.Map;

/**
 * 子任务执行接口
 */
public interface ISubTaskExecutor {
    /**
     * 分片任务执行
     *
     * @param params 子任务参数
     */
    public void execute(Map<String, Object> params) throws Exception;
}
