/* Stand-in for the Kingdee Cosmic platform: ServiceApiContext. */
package kd.bos.openapi.service.context;

public class ServiceApiContext {
}
