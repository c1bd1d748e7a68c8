/* Stand-in for the Kingdee Cosmic platform: CRCondition. */
package kd.bos.entity.botp;

public class CRCondition {
}
