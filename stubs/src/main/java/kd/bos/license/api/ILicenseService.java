/* Stand-in for the Kingdee Cosmic platform: ILicenseService. */
package kd.bos.license.api;

public interface ILicenseService {
}
