/* Stand-in for the Kingdee Cosmic platform: AppMenuInfo. */
package kd.bos.entity;

public class AppMenuInfo {
}
