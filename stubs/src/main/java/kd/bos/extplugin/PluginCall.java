/* Stand-in for the Kingdee Cosmic platform: PluginCall (what to call on each extension). */
package kd.bos.extplugin;

@FunctionalInterface
public interface PluginCall<T, R> {
    R call(T plugin);
}
