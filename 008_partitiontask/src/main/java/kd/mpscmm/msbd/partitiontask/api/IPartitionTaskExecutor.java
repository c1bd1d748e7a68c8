package kd.mpscmm.msbd.partitiontask.api;

import java.util.List;
import java.util.Map;

/**
 * 分片任务的执行器
 */
public interface IPartitionTaskExecutor {


    /**
     * 按照要求拆分执行参数
     *
     * @param partitionTaskDatas 任务方案中配置的参数
     * @param executeParams 执行参数
     * @return 拆分后的参数列表
     * @throws Exception
     */
    public List<Map<String, Object>> analyseAndPartitionParams(Map<String, Object> partitionTaskDatas, Map<String, Object> executeParams) throws Exception;
}
