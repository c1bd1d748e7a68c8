package kd.mpscmm.msbd.mservice.api.common;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据取值配置 API
 */
public interface IAssignCfgService {

    /**
     * 按操作触发单据取值配置，直接给单据赋值
     *
     * @param entityNumber 单据标识
     * @param bills        单据
     * @param operationKey 操作标识
     */
    void triggerByOperation(String entityNumber, DynamicObject[] bills, String operationKey);

    /**
     * 按字段触发单据取值配置
     *
     * @param entityNumber 单据标识
     * @param trgEntity    触发字段所在的数据行（单据头或分录行）
     * @param triggerField 触发字段
     * @return 数据行 -> (字段 -> 值)
     */
    Map<DynamicObject, Map<String, Object>> triggerByField(String entityNumber, DynamicObject trgEntity,
        String triggerField);
}
