/* Stand-in for the Kingdee Cosmic platform: DBType. */
package kd.bos.db;

public class DBType {
}
