/*
 * Copies the rows of a DataSet into plain maps, keyed per row by its id column and per field by
 * field name.
 */
package kd.mpscmm.msbd.reserve.common.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public final class RowUtils {

    public static Map<Object, Map<String, Object>> convertToMap(DataSet dataSet) {
        Map<Object, Map<String, Object>> result = new HashMap<>(16);
        // Reads the DataSet to its end; when an id repeats, only the last row with that id is
        // kept.
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Object id = row.get("id");
            result.put(id, rowToMap(dataSet, row));
        }
        return result;
    }

    public static Map<String, Object> rowToMap(DataSet dataSet, Row row) {
        String[] names = dataSet.getRowMeta().getFieldNames();
        // LinkedHashMap keeps the fields in the DataSet's column order.
        Map<String, Object> result = new LinkedHashMap<>(32);
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            result.put(name, row.get(name));
        }
        return result;
    }
}
