/* Stand-in for the Kingdee Cosmic platform: BaseECService. */
package kd.bos.kdtx.sdk.ext.provider;

public class BaseECService {
}
