/* Stand-in for the Kingdee Cosmic platform: RequestContext. One context for the process (the start sets it
   from the scenario's "context"); a thread may hold its own with set(). */
package kd.bos.context;

import java.util.Map;
import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {
    private static volatile RequestContext global;
    private static final ThreadLocal<RequestContext> LOCAL = new ThreadLocal<>();

    /**
     * The platform fills these from the logged-in session; here they start as fixed values that
     * only init, copy and the setters replace.
     */
    private String userId = "1";
    private long orgId = 1L;
    private String userName = "administrator";
    private String tenantId = "msbd";
    private String accountId = "1";
    private String traceId = UUID.randomUUID().toString().replace("-", "");
    private String client = "web";
    private String loginIP = "127.0.0.1";
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        RequestContext rc = LOCAL.get();
        if (rc != null) {
            return rc;
        }
        if (global == null) {
            synchronized (RequestContext.class) {
                if (global == null) {
                    global = new RequestContext();
                }
            }
        }
        return global;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    /** Sets the process context (the start calls it). */
    public static void set(RequestContext rc) {
        global = rc;
    }

    /** Sets (or with null clears) this thread's own context. */
    public static void setThreadContext(RequestContext rc) {
        if (rc == null) {
            LOCAL.remove();
        } else {
            LOCAL.set(rc);
        }
    }

    /** Builds the process context from a map such as the scenario's "context": userId, orgId, userName,
        tenantId, accountId, lang. */
    public static RequestContext init(Map<String, Object> values) {
        RequestContext rc = new RequestContext();
        if (values != null) {
            Object v;
            if ((v = values.get("userId")) != null) {
                rc.userId = String.valueOf(v);
            }
            if ((v = values.get("orgId")) != null) {
                rc.orgId = Long.parseLong(String.valueOf(v));
            }
            if ((v = values.get("userName")) != null) {
                rc.userName = String.valueOf(v);
            }
            if ((v = values.get("tenantId")) != null) {
                rc.tenantId = String.valueOf(v);
            }
            if ((v = values.get("accountId")) != null) {
                rc.accountId = String.valueOf(v);
            }
            if ((v = values.get("lang")) != null) {
                rc.lang = Lang.valueOf(String.valueOf(v));
            }
        }
        set(rc);
        return rc;
    }

    public RequestContext copy() {
        RequestContext rc = new RequestContext();
        rc.userId = userId;
        rc.orgId = orgId;
        rc.userName = userName;
        rc.tenantId = tenantId;
        rc.accountId = accountId;
        rc.traceId = traceId;
        rc.client = client;
        rc.loginIP = loginIP;
        rc.lang = lang;
        return rc;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return userId == null ? 0L : Long.parseLong(userId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getClient() {
        return client;
    }

    public String getLoginIP() {
        return loginIP;
    }

    public Lang getLang() {
        return lang;
    }

    public void setLang(Lang lang) {
        this.lang = lang;
    }
}
