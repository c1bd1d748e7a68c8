/*
 * Runs a batch of price formulas against one value map. An executor is built from either a list of
 * formulas or a single one, and calculate evaluates the formulas in list order, collecting each
 * result under its formula's target field in a new map.
 */
package kd.mpscmm.msbd.pricemodel.business.service.formulaexecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PriceFormulaExecutor {

    /**
     * 计算表达式集合
     */
    private List<IPriceFormulaCalculate> calExprs = new ArrayList<>(16);


    /**
     * 计算表达式
     */
    private IPriceFormulaCalculate calExpr;

    private PriceFormulaExecutor(List<IPriceFormulaCalculate> calExprs) {
        // A null list leaves the default empty list in place, so calculate never meets a null
        // list.
        if (calExprs != null) {
            this.calExprs = calExprs;
        }



    }

    private PriceFormulaExecutor(IPriceFormulaCalculate calExpr) {
        this.calExpr = calExpr;

    }


    public static PriceFormulaExecutor create(List<IPriceFormulaCalculate> calExpr) {
        PriceFormulaExecutor exec = new PriceFormulaExecutor(calExpr);
        return exec;
    }

    public static PriceFormulaExecutor create(IPriceFormulaCalculate calExpr) {
        PriceFormulaExecutor exec = new PriceFormulaExecutor(calExpr);
        return exec;
    }


    private List<IPriceFormulaCalculate> getCalExprs() {
        return calExprs;
    }


    private IPriceFormulaCalculate getCalExpr() {
        return calExpr;
    }


    public Map<String, Object> calculate(Map<String, Object> valueMap) {
        //获取计算表达式
        List<IPriceFormulaCalculate> sortedCalExprs = getSortedCalExpr();

        //计算
        Map<String, Object> calculatedValueMap = calculateValue(sortedCalExprs, valueMap);

        return calculatedValueMap;
    }

    private Map<String, Object> calculateValue(List<IPriceFormulaCalculate> sortedCalExprs, Map<String, Object> valueMap) {

        Map<String, Object> calculatedValueMap = new HashMap<>(16);

        for (IPriceFormulaCalculate expr : sortedCalExprs) {
            if (expr == null){
                continue;
            }
            String targetField = expr.getTargetField();

            // Every formula reads the original valueMap, not the results gathered so far, so a
            // formula sees another formula's target only if the caller already supplied it. A
            // later formula with the same target overwrites the earlier result.
            Object calculateValue = expr.calculate(valueMap);
            //赋值
            calculatedValueMap.put(targetField, calculateValue);
        }
        return calculatedValueMap;
    }

    private List<IPriceFormulaCalculate> getSortedCalExpr() {
        List<IPriceFormulaCalculate> sortedCalExprs = getCalExprs();
        // When the list is empty, the single formula is appended to that same list, so a
        // single-formula executor adds it on the first call and reuses it afterwards. An executor
        // built from an empty list appends null, which calculateValue skips. A list passed in by
        // the caller is changed in place.
        if (sortedCalExprs.size() <= 0) {
            sortedCalExprs.add(getCalExpr());
        }
        return sortedCalExprs;

    }


}
