/* Stand-in for the Kingdee Cosmic platform: OrmLocaleValue. */
package kd.bos.dataentity.entity;

import java.util.Map;

/** The value of a multi-language text field held in a DynamicObject. */
public class OrmLocaleValue extends LocaleString {

    private static final long serialVersionUID = 1L;

    public OrmLocaleValue() {
    }

    public OrmLocaleValue(String value) {
        super(value);
    }

    public static OrmLocaleValue fromMap(Map<String, String> map) {
        OrmLocaleValue s = new OrmLocaleValue();
        if (map != null) {
            s.putAll(map);
        }
        return s;
    }
}
