/*
 * Records how much of one bill entry has been reserved so far in three units (ordinary, base and
 * auxiliary), the inventory records the quantity came from, and a result grade.
 * EntryReserveResultHelper adds to the totals and the list as stock is taken.
 * BillReserveResultHelper grades the entry by comparing the base total with what was requested.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.List;

/**
 * 分录预留结果
 */
public class EntryReserveResult implements Serializable {
    private static final long serialVersionUID = 7369928257758902191L;
    private Object entryId;
    private int seq;
    private Object reserveObjTypeId;
    private Object reserveObj;
    private BigDecimal reservedQty;
    /**
     * This base-unit total is the one compared with the entry's base_qty to decide between
     * PartSuccess and FullSuccess.
     */
    private BigDecimal reservedBaseQty;
    private BigDecimal reservedQty2nd;

    private ReserveResultType reserveResultType;
    private Object errorMsg;
    /**
     * Holds one StdInvResult per inventory record drawn on; mergeEntryResult appends another
     * result's list onto this one.
     */
    private List<StdInvResult> stdInvResultList = new LinkedList<>();

    /**
     * Totals start at zero and the grade at Failed, so helpers can add to them at once, and an
     * entry nothing was taken for stays Failed.
     */
    public EntryReserveResult() {
        this.reserveResultType = ReserveResultType.Failed;
        this.reservedQty = BigDecimal.ZERO;
        this.reservedBaseQty = BigDecimal.ZERO;
        this.reservedQty2nd = BigDecimal.ZERO;
    }

    public Object getReserveObjTypeId() {
        return this.reserveObjTypeId;
    }

    public void setReserveObjTypeId(final Object reserveObjTypeId) {
        this.reserveObjTypeId = reserveObjTypeId;
    }

    public Object getReserveObj() {
        return this.reserveObj;
    }

    public void setReserveObj(final Object reserveObj) {
        this.reserveObj = reserveObj;
    }

    public Object getEntryId() {
        return this.entryId;
    }

    public void setEntryId(final Object entryId) {
        this.entryId = entryId;
    }


    public int getSeq() {
        return this.seq;
    }

    public void setSeq(final int seq) {
        this.seq = seq;
    }

    public ReserveResultType getReserveResultType() {
        return this.reserveResultType;
    }

    public void setReserveResultType(final ReserveResultType reserveResultType) {
        this.reserveResultType = reserveResultType;
    }

    public Object getErrorMsg() {
        return this.errorMsg;
    }

    public void setErrorMsg(final Object errorMsg) {
        this.errorMsg = errorMsg;
    }

    public List<StdInvResult> getStdInvResultList() {
        return this.stdInvResultList;
    }

    public void setStdInvResultList(final List<StdInvResult> stdInvResultList) {
        this.stdInvResultList = stdInvResultList;
    }

    public BigDecimal getReservedQty() {
        return this.reservedQty;
    }

    public void setReservedQty(final BigDecimal reservedQty) {
        this.reservedQty = reservedQty;
    }

    public BigDecimal getReservedBaseQty() {
        return this.reservedBaseQty;
    }

    public void setReservedBaseQty(final BigDecimal reservedBaseQty) {
        this.reservedBaseQty = reservedBaseQty;
    }

    public BigDecimal getReservedQty2nd() {
        return this.reservedQty2nd;
    }

    public void setReservedQty2nd(final BigDecimal reservedQty2nd) {
        this.reservedQty2nd = reservedQty2nd;
    }
}
