/* Stand-in for the Kingdee Cosmic platform: LocaleValue. */
package kd.bos.dataentity.entity;

import java.util.HashMap;

/** Values of any kind by language code. */
public class LocaleValue<T> extends HashMap<String, T> {

    private static final long serialVersionUID = 1L;

    public T getItem(String lang) {
        return get(lang);
    }

    public void setItem(String lang, T value) {
        put(lang, value);
    }
}
