/* Stand-in for the bd.sbd app: ServiceFactory (its micro-services reached by DispatchServiceHelper). */
package kd.bd.sbd.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;

public class ServiceFactory {
    private static final Map<String, String> SERVICES = new HashMap<>();

    static {
        SERVICES.put("PayConditionService", "kd.bd.sbd.mservice.PayConditionService");
    }

    private ServiceFactory() {
    }

    public static Object getService(String serviceName) {
        String className = SERVICES.get(serviceName);
        if (className == null) {
            throw new IllegalArgumentException("No service " + serviceName + " in kd.bd.sbd");
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
