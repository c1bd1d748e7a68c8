/* Stand-in for the Kingdee Cosmic platform: AbstractListPlugin. */
package kd.bos.list.plugin;

public class AbstractListPlugin {
}
