/*
 * Records the part of an entry's reservation taken from one inventory record: that record's row
 * data, its ids and the quantities drawn from it in ordinary, base and auxiliary units.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

public class StdInvResult implements Serializable {
    private static final long serialVersionUID = -8919329006566619747L;

    /**
     * Holds the inventory row as a column-name map; getStdInvResult sets it when it creates a new
     * record.
     */
    private Map<String, Object> invInfo;
    private boolean isPredict = false;

    private Object invID;
    private Object invEntryID;

    private Object aggId;

    public Object getAggId() {
        return aggId;
    }

    public void setAggId(final Object aggId) {
        this.aggId = aggId;
    }

    /**
     * 预留数量
     */
    private BigDecimal qty = BigDecimal.ZERO;

    /**
     * The quantities start at zero so that addToEntryResult can add to them without a null check.
     * This one is in the base unit and is summed into the entry's reserved base total.
     */
    private BigDecimal baseQty = BigDecimal.ZERO;

    /**
     * 预留辅助单位数量
     */
    private BigDecimal qty2nd = BigDecimal.ZERO;

    public Map<String, Object> getInvInfo() {
        return invInfo;
    }

    public void setInvInfo(final Map<String, Object> invInfo) {
        this.invInfo = invInfo;
    }

    public Object getInvID() {
        return this.invID;
    }

    public void setInvID(final Object invID) {
        this.invID = invID;
    }

    public Object getInvEntryID() {
        return this.invEntryID;
    }

    public void setInvEntryID(final Object invEntryID) {
        this.invEntryID = invEntryID;
    }

    public BigDecimal getQty() {
        return this.qty;
    }

    public void setQty(final BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getBaseQty() {
        return this.baseQty;
    }

    public void setBaseQty(final BigDecimal baseQty) {
        this.baseQty = baseQty;
    }

    public BigDecimal getQty2nd() {
        return this.qty2nd;
    }

    public void setQty2nd(final BigDecimal qty2nd) {
        this.qty2nd = qty2nd;
    }

    public boolean isPredict() {
        return this.isPredict;
    }

    public void setPredict(final boolean isPredict) {
        this.isPredict = isPredict;
    }
}
