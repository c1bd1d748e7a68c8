/*
 * Holds one split portion of a reserve/release quantity: the bill and entry ids, quantities in
 * three units, and a parameter map for extra fields.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>RecordSpiltModel</p>
 * <p>预留释放分拆模型</p>
 */
public class RecordSpiltModel {
    private long billId;

    private long entryId;

    private BigDecimal baseQty;

    private BigDecimal qty;

    private BigDecimal qty2nd;

    private Map<String, Object> params;

    /**
     * The map is created here and has no setter, so callers add entries through getParams; this
     * differs from RecordBillEntryModel, whose map starts null.
     */
    public RecordSpiltModel() {
        this.params = new HashMap<>(16);
    }

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public BigDecimal getBaseQty() {
        return baseQty;
    }

    public void setBaseQty(BigDecimal baseQty) {
        this.baseQty = baseQty;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getQty2nd() {
        return qty2nd;
    }

    public void setQty2nd(BigDecimal qty2nd) {
        this.qty2nd = qty2nd;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
