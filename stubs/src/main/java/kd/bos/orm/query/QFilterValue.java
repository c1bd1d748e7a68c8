/* Stand-in for the Kingdee Cosmic platform: QFilterValue. */
package kd.bos.orm.query;

public class QFilterValue {
}
