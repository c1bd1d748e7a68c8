/* Stand-in for the Kingdee Cosmic platform: TreeMenuNode. */
package kd.bos.entity.tree;

public class TreeMenuNode {
}
