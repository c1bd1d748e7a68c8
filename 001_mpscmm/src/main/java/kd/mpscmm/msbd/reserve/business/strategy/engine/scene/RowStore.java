/*
 * Collects, for one request entry, the stock rows found for a warehouse-owner pair together with
 * running totals. This lets calculateMaxPair read each dataset only once and lets fillEntryResult
 * walk the same rows later.
 */
package kd.mpscmm.msbd.reserve.business.strategy.engine.scene;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 行记录存储, 分录
 */
class RowStore {

    /**
     * 当前分录用于成套的总基本单位库存数量
     */
    private BigDecimal totalBaseQty = BigDecimal.ZERO;

    /**
     * 当前分录用于成套的库存总数量
     */
    private BigDecimal totalQty = BigDecimal.ZERO;

    /**
     * 当前分录第二单位的可用库存
     */
    private BigDecimal totalQty2end = BigDecimal.ZERO;

    /**
     * 当前分录的多条可用库存数据
     */
    private List<Map<String, Object>> rowList = new ArrayList<>(8);

    /**
     * 添加可用库存行
     */
    public void addRow(Map<String, Object> row, BigDecimal usableQty) {
        // The base total adds the usable quantity passed in, which can be lower than the row's own
        // avbbaseqty; totalQty is set equal to the base total instead of being summed separately.
        totalBaseQty = totalBaseQty.add(usableQty);
        totalQty = totalBaseQty;

        Object avbQty2nd = row.get("avbqty2nd");
        // The second-unit total adds avbqty2nd only when it is a BigDecimal, and it uses the raw
        // row value without subtracting reservations.
        if (avbQty2nd instanceof BigDecimal) {
            totalQty2end = totalQty2end.add((BigDecimal) avbQty2nd);
        }

        rowList.add(row);
    }

    public BigDecimal getTotalBaseQty() {
        return totalBaseQty;
    }

    public void setTotalBaseQty(BigDecimal totalBaseQty) {
        this.totalBaseQty = totalBaseQty;
    }

    public BigDecimal getTotalQty() {
        return totalQty;
    }

    public void setTotalQty(BigDecimal totalQty) {
        this.totalQty = totalQty;
    }

    public BigDecimal getTotalQty2end() {
        return totalQty2end;
    }

    public void setTotalQty2end(BigDecimal totalQty2end) {
        this.totalQty2end = totalQty2end;
    }

    public List<Map<String, Object>> getRowList() {
        return rowList;
    }

    public void setRowList(List<Map<String, Object>> rowList) {
        this.rowList = rowList;
    }
}
