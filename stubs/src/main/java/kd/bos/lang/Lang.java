/* Stand-in for the Kingdee Cosmic platform: Lang. */
package kd.bos.lang;

import java.util.Locale;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, zh_TW, en_US;

    public static Lang get() {
        return RequestContext.get().getLang();
    }

    public Locale getLocale() {
        String[] p = name().split("_");
        return new Locale(p[0], p[1]);
    }
}
