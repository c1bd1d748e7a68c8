/* Stand-in for the Kingdee Cosmic platform: TreeMenuNode. */
package kd.bos.entity.tree;

public class TreeMenuNode extends TreeNode {
    public TreeMenuNode() {
    }

    public TreeMenuNode(String parentid, String id, String text) {
        super(parentid, id, text);
    }
}
