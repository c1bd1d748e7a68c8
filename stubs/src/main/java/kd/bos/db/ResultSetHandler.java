/* Stand-in for the Kingdee Cosmic platform: ResultSetHandler. */
package kd.bos.db;

public class ResultSetHandler<T> {
}
