/* Stand-in for the Kingdee Cosmic platform: TreeView. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> clickListeners2 = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private boolean multi;

    public void addNode(TreeNode node) {
        nodes.add(node);
        state.put("nodes", nodes.size());
    }

    /**
     * Only the node id is recorded here, while the platform refreshes the node on the client.
     */
    public void updateNode(TreeNode node) {
        state.put("updated", node == null ? null : node.getId());
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMulti() {
        return multi;
    }

    /**
     * Here the ids only join the tree state, while the platform also checks the nodes on the
     * client.
     */
    public void checkNodes(List<TreeNode> checked) {
        for (TreeNode n : checked) {
            treeState.getCheckedNodeIds().add(n.getId());
        }
    }

    public void focusNode(TreeNode node) {
        treeState.setFocusNodeId(node == null ? null : node.getId());
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        clickListeners2.add(listener);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        checkListeners.add(listener);
    }

    public void treeNodeClick(String parentId, String nodeId) {
        TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
        treeState.setFocusNodeId(nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(clickListeners2)) {
            l.treeNodeClick(e);
        }
    }
}
