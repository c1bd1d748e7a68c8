/* Stand-in for the Kingdee Cosmic platform: PluginProxy. */
package kd.bos.extplugin;

public class PluginProxy<T> {
}
