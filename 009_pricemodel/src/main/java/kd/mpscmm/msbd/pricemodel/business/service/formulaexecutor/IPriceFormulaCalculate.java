package kd.mpscmm.msbd.pricemodel.business.service.formulaexecutor;

import java.util.Map;

/**
 * 价格公式计算
 */
public interface IPriceFormulaCalculate {


    /**
     * 执行计算
     *
     * @param parameterInfo 参数信息
     * @return Object 计算结果
     */
    Object calculate(Map<String, Object> parameterInfo);

    /**
     * 目标字段
     *
     * @return String
     */
    String getTargetField();

}
