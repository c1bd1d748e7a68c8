/* Stand-in for the Kingdee Cosmic platform: DistributeSessionlessCache (in memory). Plain keys and
   hash-style (type, key) entries. */
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
    private final String region;
    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> types = new ConcurrentHashMap<>();

    public DistributeSessionlessCache(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }

    public void put(String key, String value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /**
     * This stub ignores timeoutSeconds and keeps the value until it is removed, whereas the
     * platform cache expires it after the timeout.
     */
    public void put(String key, String value, int timeoutSeconds) {
        put(key, value);
    }

    public String get(String key) {
        return values.get(key);
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public void put(String type, String key, String value) {
        Map<String, String> m = types.computeIfAbsent(type, t -> new ConcurrentHashMap<>());
        if (value == null) {
            m.remove(key);
        } else {
            m.put(key, value);
        }
    }

    public String get(String type, String key) {
        Map<String, String> m = types.get(type);
        return m == null ? null : m.get(key);
    }

    public void remove(String type, String key) {
        Map<String, String> m = types.get(type);
        if (m != null) {
            m.remove(key);
        }
    }

    public void removeType(String type) {
        types.remove(type);
    }
}
