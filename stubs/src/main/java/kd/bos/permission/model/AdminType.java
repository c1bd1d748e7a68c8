/* Stand-in for the Kingdee Cosmic platform: AdminType. */
package kd.bos.permission.model;

public enum AdminType {
    Administrator, SuperAdministrator, TenantAdministrator
}
