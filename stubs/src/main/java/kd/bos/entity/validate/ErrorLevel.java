/* Stand-in for the Kingdee Cosmic platform: ErrorLevel. */
package kd.bos.entity.validate;

public class ErrorLevel {
}
