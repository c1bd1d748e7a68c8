/* Stand-in for the Kingdee Cosmic platform: CalcExprParser. */
package kd.bos.entity.formula;

import kd.bos.host.AlgoExpr;

/** Runs an expression on the active row of its data model. */
public final class CalcExprParser {

    private CalcExprParser() {
    }

    /** The value; an empty expression is true (no condition). */
    public static Object getExpressionValue(ExpressionParameter param) {
        String text = param.getExpression();
        if (text == null || text.trim().isEmpty()) {
            return Boolean.TRUE;
        }
        AlgoExpr e = AlgoExpr.parse(text.trim());
        return AlgoExpr.evalFormula(e, name -> param.getDataModel().getValue(name));
    }
}
