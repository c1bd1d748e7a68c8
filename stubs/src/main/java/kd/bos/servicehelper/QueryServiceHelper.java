/* Stand-in for the Kingdee Cosmic platform: QueryServiceHelper. */
package kd.bos.servicehelper;

public class QueryServiceHelper {
}
