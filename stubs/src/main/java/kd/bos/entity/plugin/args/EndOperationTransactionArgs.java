/* Stand-in for the Kingdee Cosmic platform: EndOperationTransactionArgs. */
package kd.bos.entity.plugin.args;

public class EndOperationTransactionArgs {
}
