/* Stand-in for the Kingdee Cosmic platform: CodeRuleServiceHelper. Every entity has one plain coding rule:
   <ENTITY KEY>-<yyyyMMdd>-<serial of 4 digits>, serial per entity and day. */
package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicInteger> SERIALS = new ConcurrentHashMap<>();

    private CodeRuleServiceHelper() {
    }

    public static String getNumber(String entityKey, DynamicObject dataEntity, String orgId) {
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        int n = SERIALS.computeIfAbsent(entityKey + "|" + day, k -> new AtomicInteger()).incrementAndGet();
        return entityKey.toUpperCase() + "-" + day + "-" + String.format("%04d", n);
    }

    public static void reset() {
        SERIALS.clear();
    }
}
