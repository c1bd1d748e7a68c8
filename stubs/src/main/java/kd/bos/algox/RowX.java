/* Stand-in for the Kingdee Cosmic platform: RowX. */
package kd.bos.algox;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bos.algo.DataType;

/** A row of a DataSetX: values by column index. */
public class RowX implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Object[] values;

    public RowX(Object[] values) {
        this.values = values;
    }

    public RowX(int size) {
        this(new Object[size]);
    }

    public int size() {
        return values.length;
    }

    public Object get(int index) {
        return values[index];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public String getString(int index) {
        return (String) DataType.StringType.convert(values[index]);
    }

    public Long getLong(int index) {
        return (Long) DataType.LongType.convert(values[index]);
    }

    public Integer getInteger(int index) {
        return (Integer) DataType.IntegerType.convert(values[index]);
    }

    public BigDecimal getBigDecimal(int index) {
        return (BigDecimal) DataType.BigDecimalType.convert(values[index]);
    }

    public Boolean getBoolean(int index) {
        return (Boolean) DataType.BooleanType.convert(values[index]);
    }

    public Date getDate(int index) {
        return (Date) DataType.DateType.convert(values[index]);
    }

    public Object[] values() {
        return values.clone();
    }

    public RowX copy() {
        return new RowX(values.clone());
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
