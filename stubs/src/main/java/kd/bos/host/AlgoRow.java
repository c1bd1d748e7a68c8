/* Stand-in host: one in-memory row of a DataSet. */
package kd.bos.host;

import java.io.Serializable;
import java.util.Arrays;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public final class AlgoRow implements Row, Serializable {

    private static final long serialVersionUID = 1L;

    private final RowMeta meta;
    private final Object[] values;

    public AlgoRow(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    @Override
    public Object get(int index) {
        return values[index];
    }

    @Override
    public Object get(String field) {
        return values[meta.getFieldIndex(field)];
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    /** The values in column order (a copy). */
    public Object[] values() {
        return values.clone();
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
