/* Stand-in for the Kingdee Cosmic platform: QFilter. */
package kd.bos.orm.query;

public class QFilter {
}
