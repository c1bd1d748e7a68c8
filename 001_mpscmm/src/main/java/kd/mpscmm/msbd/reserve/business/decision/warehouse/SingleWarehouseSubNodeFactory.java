/*
 * Creates one child node that reserves against the next warehouse whenever the parent's
 * reservation was not a full success. It leaves args untouched, so the NodeFactory uses whatever
 * cur_request_bill is already in args, with no deduction of reserved quantities.
 */
package kd.mpscmm.msbd.reserve.business.decision.warehouse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.mpscmm.msbd.reserve.business.decision.Node;
import kd.mpscmm.msbd.reserve.business.decision.NodeFactory;
import kd.mpscmm.msbd.reserve.business.decision.SubNodeFactory;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.ReserveResultType;

/**
 * 为下一个仓库创建子节点
 *
 */
public class SingleWarehouseSubNodeFactory implements SubNodeFactory {

    @Override
    public List<Node> createSubNodes(Node parent, NodeFactory nodeFactory, Map<Object, Object> args) {
        List<Node> subNodes = new ArrayList<>(2);
        if (parent == null || args == null || args.size() <= 0) {
            return subNodes;
        }

        // 取出当前节点的仓库列表
        List<Object> warehouseList = (List<Object>) parent.getValueMap().get("warehouse_list");
        // At least two warehouses are needed, because the child's list drops the first: [A] ends
        // the branch, while [A,B] gives a child for B.
        if (warehouseList == null || warehouseList.size() <= 1) {
            return subNodes;
        }

        BillReserveResult parentResult = (BillReserveResult) parent.getValueMap().get("reserve_result");
        // Any result other than full success, partial or failed, leads to a child.
        if (parentResult.getReserveResultType() == ReserveResultType.FullSuccess) {
            return subNodes;
        }

        Node node = nodeFactory.newNode(parent, args);
        subNodes.add(node);
        return subNodes;
    }
}
