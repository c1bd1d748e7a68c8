/* Stand-in for the Kingdee Cosmic platform: TableValueSetter. */
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Values of new entry rows by field: addField(key, v0, v1, ...) gives row i the value vi. */
public class TableValueSetter {
    private final Map<String, List<Object>> fields = new LinkedHashMap<>();

    public TableValueSetter(String... fieldKeys) {
        for (String k : fieldKeys) {
            fields.put(k, new ArrayList<>());
        }
    }

    public void addField(String key, Object... values) {
        List<Object> list = fields.computeIfAbsent(key, k -> new ArrayList<>());
        for (Object v : values) {
            list.add(v);
        }
    }

    public void addRow(Object... values) {
        int i = 0;
        for (List<Object> list : fields.values()) {
            list.add(i < values.length ? values[i] : null);
            i++;
        }
    }

    public int getCount() {
        int n = 0;
        for (List<Object> list : fields.values()) {
            n = Math.max(n, list.size());
        }
        return n;
    }

    public Map<String, List<Object>> getFields() {
        return fields;
    }

    public Object get(String key, int row) {
        List<Object> list = fields.get(key);
        return list == null || row >= list.size() ? null : list.get(row);
    }
}
