/* Stand-in for the Kingdee Cosmic platform: BillEntityType. */
package kd.bos.entity;

/** The main entity of a bill (bill number and status fields). */
public class BillEntityType extends MainEntityType {

    private String billNo = "billno";
    private String billStatus = "billstatus";
    private String billTypePara;

    public BillEntityType() {
    }

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /** The form key of the bill type parameters (metadata "billTypePara"). */
    public String getBillTypePara() {
        return billTypePara;
    }

    public void setBillTypePara(String billTypePara) {
        this.billTypePara = billTypePara;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }
}
