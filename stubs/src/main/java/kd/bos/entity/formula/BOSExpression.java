/* Stand-in for the Kingdee Cosmic platform: BOSExpression. */
package kd.bos.entity.formula;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.algo.AlgoException;
import kd.bos.host.AlgoExpr;

/** A parsed expression: its text (runnable by FormulaEngine), variables, and the parse error if any. */
public class BOSExpression implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String expr;
    private final Set<String> vars = new LinkedHashSet<>();
    private String errMessage;

    public BOSExpression(String expr) {
        this.expr = expr;
        try {
            vars.addAll(AlgoExpr.parse(expr).getVars());
        } catch (AlgoException e) {
            errMessage = e.getMessage();
        }
    }

    public String getExpr() {
        return expr;
    }

    public Set<String> getVars() {
        return vars;
    }

    public String getErrMessage() {
        return errMessage;
    }

    @Override
    public String toString() {
        return expr;
    }
}
