/*
 * Serializable holder for the quantities released against one reserve record id: base quantity,
 * quantity and second quantity.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 释放数据：按预留记录汇总的释放数量（基本数量、数量、辅助数量）
 */
public class ReleaseData implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long reserveId;

    private BigDecimal baseQty = BigDecimal.ZERO;

    private BigDecimal qty = BigDecimal.ZERO;

    private BigDecimal qty2nd = BigDecimal.ZERO;

    public Long getReserveId() {
        return reserveId;
    }

    public void setReserveId(Long reserveId) {
        this.reserveId = reserveId;
    }

    public BigDecimal getBaseQty() {
        return baseQty;
    }

    public void setBaseQty(BigDecimal baseQty) {
        // Each quantity setter turns null into zero and the fields start at zero, so the quantity
        // getters never return null; reserveId has no such default.
        this.baseQty = baseQty == null ? BigDecimal.ZERO : baseQty;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty == null ? BigDecimal.ZERO : qty;
    }

    public BigDecimal getQty2nd() {
        return qty2nd;
    }

    public void setQty2nd(BigDecimal qty2nd) {
        this.qty2nd = qty2nd == null ? BigDecimal.ZERO : qty2nd;
    }
}
