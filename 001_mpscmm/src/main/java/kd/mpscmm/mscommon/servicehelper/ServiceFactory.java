/*
 * Maps a service name, or a class's simple name, to a full implementation class name through a
 * static map. It then returns the instance that TypesContainer holds or registers for that class.
 * Only BillTypeMaterialService is registered, and an unknown name raises a RuntimeException with a
 * localized message.
 */
package kd.mpscmm.mscommon.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * mscommon 服务工厂：微服务名称 -> 实现类
 */
public class ServiceFactory {

    private static final Map<String, String> serviceMap = new HashMap<>();

    static {
        serviceMap.put("BillTypeMaterialService", "kd.mpscmm.mscommon.mservice.common.BillTypeMaterialService");
    }

    /**
     * 返回指定类名对应的具体服务实现类对象
     */
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        // Only the simple name is looked up, so the package of clazz plays no part, and the cast
        // to T is unchecked.
        return (T) getService(clazz.getSimpleName());
    }

    /**
     * 返回指定服务对应的具体服务实现类对象
     *
     * @param serviceName 服务名称
     */
    public static Object getService(String serviceName) {
        String className = serviceMap.get(serviceName);
        if (className == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0",
                "mpscmm-mscommon-mservice", new Object[0]), serviceName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
