/* Stand-in for the Kingdee Cosmic platform: AppInfo. */
package kd.bos.entity;

public class AppInfo {
}
