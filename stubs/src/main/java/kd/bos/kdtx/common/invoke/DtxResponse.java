/* Stand-in for the Kingdee Cosmic platform: DtxResponse. */
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
}
