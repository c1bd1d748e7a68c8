/* Stand-in for the Kingdee Cosmic platform: QuoteOp. */
package kd.bos.ext.scmc.operation.quote;

public class QuoteOp {
}
