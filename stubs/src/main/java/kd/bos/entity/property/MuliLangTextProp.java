/* Stand-in for the Kingdee Cosmic platform: MuliLangTextProp. */
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.OrmLocaleValue;

/** A multi-language text field; its value is an OrmLocaleValue (the column holds the zh_CN text). */
public class MuliLangTextProp extends TextProp {

    public MuliLangTextProp() {
        setPropertyType(OrmLocaleValue.class);
        setDefaultValue(null);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object convertValue(Object value) {
        if (value == null || value instanceof OrmLocaleValue) {
            return value;
        }
        if (value instanceof Map) {
            return OrmLocaleValue.fromMap((Map<String, String>) value);
        }
        return new OrmLocaleValue(value.toString());
    }
}
