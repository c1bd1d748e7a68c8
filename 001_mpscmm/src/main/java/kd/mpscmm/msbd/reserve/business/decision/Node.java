/*
 * Plain tree node with a link to its parent, a list of children and a mutable map of values.
 * Children stay null until setChildren is called. The value map is never replaced, so callers
 * change it through getValueMap.
 */
package kd.mpscmm.msbd.reserve.business.decision;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 决策树节点：父节点、子节点以及节点取值（键见 ValueConst）
 */
public class Node {

    private Node parent;

    private List<Node> children;

    private final Map<String, Object> valueMap = new HashMap<>(16);

    public Node getParent() {
        return parent;
    }

    public void setParent(Node parent) {
        this.parent = parent;
    }

    public List<Node> getChildren() {
        return children;
    }

    public void setChildren(List<Node> children) {
        this.children = children;
    }

    public Map<String, Object> getValueMap() {
        return valueMap;
    }
}
