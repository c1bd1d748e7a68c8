/* Stand-in for the Kingdee Cosmic platform: SystemPropertyUtils (tenant properties = JVM system properties). */
package kd.bos.login.utils;

public class SystemPropertyUtils {
    private SystemPropertyUtils() {
    }

    public static String getProptyByTenant(String key, String tenantId) {
        return System.getProperty(key);
    }
}
