/* Stand-in for the Kingdee Cosmic platform: ExpressionParameter. */
package kd.bos.entity.formula;

public class ExpressionParameter {
}
