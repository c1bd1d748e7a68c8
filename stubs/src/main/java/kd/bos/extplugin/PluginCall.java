/* Stand-in for the Kingdee Cosmic platform: PluginCall. */
package kd.bos.extplugin;

public class PluginCall<T, R> {
}
