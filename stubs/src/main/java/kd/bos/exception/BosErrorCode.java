/* Stand-in for the Kingdee Cosmic platform: BosErrorCode. */
package kd.bos.exception;

public class BosErrorCode {
}
