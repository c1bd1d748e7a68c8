/* Stand-in for the Kingdee Cosmic platform: BeforeOperationArgs. */
package kd.bos.entity.plugin.args;

public class BeforeOperationArgs {
}
