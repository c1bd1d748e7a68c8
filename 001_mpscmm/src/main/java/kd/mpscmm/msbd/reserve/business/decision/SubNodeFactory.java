/*
 * DefaultTreeFactory attaches the returned list as children, then expands each child.
 */
package kd.mpscmm.msbd.reserve.business.decision;

import java.util.List;
import java.util.Map;

// 子节点工厂
// 针对该节点构建子节点。如果该节点是叶子节点，则返回空，表示 该节点不需要子节点
public interface SubNodeFactory {
    List<Node> createSubNodes(Node parentNode, NodeFactory factory, Map<Object, Object> args);
}
