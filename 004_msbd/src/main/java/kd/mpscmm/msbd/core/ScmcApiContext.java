/*
 * Wraps one ApiProxycfg so the proxy configuration can be passed around as a single context
 * object.
 */
package kd.mpscmm.msbd.core;

public class ScmcApiContext {

    private ApiProxycfg proxycfg;

    public ApiProxycfg getProxycfg() {
        return proxycfg;
    }

    public void setProxycfg(ApiProxycfg proxycfg) {
        this.proxycfg = proxycfg;
    }
}
