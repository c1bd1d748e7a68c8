/* Stand-in for the Kingdee Cosmic platform: SqlBuilder. */
package kd.bos.db;

public class SqlBuilder {
}
