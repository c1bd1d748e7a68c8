/* Stand-in for the Kingdee Cosmic platform: BeginOperationTransactionArgs. */
package kd.bos.entity.plugin.args;

public class BeginOperationTransactionArgs {
}
