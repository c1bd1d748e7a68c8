package kd.mpscmm.msbd.mservice;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;

/**
 * @desc: 代理接口处理类
 */
public interface ApiProxyService {

    /**
     * API 代理接口调用处理
     * @param subTasks 子任务，来自多个主任务（可能来自不同的请求）
     * @return 处理结果，key为子任务ID,ApiResult中包含处理结果
     */
    Map<Long, ApiResult> invoke(List<DynamicObject> subTasks);
}
