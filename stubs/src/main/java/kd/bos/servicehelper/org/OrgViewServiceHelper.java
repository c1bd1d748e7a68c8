/* Stand-in for the Kingdee Cosmic platform: OrgViewServiceHelper. */
package kd.bos.servicehelper.org;

public class OrgViewServiceHelper {
}
