/* Stand-in for the Kingdee Cosmic platform: RequestContext. */
package kd.bos.context;

public class RequestContext {
}
