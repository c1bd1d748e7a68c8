/* Stand-in for the Kingdee Cosmic platform: UserService (current-user values for filter building). */
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserService {
    public long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    public long getCurrentOrgId() {
        return RequestContext.get().getOrgId();
    }
}
