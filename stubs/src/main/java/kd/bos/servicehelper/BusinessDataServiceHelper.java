/* Stand-in for the Kingdee Cosmic platform: BusinessDataServiceHelper. */
package kd.bos.servicehelper;

public class BusinessDataServiceHelper {
}
