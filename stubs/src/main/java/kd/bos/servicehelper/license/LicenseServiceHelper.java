/* Stand-in for the Kingdee Cosmic platform: LicenseServiceHelper. */
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {
}
