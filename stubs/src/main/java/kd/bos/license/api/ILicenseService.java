/* Stand-in for the Kingdee Cosmic platform: ILicenseService. */
package kd.bos.license.api;

public interface ILicenseService {
    /** Product mode: 2 standard edition, 3 flagship edition. */
    int getModeType();
}
