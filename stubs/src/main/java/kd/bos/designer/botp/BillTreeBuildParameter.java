/* Stand-in for the Kingdee Cosmic platform: BillTreeBuildParameter. */
package kd.bos.designer.botp;

public class BillTreeBuildParameter {
}
