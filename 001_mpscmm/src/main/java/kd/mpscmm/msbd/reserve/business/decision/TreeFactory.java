package kd.mpscmm.msbd.reserve.business.decision;

import java.util.Map;

public interface TreeFactory {
    /**
     * 通过传入的参数构造出一个决策树，并返回树的根节点。如果构建失败，返回空。
     * @param args 构建参数
     * @return 树的根节点
     */
    Node newTree(Map<Object, Object> args);
}
