/* Stand-in for the Kingdee Cosmic platform: BillShowParameter. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
        if (pkId != null) {
            setStatus(OperationStatus.EDIT);
            billStatus = BillOperationStatus.EDIT;
        }
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    @Override
    public String toString() {
        return super.toString().replaceFirst("\\}$", ", pk=" + pkId + "}");
    }
}
