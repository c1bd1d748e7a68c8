/*
 * Builds the final reservation result for a chosen solution node by starting from that node's own
 * result and merging in the result held by every ancestor up to the root. Results of type Failed
 * are skipped. An entry already present is summed, unless it had failed, in which case it is
 * replaced.
 */
package kd.mpscmm.msbd.reserve.business.decision;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.ReserveResultType;

public class NodeResultHelper {

    /**
     * A null node gives an empty result rather than null.
     */
    public static BillReserveResult getResult(Node solutionNode) {
        if (solutionNode == null) {
            return new BillReserveResult();
        }
        // 当前节点的结果
        BillReserveResult nodeResult = (BillReserveResult)solutionNode.getValueMap().get(ValueConst.RESERVE_RESULT);

        // 基于当前节点结果新建返回对象
        BillReserveResult result = new BillReserveResult(nodeResult);

        // 合并该叶子节点的结果
        mergeResult(result, nodeResult);

        // The queue never holds more than one node; it simply climbs the parent chain to the root.
        Queue<Node> parents = new LinkedList<>();
        if (solutionNode.getParent() != null) {
            parents.offer(solutionNode.getParent());
        }
        while (!parents.isEmpty()) {
            Node parent = parents.poll();
            BillReserveResult parentResult = (BillReserveResult)parent.getValueMap().get(ValueConst.RESERVE_RESULT);
            // 合并父节点结果
            mergeResult(result, parentResult);
            if (parent.getParent() != null) {
                parents.offer(parent.getParent());
            }
        }

        return result;
    }

    private static void mergeResult(BillReserveResult originalResult, BillReserveResult tmpResult) {
        // A Failed node result contributes nothing, not even its successful entries.
        if (tmpResult.getReserveResultType() != ReserveResultType.Failed) {
            List<EntryReserveResult> tmpEntryResultList = tmpResult.getEntryResultList();
            tmpEntryResultList.forEach(tmpEntryResult -> {
                Object entryId = tmpEntryResult.getEntryId();
                EntryReserveResult originalEntryResult = getEntryResultByEntryId(originalResult, entryId);
                // An entry not yet present, or one that failed, is replaced outright by the
                // incoming entry result object.
                if (originalEntryResult == null || originalEntryResult.getReserveResultType() == ReserveResultType.Failed) {
                    // 直接增加一行
                    if (originalEntryResult != null) {
                        originalResult.getEntryResultList().remove(originalEntryResult);
                    }
                    originalResult.getEntryResultList().add(tmpEntryResult);
                    return;
                }
                // 合并计算结果
                originalEntryResult.getStdInvResultList().addAll(tmpEntryResult.getStdInvResultList());
                originalEntryResult.setReservedQty(originalEntryResult.getReservedQty().add(tmpEntryResult.getReservedQty()));
                originalEntryResult.setReservedBaseQty(originalEntryResult.getReservedBaseQty().add(tmpEntryResult.getReservedBaseQty()));
                originalEntryResult.setReservedQty2nd(originalEntryResult.getReservedQty2nd().add(tmpEntryResult.getReservedQty2nd()));
            });
        }
    }

    /**
     * Linear search by equals on entry id; null when no entry matches.
     */
    private static EntryReserveResult getEntryResultByEntryId(BillReserveResult billReserveResult, Object id) {
        for (int i = 0; i < billReserveResult.getEntryResultList().size(); i++) {
            if (id.equals(billReserveResult.getEntryResultList().get(i).getEntryId())) {
                return billReserveResult.getEntryResultList().get(i);
            }
        }
        return null;
    }

    /**
     * Reads the context stored on the node, cast without checking.
     */
    public static ReserveContext getReserveContext(Node solutionNode) {
        return (ReserveContext) solutionNode.getValueMap().get(ValueConst.CONTEXT);
    }

}
