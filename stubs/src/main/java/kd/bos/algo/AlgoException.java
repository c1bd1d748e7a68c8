/* Stand-in for the Kingdee Cosmic platform: AlgoException. */
package kd.bos.algo;

/** Error of a DataSet operation or of an expression the evaluator cannot read. */
public class AlgoException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AlgoException(String message) {
        super(message);
    }

    public AlgoException(String message, Throwable cause) {
        super(message, cause);
    }
}
