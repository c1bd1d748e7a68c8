/* Stand-in for the Kingdee Cosmic platform: DcJsonSerializer. */
package kd.bos.dataentity.serialization;

import java.lang.reflect.Method;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

/** JSON form of plain objects; the class name travels in "_Type_". */
public class DcJsonSerializer {

    private final ListDcxmlBinder binder;
    private boolean localeValueFull;

    public DcJsonSerializer(ListDcxmlBinder binder) {
        this.binder = binder;
    }

    public void setIsLocaleValueFull(boolean full) {
        this.localeValueFull = full;
    }

    public boolean isLocaleValueFull() {
        return localeValueFull;
    }

    public String serializeToString(Object obj, Object baseObj) {
        if (obj == null) {
            return null;
        }
        JSONObject j = (JSONObject) JSON.toJSON(obj);
        j.put("_Type_", obj.getClass().getName());
        return JSON.toJSONString(j, SerializerFeature.DisableCircularReferenceDetect);
    }

    public Object deserializeFromString(String text, Object baseObj) {
        return text == null ? null : deserializeFromMap(JSON.parseObject(text), baseObj);
    }

    public Object deserializeFromMap(Map<String, Object> map, Object baseObj) {
        if (map == null) {
            return null;
        }
        JSONObject j = new JSONObject(map);
        Class<?> cls = null;
        String typeName = j.getString("_Type_");
        if (typeName != null) {
            try {
                cls = Class.forName(typeName);
            } catch (ClassNotFoundException e) {
                cls = null;
            }
        }
        if (cls == null && binder != null) {
            for (IDataEntityType t : binder.getTypes()) {
                if (t instanceof DataEntityType && ((DataEntityType) t).getObjectType() != null) {
                    cls = ((DataEntityType) t).getObjectType();
                    break;
                }
            }
        }
        if (cls == null) {
            return j;
        }
        j.remove("_Type_");
        // a multi-language property saved as a plain text becomes a LocaleString of that text
        for (Method m : cls.getMethods()) {
            if (m.getName().startsWith("set") && m.getParameterCount() == 1 && m.getParameterTypes()[0] == LocaleString.class) {
                for (String k : j.keySet()) {
                    if (k.equalsIgnoreCase(m.getName().substring(3)) && j.get(k) instanceof String) {
                        j.put(k, new LocaleString(j.getString(k)));
                    }
                }
            }
        }
        return j.toJavaObject(cls);
    }
}
