/* Stand-in for the Kingdee Cosmic platform: FlexValueFormatUtils. */
package kd.bos.form.flex;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.FlexProp;

public class FlexValueFormatUtils {
    /** The display text of a flex (auxiliary property) value: its non-empty values joined by ";". */
    public static String getReportDisplayValue(Object value, FlexProp prop) {
        if (value == null) {
            return "";
        }
        if (!(value instanceof DynamicObject)) {
            return String.valueOf(value);
        }
        DynamicObject o = (DynamicObject) value;
        List<String> parts = new ArrayList<>();
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            if ("id".equals(p.getName())) {
                continue;
            }
            Object v = o.get(p.getName());
            if (v instanceof DynamicObject) {
                DynamicObject d = (DynamicObject) v;
                v = d.containsProperty("name") ? d.get("name") : d.getPkValue();
            }
            if (v != null && !"".equals(String.valueOf(v))) {
                parts.add(String.valueOf(v));
            }
        }
        return String.join(";", parts);
    }
}
