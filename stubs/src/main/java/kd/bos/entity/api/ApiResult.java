/* Stand-in for the Kingdee Cosmic platform: ApiResult. */
package kd.bos.entity.api;

public class ApiResult {
}
