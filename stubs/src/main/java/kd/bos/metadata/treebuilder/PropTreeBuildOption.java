/* Stand-in for the Kingdee Cosmic platform: PropTreeBuildOption. */
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {
}
