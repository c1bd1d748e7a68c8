/* Stand-in for the Kingdee Cosmic platform: PublishedAppMenuUtil. */
package kd.bos.qing.plugin.appmenu;

public class PublishedAppMenuUtil {
}
