/* Stand-in for the Kingdee Cosmic platform: QEmptyValue. */
package kd.bos.orm.query;

public class QEmptyValue {
}
