/* Stand-in for the Kingdee Cosmic platform: SqlParameter. */
package kd.bos.dataentity;

public class SqlParameter {
}
