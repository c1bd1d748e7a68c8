/* Stand-in for the Kingdee Cosmic platform: ServiceFactory. */
package kd.bos.service;

public class ServiceFactory {
}
