/*
 * Creates a decision-tree node for one warehouse and immediately runs a reservation for it. A root
 * node takes its warehouse list from args, while each child copies its parent's list minus the
 * first entry, so going down the tree visits warehouses in list order. The node then picks its
 * request bill and ReserveContext and reserves the bill filtered to the current warehouse through
 * ReserveHelper. The BillReserveResult is stored under reserve_result, where the sub-node
 * factories and FindMaxSolution read it.
 */
package kd.mpscmm.msbd.reserve.business.decision.warehouse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import kd.mpscmm.msbd.reserve.business.decision.Node;
import kd.mpscmm.msbd.reserve.business.decision.NodeFactory;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;

/**
 * 创建仓库节点并按当前仓库预留
 *
 */
public class WarehouseNodeFactory implements NodeFactory {

    /**
     * Returns null without creating a node when args is null or empty. setWarehouse runs first
     * because the reservation filter reads cur_warehouse.
     */
    @Override
    public Node newNode(Node parent, Map<Object, Object> args) {
        if (args == null || args.size() <= 0) {
            return null;
        }

        Node node = new Node();
        node.setParent(parent);
        setWarehouse(node, args);
        callReserveService(node, args);

        return node;
    }

    private void setWarehouse(Node curNode, Map<Object, Object> args) {
        if (curNode.getParent() == null) {
            List<Object> warehouseList = (List<Object>) args.get("warehouse_list");
            if (warehouseList == null) {
                warehouseList = new ArrayList<>();
            }
            // The list from args is stored as given, so with no list in args the root's
            // warehouse_list is null and no cur_warehouse is set.
            curNode.getValueMap().put("warehouse_list", args.get("warehouse_list"));
            if (!warehouseList.isEmpty()) {
                curNode.getValueMap().put("cur_warehouse", warehouseList.get(0));
            }
        } else {
            List<Object> parentList = (List<Object>) curNode.getParent().getValueMap().get("warehouse_list");
            // A fresh copy is made so removing its head leaves the parent's list intact. A parent
            // list [A,B,C] gives the child [B,C] with cur_warehouse B.
            List<Object> warehouseList = new ArrayList<>(parentList.size());
            warehouseList.addAll(parentList);
            if (!warehouseList.isEmpty()) {
                warehouseList.remove(0);
            }
            curNode.getValueMap().put("warehouse_list", warehouseList);
            if (!warehouseList.isEmpty()) {
                curNode.getValueMap().put("cur_warehouse", warehouseList.get(0));
            }
        }
        // compare_property is taken from args for every node, not inherited from the parent.
        curNode.getValueMap().put("compare_property", args.get("compare_property"));
    }

    private void callReserveService(Node curNode, Map<Object, Object> args) {
        // Requires at least two entries in args, one more than newNode checks.
        if (args == null || args.size() <= 1) {
            throw new KDBizException(ResManager.loadKDString("请传入需求单据。", "WarehouseNodeFactory_0",
                    "mpscmm-mscommon-reserve"));
        }

        Object warehouseId = curNode.getValueMap().get("cur_warehouse");

        String compareProperty = (String) curNode.getValueMap().get("compare_property");

        DynamicObject reserveRequestBill = null;
        // Values already in the node win. Otherwise the bill comes from args, where a sub-node
        // factory may have placed a reduced copy under cur_request_bill.
        if (curNode.getValueMap().get("cur_request_bill") == null) {
            curNode.getValueMap().put("cur_request_bill", args.get("cur_request_bill"));
        }
        if (curNode.getValueMap().get("request_bill") == null) {
            curNode.getValueMap().put("request_bill", args.get("request_bill"));
        }
        // When args had no cur_request_bill, the full request_bill is used and also stored as
        // cur_request_bill, so child factories can read it from this node.
        if (curNode.getValueMap().get("cur_request_bill") != null) {
            reserveRequestBill = (DynamicObject) curNode.getValueMap().get("cur_request_bill");
        } else {
            reserveRequestBill = (DynamicObject) curNode.getValueMap().get("request_bill");
            curNode.getValueMap().put("cur_request_bill", reserveRequestBill);
        }
        // Without a compare_property the filter is on the warehouse field. The warehouse id goes
        // through its string form to a Long, so "1001" becomes 1001L.
        if (compareProperty == null) {
            compareProperty = "warehouse";
        }
        QFilter filter = new QFilter(compareProperty, "=", Long.valueOf(warehouseId.toString()));
        // Children reuse the parent's context, so one ReserveContext is shared down a branch. args
        // is consulted only when the parent has none.
        ReserveContext parentContext = curNode.getParent() != null
                ? (ReserveContext) curNode.getParent().getValueMap().get("context")
                : null;
        if (parentContext == null) {
            parentContext = (ReserveContext) args.get("context");
        }
        curNode.getValueMap().put("context", parentContext);
        BillReserveResult result = ReserveHelper.reserveBill(reserveRequestBill, filter, parentContext);
        curNode.getValueMap().put("reserve_result", result);
    }
}
