/* Stand-in for the Kingdee Cosmic platform: TX. */
package kd.bos.db.tx;

public class TX {
}
