package kd.sdk.mpscmm.msbd.expoint.datacontrol;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * 数据管控业务扩展（扩展场景 MPSCMM_MSBD_DATACONTROL）。
 * 由 ExpointHelper 通过 PluginProxy 调用；未注册扩展时不影响标准管控结果。
 */
public interface IDataCtrlCasePlugin {

    /**
     * 扩展过滤条件与管控方案查询条件的逻辑关系
     */
    enum QFilterLogic {
        AND,
        OR
    }

    /**
     * 管控方案查询前：返回要追加到方案查询条件上的过滤条件及其逻辑关系（AND 追加为并且，OR 追加为或者）。
     *
     * @param schemeNumber 管控方案编码
     * @param fieldValue 输入条件字段及其取值
     * @return 过滤条件 -> 逻辑关系，无追加时为空
     */
    default Map<QFilter, QFilterLogic> beforeQuery(String schemeNumber, Map<String, Object> fieldValue) {
        return Collections.emptyMap();
    }

    /**
     * 管控数据计算前：返回要追加到方案管控结果的数据，键为数据类型（如 material、customer），
     * 与方案返回对象相同的键的数据会并入管控范围。
     *
     * @param schemeNumber 管控方案编码
     * @param keyTypeData 数据类型 -> 数据 id 集合
     * @return 数据类型 -> 追加的数据 id 集合，无追加时为空
     */
    default Map<String, Set<Long>> beforeCalculate(String schemeNumber, Map<String, Set<Long>> keyTypeData) {
        return Collections.emptyMap();
    }
}
