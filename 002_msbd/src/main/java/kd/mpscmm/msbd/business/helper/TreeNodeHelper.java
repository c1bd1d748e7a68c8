/*
 * Searches and flattens a platform TreeNode tree, either by recursion or with a queue. A node
 * matches when its text contains the target as a substring, and a node whose children list is null
 * is treated as having no children. The single-result searches return the first match in
 * depth-first pre-order or in breadth-first level order. The list methods collect every match,
 * every leaf or every node in pre-order.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import kd.bos.entity.tree.TreeNode;

public class TreeNodeHelper {
    /**
     * 递归深度遍历搜索查找树节点的text属性
     * 
     * @param root       树根节点
     * @param targetText 目标文本
     * @return 树节点
     */
    public static TreeNode findNodeDFS(TreeNode root, String targetText) {
        // 空值校验
        if (root == null || targetText == null) {
            return null;
        }
        // 当前节点text包含搜索文本时，返回当前节点
        if (root.getText() != null && root.getText().contains(targetText)) {
            // Matching is a case-sensitive substring test: the target "ab" matches the text
            // "xaby", and the first match returned stops the search, so descendants are not
            // checked.
            return root;
        }
        // 当前节点text不包含搜索文本时，递归遍历子节点
        if (root.getChildren() != null) {
            // The first child subtree that yields a match ends the loop. A node with an empty
            // child list returns null, because result starts as null.
            TreeNode result = null;
            for (TreeNode child : root.getChildren()) {
                result = findNodeDFS(child, targetText);
                if (result != null) {
                    break;
                }
            }
            return result;
        } else {
            // 子节点为空时，返回空
            return null;
        }
    }

    /**
     * 广度优先遍历搜索查找树节点的text属性
     * 
     * @param root       树根节点
     * @param targetText 目标文本
     * @return 树节点
     */
    public static TreeNode findNodeBFS(TreeNode root, String targetText) {
        // 空值校验
        if (root == null || targetText == null) {
            return null;
        }
        // A FIFO queue gives level order. With one match at depth 1 and another at depth 3, the
        // shallower one is returned even if the deeper one comes first in pre-order.
        Queue<TreeNode> queue = new LinkedList<>();
        queue.offer(root);
        while (!queue.isEmpty()) {
            TreeNode curr = queue.poll();
            // 当前节点text包含搜索文本时，返回当前节点
            if (curr.getText() != null && curr.getText().contains(targetText)) {
                return curr;
            }
            if (curr.getChildren() != null) {
                for (TreeNode child : curr.getChildren()) {
                    queue.offer(child);
                }
            }
        }
        // 未找到时，返回空
        return null;
    }

    /**
     * 查找树节点的text属性
     * 
     * @param node       树节点
     * @param targetText 目标文本
     * @return list
     */
    public static List<TreeNode> findNodesByText(TreeNode node, String targetText) {
        List<TreeNode> result = new ArrayList<>();
        if (node == null) {
            return result;
        }
        // 当前节点text包含搜索文本时加入列表
        if (node.getText() != null && node.getText().contains(targetText)) {
            // A matching node is added before its descendants' matches, and matching descendants
            // of a matching node are also kept.
            result.add(node);
        }
        // 递归查找子节点
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                result.addAll(findNodesByText(child, targetText));
            }
        }
        return result;
    }

    /**
     * Collects nodes whose children list is null, from left to right. A node with an empty but
     * non-null list is not treated as a leaf and adds nothing.
     */
    public static List<TreeNode> getLeafNodes(TreeNode root) {
        List<TreeNode> leafNodes = new ArrayList<>();
        if (root == null) {
            return leafNodes;
        }
        if (root.getChildren() == null) {
            leafNodes.add(root);
        } else {
            for (TreeNode child : root.getChildren()) {
                leafNodes.addAll(getLeafNodes(child));
            }
        }
        return leafNodes;
    }

    /**
     * Builds a pre-order list: each node comes before its children, and siblings keep their list
     * order.
     */
    public static List<TreeNode> getAllNodes(TreeNode root) {
        List<TreeNode> allNodes = new ArrayList<>();
        if (root == null) {
            return allNodes;
        }
        // 当前节点不为空时直接加入列表
        allNodes.add(root);
        // 子节点也加入列表
        if (root.getChildren() != null) {
            for (TreeNode child : root.getChildren()) {
                allNodes.addAll(getAllNodes(child));
            }
        }
        return allNodes;
    }

}
