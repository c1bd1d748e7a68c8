/* Stand-in for the Kingdee Cosmic platform: PreparePropertysEventArgs. */
package kd.bos.entity.plugin;

public class PreparePropertysEventArgs {
}
