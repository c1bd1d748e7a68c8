/* Stand-in for the scmc.im app: ServiceFactory (its micro-services reached by DispatchServiceHelper). */
package kd.scmc.im.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;

public class ServiceFactory {
    private static final Map<String, String> SERVICES = new HashMap<>();

    static {
        SERVICES.put("ImBalanceService", "kd.scmc.im.mservice.ImBalanceService");
    }

    private ServiceFactory() {
    }

    public static Object getService(String serviceName) {
        String className = SERVICES.get(serviceName);
        if (className == null) {
            throw new IllegalArgumentException("No service " + serviceName + " in kd.scmc.im");
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
