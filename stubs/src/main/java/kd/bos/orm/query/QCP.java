/* Stand-in for the Kingdee Cosmic platform: QCP. */
package kd.bos.orm.query;

public class QCP {
}
