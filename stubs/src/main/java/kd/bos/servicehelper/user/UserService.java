/* Stand-in for the Kingdee Cosmic platform: UserService. */
package kd.bos.servicehelper.user;

public class UserService {
}
