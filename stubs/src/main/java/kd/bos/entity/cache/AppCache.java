/* Stand-in for the Kingdee Cosmic platform: AppCache. */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Application caches by name, kept in memory for the process (timeouts are honoured). */
public class AppCache {

    private static final Map<String, IAppCache> CACHES = new ConcurrentHashMap<>();

    public static IAppCache get(String appName) {
        return CACHES.computeIfAbsent(appName, k -> new MemoryCache());
    }

    /** Empties every cache (tests). */
    public static void clearAll() {
        for (IAppCache c : CACHES.values()) {
            c.clear();
        }
    }

    private static final class MemoryCache implements IAppCache {

        private final Map<String, Object[]> values = new ConcurrentHashMap<>();

        @Override
        public <T> T get(String key, Class<T> type) {
            Object[] v = values.get(key);
            if (v == null) {
                return null;
            }
            long until = (Long) v[1];
            if (until > 0 && System.currentTimeMillis() > until) {
                values.remove(key);
                return null;
            }
            return type.cast(v[0]);
        }

        @Override
        public <T> void put(String key, T value) {
            put(key, value, 0);
        }

        @Override
        public <T> void put(String key, T value, int timeoutSeconds) {
            if (value == null) {
                values.remove(key);
                return;
            }
            long until = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : 0L;
            values.put(key, new Object[] {value, until});
        }

        @Override
        public void remove(String key) {
            values.remove(key);
        }

        @Override
        public void clear() {
            values.clear();
        }
    }
}
