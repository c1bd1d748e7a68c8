/* Stand-in for the Kingdee Cosmic platform: QFilterValue. */
package kd.bos.orm.query;

/** A filter value that is an expression (a sub-condition text). */
public class QFilterValue {

    private final String expression;

    public QFilterValue(String expression) {
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }

    @Override
    public String toString() {
        return expression;
    }
}
