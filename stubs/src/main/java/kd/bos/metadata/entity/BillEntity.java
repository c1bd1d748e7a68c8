/* Stand-in for the Kingdee Cosmic platform: BillEntity. */
package kd.bos.metadata.entity;

public class BillEntity extends Entity<Object, Object> {
    private String billTypePara;

    public String getBillTypePara() {
        return billTypePara;
    }

    public void setBillTypePara(String billTypePara) {
        this.billTypePara = billTypePara;
    }
}
