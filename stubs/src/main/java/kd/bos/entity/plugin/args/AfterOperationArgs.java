/* Stand-in for the Kingdee Cosmic platform: AfterOperationArgs. */
package kd.bos.entity.plugin.args;

public class AfterOperationArgs {
}
