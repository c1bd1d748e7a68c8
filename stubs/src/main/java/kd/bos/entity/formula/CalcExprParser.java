/* Stand-in for the Kingdee Cosmic platform: CalcExprParser. */
package kd.bos.entity.formula;

public class CalcExprParser {
}
