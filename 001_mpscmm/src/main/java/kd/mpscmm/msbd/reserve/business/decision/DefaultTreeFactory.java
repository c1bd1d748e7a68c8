/*
 * Builds a decision tree level by level: the node factory creates the root from the build
 * arguments, then the sub-node factory is asked for each queued node's children, which are queued
 * in turn.
 */
package kd.mpscmm.msbd.reserve.business.decision;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public class DefaultTreeFactory implements TreeFactory {

    private NodeFactory factory;
    private SubNodeFactory subNodeFactory;

    /**
     * Leaves both factories null, so newTree on this instance always returns null.
     */
    public DefaultTreeFactory() {}

    public DefaultTreeFactory(NodeFactory factory, SubNodeFactory subNodeFactory) {
        this.factory = factory;
        this.subNodeFactory = subNodeFactory;
    }

    @Override
    public Node newTree(Map<Object, Object> args) {
        // Null or empty arguments mean no tree.
        if (factory == null || args == null || args.size() <= 0) {
            return null;
        }
        Node root = factory.newNode(null, args);
        // 按照层序遍历来创建
        Queue<Node> subRoots = new LinkedList<>();
        subRoots.add(root);
        // Ends only when the sub-node factory returns null or an empty list for every queued node.
        while (!subRoots.isEmpty()) {
            Node curRoot = subRoots.poll();
            List<Node> subNodes = subNodeFactory.createSubNodes(curRoot, factory, args);
            // Children are set even when null, marking the node as a leaf.
            curRoot.setChildren(subNodes);
            if (subNodes != null) {
                // 把这一层的所有节点加到父节点队列中
                // 后续循环再根据这些节点创建下一层的子节点
                subNodes.forEach(node -> {
                    subRoots.offer(node);
                });
            }
        }
        return root;
    }
}
