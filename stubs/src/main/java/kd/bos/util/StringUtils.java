/* Stand-in for the Kingdee Cosmic platform: StringUtils (commons-lang3's plus the platform's few extras). */
package kd.bos.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {

    public static String getEmpty() {
        return EMPTY;
    }

    public static boolean isNull(String s) {
        return s == null || s.trim().isEmpty() || "null".equalsIgnoreCase(s.trim());
    }

    public static boolean isNotNull(String s) {
        return !isNull(s);
    }

    public static boolean isBlank(Object o) {
        return o == null || isBlank(o.toString());
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }
}
