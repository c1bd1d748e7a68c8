/* Stand-in for the Kingdee Cosmic platform: TreeNode. */
package kd.bos.entity.tree;

public class TreeNode {
}
