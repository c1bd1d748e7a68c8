/* Stand-in for the Kingdee Cosmic platform: IdempotentService (a service that runs once per key). */
package kd.bos.kdtx.common.idemponent.service;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

public interface IdempotentService {
    IdempotentProperties getIdempotentProperties(Object param, Object extra);
}
