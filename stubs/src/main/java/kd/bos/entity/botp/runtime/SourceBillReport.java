/* Stand-in for the Kingdee Cosmic platform: SourceBillReport (how one source bill fared in a convert). */
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private final Object billId;
    private final String billNo;
    private final String rowInfo;
    private final String failMessage;

    public SourceBillReport(Object billId, String billNo, String rowInfo, String failMessage) {
        this.billId = billId;
        this.billNo = billNo;
        this.rowInfo = rowInfo;
        this.failMessage = failMessage;
    }

    public Object getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getRowInfo() {
        return rowInfo;
    }

    public String getFailMessage() {
        return failMessage;
    }

    @Override
    public String toString() {
        return (billNo == null ? String.valueOf(billId) : billNo) + ": " + (rowInfo == null ? "" : rowInfo + " ")
                + failMessage;
    }
}
