/* Stand-in for the Kingdee Cosmic platform: ILocaleString. */
package kd.bos.dataentity.entity;

import java.util.Map;

/** A text in several languages, keyed by language code (zh_CN ...). */
public interface ILocaleString extends Map<String, String> {

    String getLocaleValue();

    void setLocaleValue(String value);

    String getItem(String lang);

    void setItem(String lang, String value);
}
