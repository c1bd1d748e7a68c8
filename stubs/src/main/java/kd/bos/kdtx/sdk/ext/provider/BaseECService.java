/* Stand-in for the Kingdee Cosmic platform: BaseECService (an eventual-consistency service). execute runs
   doExecute; a service that is also an IdempotentService runs once per live idempotent key (a repeat within
   the alive time returns at once with an empty answer). */
package kd.bos.kdtx.sdk.ext.provider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class BaseECService {
    private static final Map<String, Long> DONE = new ConcurrentHashMap<>();

    protected abstract DtxResponse doExecute(Object param, Object extra) throws Exception;

    public DtxResponse execute(Object param, Object extra) {
        String key = null;
        if (this instanceof IdempotentService) {
            IdempotentProperties p = ((IdempotentService) this).getIdempotentProperties(param, extra);
            if (p != null && p.getIdempotentKey() != null) {
                key = p.getIdempotentKey();
                Long until = DONE.get(key);
                long now = System.currentTimeMillis();
                if (until != null && until > now) {
                    return new DtxResponse(true, "idempotent: already executed", null);
                }
                DONE.put(key, now + Math.max(p.getAlivedTime(), 1L));
            }
        }
        try {
            return doExecute(param, extra);
        } catch (RuntimeException e) {
            if (key != null) {
                DONE.remove(key);
            }
            throw e;
        } catch (Exception e) {
            if (key != null) {
                DONE.remove(key);
            }
            throw new KDException(e, new ErrorCode("kdtx.ec", String.valueOf(e)));
        }
    }

    public DtxResponse execute(Object param) {
        return execute(param, null);
    }
}
