/* Stand-in for the Kingdee Cosmic platform: RecordSaveFormServiceHelper. */
package kd.bos.servicehelper.operation;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Remembers when each form's data was last saved (portal cards refresh when their form changed). */
public class RecordSaveFormServiceHelper {
    private static final Map<String, String> UPDATE_TIMES = new ConcurrentHashMap<>();

    public static void recordForm(String entityId) {
        if (entityId != null) {
            UPDATE_TIMES.put(entityId, String.valueOf(System.currentTimeMillis()));
        }
    }

    public static String getFormUpdateTimeCache(String entityId) {
        return entityId == null ? null : UPDATE_TIMES.get(entityId);
    }

    /** A tenant property (from the JVM's system properties in the stand-in). */
    public static String getProptyByTenant(String key) {
        return System.getProperty(key);
    }
}
