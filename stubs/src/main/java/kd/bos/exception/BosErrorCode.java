/* Stand-in for the Kingdee Cosmic platform: BosErrorCode. */
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode sQL = new ErrorCode("bos.sql", "SQL error: %s");
    public static final ErrorCode bOS = new ErrorCode("bos.error", "%s");

    private BosErrorCode() {
    }
}
