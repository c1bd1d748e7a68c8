/* Stand-in for the Kingdee Cosmic platform: Row. */
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

/** One row of a DataSet; getters by column name (any case) or index. */
public interface Row {

    Object get(int index);

    Object get(String field);

    RowMeta getRowMeta();

    default String getString(int index) {
        Object v = get(index);
        return v == null ? null : (String) DataType.StringType.convert(v);
    }

    default String getString(String field) {
        return getString(getRowMeta().getFieldIndex(field));
    }

    default Long getLong(int index) {
        return (Long) DataType.LongType.convert(get(index));
    }

    default Long getLong(String field) {
        return getLong(getRowMeta().getFieldIndex(field));
    }

    default Integer getInteger(int index) {
        return (Integer) DataType.IntegerType.convert(get(index));
    }

    default Integer getInteger(String field) {
        return getInteger(getRowMeta().getFieldIndex(field));
    }

    default BigDecimal getBigDecimal(int index) {
        return (BigDecimal) DataType.BigDecimalType.convert(get(index));
    }

    default BigDecimal getBigDecimal(String field) {
        return getBigDecimal(getRowMeta().getFieldIndex(field));
    }

    default Double getDouble(int index) {
        return (Double) DataType.DoubleType.convert(get(index));
    }

    default Double getDouble(String field) {
        return getDouble(getRowMeta().getFieldIndex(field));
    }

    default Boolean getBoolean(int index) {
        return (Boolean) DataType.BooleanType.convert(get(index));
    }

    default Boolean getBoolean(String field) {
        return getBoolean(getRowMeta().getFieldIndex(field));
    }

    default Date getDate(int index) {
        return (Date) DataType.DateType.convert(get(index));
    }

    default Date getDate(String field) {
        return getDate(getRowMeta().getFieldIndex(field));
    }

    default Timestamp getTimestamp(int index) {
        return (Timestamp) DataType.TimestampType.convert(get(index));
    }

    default Timestamp getTimestamp(String field) {
        return getTimestamp(getRowMeta().getFieldIndex(field));
    }
}
