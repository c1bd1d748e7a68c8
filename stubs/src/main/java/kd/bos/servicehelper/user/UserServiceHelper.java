/* Stand-in for the Kingdee Cosmic platform: UserServiceHelper. */
package kd.bos.servicehelper.user;

public class UserServiceHelper {
}
