/* Stand-in for the Kingdee Cosmic platform: OrgUnitServiceHelper. */
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {
}
