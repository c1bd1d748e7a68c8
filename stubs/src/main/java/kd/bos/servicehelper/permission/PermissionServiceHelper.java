/* Stand-in for the Kingdee Cosmic platform: PermissionServiceHelper. */
package kd.bos.servicehelper.permission;

public class PermissionServiceHelper {
}
