/* Stand-in for the Kingdee Cosmic platform: AdminType. */
package kd.bos.permission.model;

public class AdminType {
}
