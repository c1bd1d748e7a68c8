/* Stand-in for the Kingdee Cosmic platform: CRFormula (an expression with its description). */
package kd.bos.entity.botp;

public class CRFormula {
    private String expression;
    private String exprDesc;
    private String exprTran;

    public CRFormula() {
    }

    public CRFormula(String expression, String exprDesc) {
        this.expression = expression;
        this.exprDesc = exprDesc;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }

    /** The expression as run (the stand-in runs the expression as written). */
    public String getExprTran() {
        return exprTran == null ? expression : exprTran;
    }

    public void setExprTran(String exprTran) {
        this.exprTran = exprTran;
    }
}
