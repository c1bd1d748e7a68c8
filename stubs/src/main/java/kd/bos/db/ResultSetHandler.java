/* Stand-in for the Kingdee Cosmic platform: ResultSetHandler. */
package kd.bos.db;

import java.sql.ResultSet;

/** Reads a query's result set. */
@FunctionalInterface
public interface ResultSetHandler<T> {

    T handle(ResultSet rs) throws Exception;
}
