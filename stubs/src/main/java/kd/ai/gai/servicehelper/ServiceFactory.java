/* Stand-in for the ai.gai app: ServiceFactory (its micro-services reached by DispatchServiceHelper). */
package kd.ai.gai.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;

public class ServiceFactory {
    private static final Map<String, String> SERVICES = new HashMap<>();

    static {
        SERVICES.put("GaiPromptService", "kd.ai.gai.mservice.GaiPromptService");
    }

    private ServiceFactory() {
    }

    public static Object getService(String serviceName) {
        String className = SERVICES.get(serviceName);
        if (className == null) {
            throw new IllegalArgumentException("No service " + serviceName + " in kd.ai.gai");
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
