/* Stand-in for the Kingdee Cosmic platform: CRFormula. */
package kd.bos.entity.botp;

public class CRFormula {
}
