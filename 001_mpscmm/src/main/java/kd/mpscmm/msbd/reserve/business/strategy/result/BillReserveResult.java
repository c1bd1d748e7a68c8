/*
 * Holds the outcome of a reservation run for one bill: the bill id, an overall result type, a
 * handler code, a supplementary text and one EntryReserveResult per entry. BillReserveResultHelper
 * fills the entry list and derives the overall type from it. The list is handed out by reference,
 * so callers add to it in place.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * 预留结果
 */
public class BillReserveResult implements Serializable {
    private static final long serialVersionUID = -5759263890212679341L;
    private Object billId;
    private ReserveResultType reserveResultType;
    private String billResultHandler;
    private String supDiff;

    public List<EntryReserveResult> getEntryResultList() {
        return this.entryResultList;
    }

    public void setEntryResultList(final List<EntryReserveResult> entryResultList) {
        this.entryResultList = entryResultList;
    }

    private List<EntryReserveResult> entryResultList;
    private String errorMsg;

    /**
     * A new result starts as Failed with an empty entry list and an empty error message, so a bill
     * counts as not reserved until a helper raises its type.
     */
    public BillReserveResult() {
        this.reserveResultType = ReserveResultType.Failed;
        this.entryResultList = new LinkedList<>();
        this.errorMsg = "";
    }

    /**
     * Copies only the type, bill id and handler code from source. The entry list and error message
     * start empty, so no entries are shared between the two results, and supDiff stays null.
     */
    public BillReserveResult(final BillReserveResult source) {
        this.reserveResultType = source.getReserveResultType();
        this.billId = source.getBillId();
        this.billResultHandler = source.getBillResultHandler();
        this.entryResultList = new LinkedList<>();
        this.errorMsg = "";
    }

    public Object getBillId() {
        return this.billId;
    }

    public void setBillId(final Object billId) {
        this.billId = billId;
    }

    public ReserveResultType getReserveResultType() {
        return this.reserveResultType;
    }

    public void setReserveResultType(final ReserveResultType reserveResultType) {
        this.reserveResultType = reserveResultType;
    }

    public String getErrorMsg() {
        return this.errorMsg;
    }

    public void setErrorMsg(final String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getBillResultHandler() {
        return this.billResultHandler;
    }

    public void setBillResultHandler(final String billResultHandler) {
        this.billResultHandler = billResultHandler;
    }

    public String getSupDiff() {
        return this.supDiff;
    }

    public void setSupDiff(final String supDiff) {
        this.supDiff = supDiff;
    }
}
