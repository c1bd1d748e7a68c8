/* Stand-in for the Kingdee Cosmic platform: FormulaEngine. */
package kd.bos.formula;

import java.util.Locale;
import java.util.Map;

import kd.bos.algo.AlgoException;
import kd.bos.formula.excel.FormulaException;
import kd.bos.host.AlgoExpr;

/**
 * Runs excel-like formulas (a leading '=' is allowed) with the stand-in evaluator (kd.bos.host.AlgoExpr):
 * variables come from the map (a missing one is null), functions are IF, ROUND, ABS, MAX, MIN, SUM, AND, OR ...
 */
public final class FormulaEngine {

    private FormulaEngine() {
    }

    static AlgoExpr parse(String formula) {
        String f = formula == null ? "" : formula.trim();
        if (f.startsWith("=")) {
            f = f.substring(1);
        }
        try {
            return AlgoExpr.parse(f);
        } catch (AlgoException e) {
            throw new FormulaException(e.getMessage(), e);
        }
    }

    /** The variable names of a formula, in order of appearance. */
    public static String[] extractVariables(String formula) {
        return parse(formula).getVars().toArray(new String[0]);
    }

    public static Object execExcelFormula(String formula, Map<String, Object> variables) {
        return execExcelFormula(formula, variables, null);
    }

    /** Runs a formula; functions: user functions are not supported (the map must be null or empty). */
    public static Object execExcelFormula(String formula, Map<String, Object> variables, Map<String, Object> functions) {
        if (functions != null && !functions.isEmpty()) {
            throw new FormulaException("user functions are not supported by the stand-in: " + functions.keySet());
        }
        AlgoExpr e = parse(formula);
        return AlgoExpr.evalFormula(e, name -> lookup(variables, name));
    }

    private static Object lookup(Map<String, Object> variables, String name) {
        if (variables == null) {
            return null;
        }
        if (variables.containsKey(name)) {
            return variables.get(name);
        }
        for (Map.Entry<String, Object> en : variables.entrySet()) {
            if (en.getKey() != null && en.getKey().toLowerCase(Locale.ROOT).equals(name.toLowerCase(Locale.ROOT))) {
                return en.getValue();
            }
        }
        return null;
    }
}
