/* Stand-in for the Kingdee Cosmic platform: DataEntitySerializer. */
package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Text form of DynamicObjects: a JSON object per object, values by property name; a basedata value is its id,
 * an entry a list of row objects.
 */
public class DataEntitySerializer {

    public static String[] serializerToListString(IDataEntityType type, List<DynamicObject> objects,
                                                  DataEntitySerializerOption option) {
        String[] texts = new String[objects.size()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = toJson(objects.get(i)).toJSONString();
        }
        return texts;
    }

    public static void deserializerFromListString(List<DynamicObject> objects, IDataEntityType type, String[] texts) {
        if (texts == null) {
            return;
        }
        for (String t : texts) {
            objects.add(fromJson((DynamicObjectType) type, JSONObject.parseObject(t)));
        }
    }

    public static String serializerToString(Object obj, DataEntitySerializerOption option) {
        return toJson((DynamicObject) obj).toJSONString();
    }

    public static Object deserializerFromString(String text, IDataEntityType type) {
        return fromJson((DynamicObjectType) type, JSONObject.parseObject(text));
    }

    /** The JSON form of an object (stand-in helper). */
    public static JSONObject toJson(DynamicObject o) {
        JSONObject j = new JSONObject(true);
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                JSONArray rows = new JSONArray();
                for (DynamicObject r : o.getDynamicObjectCollection(p.getName())) {
                    rows.add(toJson(r));
                }
                j.put(p.getName(), rows);
            } else if (p instanceof DynamicComplexProperty) {
                j.put(p.getName(), o.getRefId(p));
            } else {
                Object v = o.peek(p);
                if (v instanceof ILocaleString) {
                    v = new JSONObject((Map) v);
                } else if (v instanceof BigDecimal) {
                    v = ((BigDecimal) v).toPlainString();
                } else if (v instanceof Date) {
                    v = ((Date) v).getTime();
                }
                j.put(p.getName(), v);
            }
        }
        return j;
    }

    /** An object of the type from its JSON form (stand-in helper). */
    public static DynamicObject fromJson(DynamicObjectType type, JSONObject j) {
        DynamicObject o = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            if (!j.containsKey(p.getName())) {
                continue;
            }
            Object v = j.get(p.getName());
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
                if (v instanceof JSONArray) {
                    for (Object r : (JSONArray) v) {
                        DynamicObject row = fromJson(((DynamicCollectionProperty) p).getItemType(), (JSONObject) r);
                        rows.add(row);
                    }
                }
            } else if (v instanceof JSONObject && p.getPropertyType() != null
                && ILocaleString.class.isAssignableFrom(p.getPropertyType())) {
                o.set(p, v);
            } else {
                o.set(p, v);
            }
        }
        return o;
    }
}
