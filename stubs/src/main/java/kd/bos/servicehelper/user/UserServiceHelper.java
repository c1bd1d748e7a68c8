/* Stand-in for the Kingdee Cosmic platform: UserServiceHelper. Users are internal staff of the current org. */
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;

public class UserServiceHelper {
    private UserServiceHelper() {
    }

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public static Long getUserMainOrgId(Long userId) {
        return RequestContext.get().getOrgId();
    }

    /** User base type per id: 1 internal staff. */
    public static Map<Long, Integer> getUserBaseTypeByIds(List<Long> userIds) {
        Map<Long, Integer> map = new HashMap<>();
        if (userIds != null) {
            for (Long id : userIds) {
                map.put(id, 1);
            }
        }
        return map;
    }

    public static Map<String, Object> getUserInfoByID(Long userId) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", userId);
        boolean current = userId != null && userId == getCurrentUserId();
        map.put("name", current ? RequestContext.get().getUserName() : String.valueOf(userId));
        return map;
    }

    public static List<Long> getBizPartnerByUserId(long userId) {
        return new ArrayList<>();
    }

    public static List<Long> getInChargeOfBizPartnerByUserId(Long userId) {
        return new ArrayList<>();
    }
}
