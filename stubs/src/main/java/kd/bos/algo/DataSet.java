/* Stand-in for the Kingdee Cosmic platform: DataSet. */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

/**
 * Rows with a row meta. Iterating (for-each, iterator(), hasNext()/next()) reads the rows once,
 * like the platform's cursor; copy() gives an independent set to read again. Expressions in
 * select/filter/where/addField are read by the stand-in evaluator (kd.bos.host.AlgoExpr).
 */
public interface DataSet extends Iterable<Row>, Iterator<Row>, AutoCloseable {

    RowMeta getRowMeta();

    @Override
    boolean hasNext();

    @Override
    Row next();

    @Override
    Iterator<Row> iterator();

    @Override
    void close();

    boolean isEmpty();

    DataSet copy();

    /** Columns by expression, each optionally "expr as alias"; one comma separated string. */
    DataSet select(String fields);

    DataSet select(String[] fields);

    DataSet filter(String expr);

    DataSet filter(String expr, java.util.Map<String, Object> params);

    DataSet where(String expr);

    DataSet addField(String expr, String alias);

    DataSet addFields(String[] exprs, String[] aliases);

    DataSet addNullField(String... fields);

    DataSet removeFields(String... fields);

    DataSet orderBy(String[] fields);

    DataSet union(DataSet other);

    DataSet union(DataSet... others);

    DataSet distinct();

    DataSet top(int n);

    DataSet limit(int start, int count);

    int count(String field, boolean distinct);

    GroupbyDataSet groupBy(String[] fields);

    GroupbyDataSet groupBy();

    JoinDataSet join(DataSet right);

    JoinDataSet join(DataSet right, JoinType type);

    JoinDataSet leftJoin(DataSet right);

    /** Reads the remaining rows into a list (the set is consumed). */
    List<Row> toList();
}
