/* Stand-in for the Kingdee Cosmic platform: DBRoute. */
package kd.bos.db;

public class DBRoute {
}
