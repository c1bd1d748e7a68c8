/* Stand-in for the Kingdee Cosmic platform: IdempotentService. */
package kd.bos.kdtx.common.idemponent.service;

public interface IdempotentService {
}
