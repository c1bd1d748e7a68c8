/* Stand-in for the mmc.pdm app: ServiceFactory (its micro-services reached by DispatchServiceHelper). */
package kd.mmc.pdm.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;

public class ServiceFactory {
    private static final Map<String, String> SERVICES = new HashMap<>();

    static {
        SERVICES.put("proConfigListQueryService", "kd.mmc.pdm.mservice.ProConfigListQueryService");
    }

    private ServiceFactory() {
    }

    public static Object getService(String serviceName) {
        String className = SERVICES.get(serviceName);
        if (className == null) {
            throw new IllegalArgumentException("No service " + serviceName + " in kd.mmc.pdm");
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
