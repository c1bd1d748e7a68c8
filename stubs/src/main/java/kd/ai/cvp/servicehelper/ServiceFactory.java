/* Stand-in for the ai.cvp app: ServiceFactory (its micro-services reached by DispatchServiceHelper). */
package kd.ai.cvp.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;

public class ServiceFactory {
    private static final Map<String, String> SERVICES = new HashMap<>();

    static {
        SERVICES.put("OcrService", "kd.ai.cvp.mservice.OcrService");
    }

    private ServiceFactory() {
    }

    public static Object getService(String serviceName) {
        String className = SERVICES.get(serviceName);
        if (className == null) {
            throw new IllegalArgumentException("No service " + serviceName + " in kd.ai.cvp");
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
