/* Stand-in for the Kingdee Cosmic platform: FilterInfo. */
package kd.bos.entity.report;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/** The values of a report's filter panel, by field key. */
public class FilterInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> items = new LinkedHashMap<>();

    public void addFilterItem(String key, Object value) {
        items.put(key, value);
    }

    public Object getValue(String key) {
        return items.get(key);
    }

    public boolean containsKey(String key) {
        return items.containsKey(key);
    }

    /** All items (key to value), in the order added. */
    public Map<String, Object> getFilterItems() {
        return items;
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) items.get(key);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        return (DynamicObjectCollection) items.get(key);
    }

    public String getString(String key) {
        Object v = items.get(key);
        return v == null ? null : (String) DataType.StringType.convert(v);
    }

    public Long getLong(String key) {
        Object v = items.get(key);
        return v instanceof Number || v instanceof String ? (Long) DataType.LongType.convert(v) : null;
    }

    public Integer getInt(String key) {
        Object v = items.get(key);
        return v instanceof Number || v instanceof String ? (Integer) DataType.IntegerType.convert(v) : null;
    }

    public BigDecimal getBigDecimal(String key) {
        Object v = items.get(key);
        return v == null ? null : (BigDecimal) DataType.BigDecimalType.convert(v);
    }

    public boolean getBoolean(String key) {
        Object v = items.get(key);
        return v != null && (Boolean) DataType.BooleanType.convert(v);
    }

    public Date getDate(String key) {
        Object v = items.get(key);
        return v == null ? null : (Date) DataType.DateType.convert(v);
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
