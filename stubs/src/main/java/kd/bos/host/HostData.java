/* Stand-in host: turns scenario JSON into DynamicObjects (basedata as {"number": ..} or an id, entries as lists)
   and objects back into plain maps for printing. */
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class HostData {
    private HostData() {
    }

    /** A new object of the entity filled from the JSON row (an "id" in the row becomes its pk). */
    public static DynamicObject newObject(String entityKey, JSONObject row) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entityKey);
        fill(o, row);
        return o;
    }

    /**
     * Saves the rows of one entity of a scenario's data. References to rows of the same batch are filled once the
     * batch is saved; a material's empty masterid is the material itself, as on the platform.
     */
    public static DynamicObject[] saveBatch(String entityKey, JSONArray rows) {
        DynamicObject[] objs = new DynamicObject[rows.size()];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = BusinessDataServiceHelper.newDynamicObject(entityKey);
            fill(objs[i], rows.getJSONObject(i), false);
        }
        SaveServiceHelper.save(objs);
        for (int i = 0; i < objs.length; i++) {
            fill(objs[i], rows.getJSONObject(i), true);
            if (objs[i].getDataEntityType().getProperty("masterid") instanceof BasedataProp
                    && objs[i].getDynamicObject("masterid") == null) {
                objs[i].set("masterid", objs[i].getPkValue());
            }
        }
        SaveServiceHelper.save(objs);
        return objs;
    }

    public static void fill(DynamicObject o, JSONObject row) {
        fill(o, row, null);
    }

    /** Fills the row's values; sameBatch true: only references to the object's own entity, false: all but those. */
    private static void fill(DynamicObject o, JSONObject row, Boolean sameBatch) {
        DynamicObjectType t = o.getDataEntityType();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String key = e.getKey();
            IDataEntityProperty rp = t.getProperty(key);
            if (sameBatch != null && sameBatch != (rp instanceof BasedataProp
                    && t.getName().equals(((BasedataProp) rp).getBaseEntityId()))) {
                continue;
            }
            if ("id".equals(key)) {
                o.setPkValue(toLongIfNumber(e.getValue()));
                continue;
            }
            IDataEntityProperty p = t.getProperty(key);
            if (p == null) {
                if (o.containsProperty(key)) {
                    o.set(key, e.getValue());
                    continue;
                }
                throw new IllegalArgumentException(t.getName() + " has no field " + key);
            }
            o.set(key, value(p, e.getValue()));
        }
    }

    /** The value to store for a property: basedata resolved by number/id, entries built from lists. */
    public static Object value(IDataEntityProperty p, Object v) {
        if (v == null) {
            return null;
        }
        if (p instanceof BasedataProp) {
            return basedata(((BasedataProp) p).getBaseEntityId(), v);
        }
        if (p instanceof MulBasedataProp) {
            DynamicObjectCollection c = new DynamicObjectCollection(((MulBasedataProp) p).getItemType(), null);
            for (Object item : v instanceof JSONArray ? (JSONArray) v : List.of(v)) {
                DynamicObject r = c.addNew();
                r.set("fbasedataid", basedata(((MulBasedataProp) p).getBaseEntityId(), item));
            }
            return c;
        }
        if (p instanceof DynamicCollectionProperty) {
            DynamicObjectCollection c = new DynamicObjectCollection(((DynamicCollectionProperty) p).getItemType(), null);
            int seq = 1;
            for (Object item : v instanceof JSONArray ? (JSONArray) v : List.of(v)) {
                DynamicObject r = c.addNew();
                if (item instanceof JSONObject) {
                    fill(r, (JSONObject) item);
                }
                if (r.containsProperty("seq") && r.get("seq") == null) {
                    r.set("seq", seq);
                }
                seq++;
            }
            return c;
        }
        if (v instanceof JSONObject || v instanceof JSONArray) {
            return v.toString();
        }
        if (v instanceof Double || v instanceof Float) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    /** A basedata object from {"number": ..}, {"id": ..}, {"name": ..} or a plain id; null when not found. */
    public static DynamicObject basedata(String entityKey, Object v) {
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v instanceof JSONObject) {
            JSONObject j = (JSONObject) v;
            if (j.containsKey("id")) {
                return BusinessDataServiceHelper.loadSingle(toLongIfNumber(j.get("id")), entityKey);
            }
            List<QFilter> fs = new ArrayList<>();
            for (Map.Entry<String, Object> e : j.entrySet()) {
                fs.add(new QFilter(e.getKey(), "=", e.getValue()));
            }
            DynamicObject[] found = BusinessDataServiceHelper.load(entityKey, "id", fs.toArray(new QFilter[0]));
            if (found.length == 0) {
                throw new IllegalArgumentException("no " + entityKey + " with " + j);
            }
            return BusinessDataServiceHelper.loadSingle(found[0].getPkValue(), entityKey);
        }
        return BusinessDataServiceHelper.loadSingle(toLongIfNumber(v), entityKey);
    }

    public static Object toLongIfNumber(Object v) {
        if (v instanceof Integer || v instanceof Short) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && ((String) v).matches("-?\\d{1,18}")) {
            return Long.valueOf((String) v);
        }
        return v;
    }

    /** A printable form of a value: basedata as number (or id), entries as lists of rows. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            if (o.getParent() == null && o.containsProperty("number")) {
                Object n = o.get("number");
                return n == null || "".equals(n) ? o.getPkValue() : n;
            }
            return row(o);
        }
        if (v instanceof DynamicObjectCollection) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject r : (DynamicObjectCollection) v) {
                if (r.containsProperty("fbasedataid") && r.getDataEntityType().getProperties().size() <= 3) {
                    rows.add(plain(r.get("fbasedataid")));
                } else {
                    rows.add(row(r));
                }
            }
            return rows;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v;
    }

    /** The object's non-empty values. */
    public static Map<String, Object> row(DynamicObject o) {
        return row(o, false);
    }

    /** The object's non-empty values; compact also leaves out decimal zeros, false and a zero id. */
    public static Map<String, Object> row(DynamicObject o, boolean compact) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            Object v = o.get(p.getName());
            if (v == null || "".equals(v) || v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty()) {
                continue;
            }
            if (compact && (v instanceof BigDecimal && ((BigDecimal) v).signum() == 0 || Boolean.FALSE.equals(v)
                    || "id".equals(p.getName()) && "0".equals(String.valueOf(v)))) {
                continue;
            }
            if (compact && v instanceof DynamicObjectCollection && !(p instanceof MulBasedataProp)) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    rows.add(row(r, true));
                }
                m.put(p.getName(), rows);
                continue;
            }
            m.put(p.getName(), plain(v));
        }
        return m;
    }
}
