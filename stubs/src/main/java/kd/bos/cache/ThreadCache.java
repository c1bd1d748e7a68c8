/* Stand-in for the Kingdee Cosmic platform: ThreadCache (values kept per thread). */
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class ThreadCache {
    private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

    private ThreadCache() {
    }

    public static void put(String key, Object value) {
        VALUES.get().put(key, value);
    }

    public static Object get(String key) {
        return VALUES.get().get(key);
    }

    public static void remove(String key) {
        VALUES.get().remove(key);
    }

    public static boolean exists(String key) {
        return VALUES.get().containsKey(key);
    }

    public static void clear() {
        VALUES.get().clear();
    }
}
