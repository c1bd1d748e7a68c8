/* Stand-in for the Kingdee Cosmic platform: HasPermOrgResult. */
package kd.bos.permission.api;

public class HasPermOrgResult {
}
