/*
 * Wraps one platform formula expression that computes the value of a target field. create parses
 * the text into a BOSExpression and rejects it with KDBizException if the parser reports an error.
 * calculate evaluates the expression against a map of variable values with FormulaEngine. The
 * variable names the parser finds decide which map entries must be present before evaluation runs.
 */
package kd.mpscmm.msbd.pricemodel.business.service.formulaexecutor;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;

/**
 * 基于表单公式计算
 */
public class PriceFormulaCalculateExpr implements IPriceFormulaCalculate {


    private String targetField;
    private final String expressionStr;
    private BOSExpression expression;

    public static  PriceFormulaCalculateExpr create(String targetField, String expression){
        PriceFormulaCalculateExpr calExpr = new PriceFormulaCalculateExpr(targetField,expression);
        // The constructor is private and parses without checking, so this factory is the only way
        // in and the only place parse errors surface; a non-empty message aborts creation.
        String errMessage = calExpr.expression.getErrMessage();
        if (StringUtils.isNotEmpty(errMessage)){
            throw new KDBizException(errMessage);
        }
        return  calExpr;
    }

    @Override
    public String getTargetField() {
        return targetField;
    }

    /**
     * 构建器
     *
     * @param targetField 目标字段
     * @param expression  表达式,不含等号
     */
    private PriceFormulaCalculateExpr(String targetField, String expression) {
        this.targetField = targetField;
        this.expressionStr = expression;
        this.expression = new BOSExpression(expressionStr);
    }


    /**
     * 根据表达式，返回计算因子集合
     *
     * @return Set<String>
     */
    public Set<String> getCalFactors() {
        return expression.getVars();
    }

    @Override
    public Object calculate(Map<String, Object> parameterInfo) {
        Object calculateResult = null;
        try {
            Set<String> calFactors = getCalFactors();
            // flag becomes true when any variable the expression uses is absent or null in
            // parameterInfo; evaluation is then skipped and the method returns null.
            boolean flag = false;
            for (String factor : calFactors) {
                Object value = parameterInfo.get(factor);
                if (value == null) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                calculateResult = FormulaEngine.execExcelFormula(expression.getExpr(), parameterInfo);
            }
        } catch (ArithmeticException e) {
            // An ArithmeticException raised during evaluation yields zero instead of propagating.
            return BigDecimal.ZERO;
        }
        //处理 Integer 转化为BigDecimal
        if (calculateResult instanceof Number && !(calculateResult instanceof BigDecimal)) {
            calculateResult = new BigDecimal(calculateResult.toString());

        }

        return calculateResult;
    }

    @Override
    public String toString() {
        // Renders as target = expression, for example price = qty*unitprice.
        return String.format("%s = %s", this.getTargetField(), this.expressionStr);
    }

}
