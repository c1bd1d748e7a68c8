/*
 * Builds the next branch of the warehouse decision tree when the parent's reservation fell short,
 * carrying forward only the quantity still unreserved. It reads the parent's warehouse_list,
 * reserve_result and cur_request_bill, then clones the request bill. On a partial success it
 * subtracts what the parent already reserved. It hands the clone to the NodeFactory through the
 * shared args map under cur_request_bill, and the NodeFactory reserves the remainder against the
 * next warehouse. At most one child is returned.
 */
package kd.mpscmm.msbd.reserve.business.decision.warehouse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.mpscmm.msbd.reserve.business.decision.Node;
import kd.mpscmm.msbd.reserve.business.decision.NodeFactory;
import kd.mpscmm.msbd.reserve.business.decision.SubNodeFactory;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.ReserveResultType;

/**
 * 允许预留所有仓库节点
 *
 */
public class ReserveAllSubNodeFactory implements SubNodeFactory {

    /**
     * Returns an empty list, which ends the branch, when there is no parent, args is null or
     * empty, fewer than two warehouses remain, or the parent already succeeded in full.
     */
    @Override
    public List<Node> createSubNodes(Node parent, NodeFactory nodeFactory, Map<Object, Object> args) {
        List<Node> subNodes = new ArrayList<>(2);
        if (parent == null || args == null || args.size() <= 0) {
            return subNodes;
        }

        // 取出当前节点的仓库列表
        List<Object> warehouseList = (List<Object>) parent.getValueMap().get("warehouse_list");
        // A child drops the parent's first warehouse, so a list of one would leave nothing to try,
        // while [A,B] yields a child for B.
        if (warehouseList == null || warehouseList.size() <= 1) {
            return subNodes;
        }

        BillReserveResult parentResult = (BillReserveResult) parent.getValueMap().get("reserve_result");
        if (parentResult.getReserveResultType() == ReserveResultType.FullSuccess) {
            return subNodes;
        }

        // The clone is what gets reduced, so the parent's own request bill keeps its quantities.
        DynamicObject requestBill = (DynamicObject) parent.getValueMap().get("cur_request_bill");
        // 一个新的对象，设计为已预留的部分需要抵扣
        DynamicObject curRequestBill = (DynamicObject) OrmUtils.clone(requestBill, requestBill.getDynamicObjectType(),
                true, true);
        // The clone takes the source bill's primary key, so reservations made with it still point
        // at the same bill.
        curRequestBill.set("id", requestBill.getPkValue());
        if (parentResult.getReserveResultType() == ReserveResultType.PartSuccess) {
            // 需要分析父分支的预留结果，抵扣已预留的部分
            subtractReserved(curRequestBill, parentResult);
        }
        // args is shared with the NodeFactory, which copies cur_request_bill into the new node.
        // This overwrites any earlier value in the map.
        args.put("cur_request_bill", curRequestBill);
        // 预占状态为部分成功或者失败才需要预占下一个分支
        if (parentResult.getReserveResultType() == ReserveResultType.PartSuccess
                || parentResult.getReserveResultType() == ReserveResultType.Failed) {
            // Only partial success or failure creates a child. The clone has already been put into
            // args either way.
            Node node = nodeFactory.newNode(parent, args);
            subNodes.add(node);
        }
        return subNodes;
    }

    /**
     * Reduces each entry of the clone by what the parent reserved for the same entry_id. An entry
     * with base_qty 10 and qty 5, where the parent reserved 4 and 2, leaves 6 and 3 to request.
     * Every entry needs a matching entry result in the parent's list.
     */
    private void subtractReserved(DynamicObject requestBill, BillReserveResult parentResult) {
        DynamicObjectCollection entryList = requestBill.getDynamicObjectCollection("bill_entry");
        entryList.forEach(entry -> {
            long entryId = entry.getLong("entry_id");
            EntryReserveResult entryReserveResult = getEntryResult(parentResult, entryId);
            BigDecimal baseQty = entry.getBigDecimal("base_qty");
            entry.set("base_qty", baseQty.subtract(entryReserveResult.getReservedBaseQty()));
            BigDecimal qty = entry.getBigDecimal("qty");
            entry.set("qty", qty.subtract(entryReserveResult.getReservedQty()));
        });
    }

    /**
     * Scans the parent's entry results in order and returns the first whose id, cast to long,
     * equals entryId. It returns null when none match.
     */
    private EntryReserveResult getEntryResult(BillReserveResult parentResult, long entryId) {
        for (int i = 0; i < parentResult.getEntryResultList().size(); i++) {
            long id = (long) parentResult.getEntryResultList().get(i).getEntryId();
            if (id == entryId) {
                return parentResult.getEntryResultList().get(i);
            }
        }
        return null;
    }
}
