/* Stand-in for the Kingdee Cosmic platform: LicenseCheckResult. */
package kd.bos.license.api;

public class LicenseCheckResult {
}
