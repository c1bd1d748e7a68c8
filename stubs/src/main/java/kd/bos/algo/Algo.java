/* Stand-in for the Kingdee Cosmic platform: Algo. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.host.AlgoDataSet;

/** Factory of in-memory DataSets. */
public class Algo {

    private final String algoKey;

    protected Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public String getAlgoKey() {
        return algoKey;
    }

    /** A DataSet of the given rows (each Object[] in the meta's column order; values converted to the column types). */
    public DataSet createDataSet(Iterable<Object[]> rows, RowMeta meta) {
        return createDataSet(rows.iterator(), meta);
    }

    public DataSet createDataSet(Iterator<Object[]> rows, RowMeta meta) {
        List<Object[]> list = new ArrayList<>();
        int n = meta.getFieldCount();
        while (rows.hasNext()) {
            Object[] src = rows.next();
            Object[] vals = new Object[n];
            for (int i = 0; i < n && src != null && i < src.length; i++) {
                vals[i] = AlgoDataSet.convert(meta.getDataType(i), src[i]);
            }
            list.add(vals);
        }
        return new AlgoDataSet(meta, list);
    }

    /** Rows of several inputs one after the other (the first input's meta; same column count expected). */
    public DataSet createDataSet(Input... inputs) {
        DataSet result = null;
        for (Input in : inputs) {
            DataSet ds = in.read();
            result = result == null ? ds : result.union(ds);
        }
        if (result == null) {
            throw new AlgoException("Algo.createDataSet: no input");
        }
        return result;
    }
}
