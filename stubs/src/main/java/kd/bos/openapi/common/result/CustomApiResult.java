/* Stand-in for the Kingdee Cosmic platform: CustomApiResult. */
package kd.bos.openapi.common.result;

public class CustomApiResult<T> {
}
