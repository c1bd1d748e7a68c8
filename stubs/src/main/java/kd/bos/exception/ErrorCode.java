/* Stand-in for the Kingdee Cosmic platform: ErrorCode. */
package kd.bos.exception;

public class ErrorCode {
}
