/* Stand-in for the Kingdee Cosmic platform: TXHandle. */
package kd.bos.db.tx;

public class TXHandle {
}
