/* Stand-in for the Kingdee Cosmic platform: AfterConvertEventArgs. */
package kd.bos.entity.botp.plugin.args;

public class AfterConvertEventArgs {
}
