/* Stand-in for the Kingdee Cosmic platform: DB. */
package kd.bos.db;

public class DB {
}
