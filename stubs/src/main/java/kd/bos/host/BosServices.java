/* Stand-in host: platform services reached by DispatchServiceHelper.invokeBOSService(app, service, ...). */
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BosServices {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    static {
        SERVICES.put("service.ProductSettingService", new ProductSettingService());
        SERVICES.put("qing.QingService", new QingService());
    }

    private BosServices() {
    }

    public static Object getService(String appId, String serviceName) {
        Object s = SERVICES.get(appId + "." + serviceName);
        if (s == null) {
            throw new UnsupportedOperationException("stand-in: no platform service " + appId + "." + serviceName);
        }
        return s;
    }

    public static void register(String appId, String serviceName, Object service) {
        SERVICES.put(appId + "." + serviceName, service);
    }

    /** Product settings: no app menu is black-listed. */
    public static class ProductSettingService {
        public List<String> getAppMenuBlackList(String appId) {
            return new ArrayList<>();
        }
    }

    /** Qing (analytics) home-page cards: the removed cards are recorded. */
    public static class QingService {
        private final List<Object> removedCards = new ArrayList<>();

        public void removeCardFromHomepage(Object cardConfig) {
            removedCards.add(cardConfig);
        }

        public List<Object> getRemovedCards() {
            return removedCards;
        }
    }
}
