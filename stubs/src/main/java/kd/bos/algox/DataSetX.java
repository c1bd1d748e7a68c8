/* Stand-in for the Kingdee Cosmic platform: DataSetX. */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.host.AlgoDataSet;

/** The distributed DataSet; here the rows of a DataSet in memory. */
public class DataSetX {

    private final DataSet data;

    protected DataSetX(DataSet data) {
        this.data = data;
    }

    /** Stand-in entry: a DataSetX over the rows of a DataSet (the host's way in; jobs receive one). */
    public static DataSetX of(DataSet data) {
        return new DataSetX(data);
    }

    public RowMeta getRowMeta() {
        return data.getRowMeta();
    }

    public DataSetX orderBy(String[] fields) {
        return new DataSetX(data.copy().orderBy(fields));
    }

    public DataSetX filter(String expr) {
        return new DataSetX(data.copy().filter(expr));
    }

    public DataSetX select(String[] fields) {
        return new DataSetX(data.copy().select(fields));
    }

    /** Gives all rows as one group to the function; its collected rows form the result. */
    public DataSetX reduceGroup(GroupReduceFunction fn) {
        fn.setSourceRowMeta(getRowMeta());
        RowMeta resultMeta = fn.getResultRowMeta();
        List<RowX> in = new ArrayList<>();
        int n = getRowMeta().getFieldCount();
        DataSet src = data.copy();
        while (src.hasNext()) {
            kd.bos.algo.Row r = src.next();
            Object[] v = new Object[n];
            for (int i = 0; i < n; i++) {
                v[i] = r.get(i);
            }
            in.add(new RowX(v));
        }
        List<Object[]> out = new ArrayList<>();
        fn.reduce(in, row -> out.add(row.values()));
        return new DataSetX(new AlgoDataSet(resultMeta, out));
    }

    /** The rows as a DataSet. */
    public DataSet toDataSet() {
        return data.copy();
    }
}
