/*
 * Searches a tree of reservation attempts breadth-first, level by level from the root, for the
 * first node whose stored reserve_result is a full success. It reads only each node's value map
 * and children, so it depends on the node factories having stored a BillReserveResult under that
 * key.
 */
package kd.mpscmm.msbd.reserve.business.decision.evaluator;

import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import kd.mpscmm.msbd.reserve.business.decision.Node;
import kd.mpscmm.msbd.reserve.business.decision.SolutionFinder;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.ReserveResultType;

/**
 * 找出最大满足的方案
 */
public class FindMaxSolution implements SolutionFinder {

    @Override
    public Node find(Node root, Map<Object, Object> args) {
        if (root == null) {
            return null;
        }
        Queue<Node> nodes = new LinkedList<>();
        nodes.offer(root);
        Node curNode = null;
        while (!nodes.isEmpty()) {
            curNode = nodes.poll();
            Object resultObj = curNode.getValueMap().get("reserve_result");
            // A node with no result is skipped, and its children are never queued, so its whole
            // subtree drops out of the search.
            if (resultObj == null) {
                continue;
            }
            BillReserveResult result = (BillReserveResult) resultObj;
            // Levels are visited in order, so the fully successful node closest to the root is the
            // one returned.
            if (result.getReserveResultType() == ReserveResultType.FullSuccess) {
                return curNode;
            }
            if (curNode.getChildren() != null) {
                curNode.getChildren().forEach(child -> nodes.offer(child));
            }
        }
        // With no full success, the last node dequeued is returned, meaning the final node in
        // breadth-first order, which may be one with no result. It is not null here, since the
        // root was queued.
        return curNode;
    }

}
