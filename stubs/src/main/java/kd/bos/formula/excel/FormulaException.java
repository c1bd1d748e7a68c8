/* Stand-in for the Kingdee Cosmic platform: FormulaException. */
package kd.bos.formula.excel;

public class FormulaException {
}
