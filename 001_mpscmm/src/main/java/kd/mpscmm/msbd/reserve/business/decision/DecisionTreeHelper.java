/*
 * Chooses the decision-tree factory for a reservation scheme from its result_handler setting,
 * pairing a warehouse node factory for the root level with a factory for all lower levels.
 */
package kd.mpscmm.msbd.reserve.business.decision;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.reserve.business.decision.warehouse.ReserveAllSubNodeFactory;
import kd.mpscmm.msbd.reserve.business.decision.warehouse.WarehouseNodeFactory;

public class DecisionTreeHelper {
    /**
     * Only handlers "1", "2", "4" and "6" get a factory; any other value, including null, returns
     * null and the caller must handle that.
     */
    public static TreeFactory getTreeFactoryWithScheme(DynamicObject scheme) {
        String handler = scheme.getString("result_handler");
        if (!"1".equals(handler)
                && !"2".equals(handler)
                && !"4".equals(handler)
                && !"6".equals(handler)) {
            return null;
        }
        WarehouseNodeFactory nodeFactory = new WarehouseNodeFactory(); // 仓库决策树节点工厂，例如第一层
        ReserveAllSubNodeFactory subNodeFactory = new ReserveAllSubNodeFactory(); // 子节点工厂，例如第二层到最后
        return new DefaultTreeFactory(nodeFactory, subNodeFactory);
    }
}
