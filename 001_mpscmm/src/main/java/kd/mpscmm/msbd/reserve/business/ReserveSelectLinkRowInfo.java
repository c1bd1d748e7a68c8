/*
 * Holds one selected demand object together with the list of supply objects selected for it,
 * through plain getter and setter pairs with no checks.
 */
package kd.mpscmm.msbd.reserve.business;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ReserveSelectLinkRowInfo {
    private DynamicObject demand; //选中的需求

    private List<DynamicObject> supplyCol; //选中的供给

    public DynamicObject getDemand() {
        return demand;
    }

    public void setDemand(DynamicObject demand) {
        this.demand = demand;
    }

    public List<DynamicObject> getSupplyCol() {
        return supplyCol;
    }

    public void setSupplyCol(List<DynamicObject> supplyCol) {
        this.supplyCol = supplyCol;
    }
}
