/* Stand-in for the Kingdee Cosmic platform: FormulaEngine. */
package kd.bos.formula;

public class FormulaEngine {
}
