/* Stand-in for the Kingdee Cosmic platform: AppLogInfo. */
package kd.bos.log.api;

public class AppLogInfo {
}
