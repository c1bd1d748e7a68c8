/* Stand-in for the Kingdee Cosmic platform: BOSExpression. */
package kd.bos.entity.formula;

public class BOSExpression {
}
