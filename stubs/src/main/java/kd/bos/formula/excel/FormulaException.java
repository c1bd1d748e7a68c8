/* Stand-in for the Kingdee Cosmic platform: FormulaException. */
package kd.bos.formula.excel;

/** A formula that cannot be read or run. */
public class FormulaException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FormulaException(String message) {
        super(message);
    }

    public FormulaException(String message, Throwable cause) {
        super(message, cause);
    }
}
