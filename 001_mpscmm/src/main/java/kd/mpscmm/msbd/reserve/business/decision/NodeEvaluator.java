package kd.mpscmm.msbd.reserve.business.decision;

public interface NodeEvaluator {

    // 节点内容的评估器，返回一个对象用来评价节点
    /**
     * 节点内容评估
     * @param node 节点参数对象（包含上下文和配置等）
     * @return 内容评估结果，类型和节点评估器的类型有关
     */
    Object evaluate(Node node);
}
