/*
 * Holds one balance-attribute replacement row: the balance form id and keycol it belongs to, the
 * record id, a bill and entry id pair with quantities in three units, and a free-form parameter
 * map. Lock quantities can only grow through the add methods, starting from zero.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>BalanceReplaceData</p>
 * <p>平衡属性替换数据</p>
 */
public class BalanceReplaceData {
    private String balFormId;

    private String keycol;

    private Long id;

    private long billId;

    private long entryId;

    private BigDecimal baseQty;

    private BigDecimal qty;

    private BigDecimal qty2nd;

    /**
     * The three lock totals start at zero rather than null, so the add methods can be called
     * straight away. There are no setters, so a total can only be lowered by adding a negative
     * amount.
     */
    private BigDecimal lockBaseQty = BigDecimal.ZERO;

    private BigDecimal lockQty = BigDecimal.ZERO;

    private BigDecimal lockQty2nd = BigDecimal.ZERO;

    /**
     * Created empty and exposed only through getParams, so callers fill it in place.
     */
    private Map<String, Object> params = new HashMap<>(16);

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

    public String getBalFormId() {
        return balFormId;
    }

    public void setBalFormId(String balFormId) {
        this.balFormId = balFormId;
    }

    public String getKeycol() {
        return keycol;
    }

    public void setKeycol(String keycol) {
        this.keycol = keycol;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public BigDecimal getLockBaseQty() {
        return lockBaseQty;
    }

    /**
     * Replaces the total with a new BigDecimal sum; passing null throws a NullPointerException.
     */
    public void addLockBaseQty(BigDecimal lockBaseQty) {
        this.lockBaseQty = this.lockBaseQty.add(lockBaseQty);
    }

    public BigDecimal getLockQty() {
        return lockQty;
    }

    public void addLockQty(BigDecimal lockQty) {
        this.lockQty = this.lockQty.add(lockQty);
    }

    public BigDecimal getLockQty2nd() {
        return lockQty2nd;
    }

    public void addLockQty2nd(BigDecimal lockQty2nd) {
        this.lockQty2nd = this.lockQty2nd.add(lockQty2nd);
    }
}
