/* Stand-in for the Kingdee Cosmic platform: ResManager. */
package kd.bos.dataentity.resource;

import java.util.IllegalFormatException;

import kd.bos.dataentity.entity.LocaleString;

/** Localised texts: the stand-in returns the given (Chinese) text, formatted with the arguments if any. */
public class ResManager {

    /**
     * Ignores resourceId and systemType, which the platform uses for lookup.
     */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return format(text, args);
    }

    public static String loadResFormat(String text, String resourceId, String systemType, Object... args) {
        return format(text, args);
    }

    public static LocaleString getLocaleString(String text, String resourceId, String systemType) {
        return new LocaleString(text);
    }

    private static String format(String text, Object[] args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        if (text.contains("{0}")) {
            for (int i = 0; i < args.length; i++) {
                text = text.replace("{" + i + "}", String.valueOf(args[i]));
            }
            return text;
        }
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return text;
        }
    }
}
