/*
 * Applies the inherited tax calculations to one bill data package. Every field read and write goes
 * to the bill header or to a row of its billentry collection, so the calculations change the bill
 * in place. Each reCal method loops over all entry rows and picks a calculation per row; the
 * amount-driven ones send rows whose ispresent flag is true to calByQty instead. The constructor
 * sets precision before any recalculation.
 */
package kd.mpscmm.msbd.mservice.invbillscene.algorithm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class TaxAlgorithmForBotp extends AbstractTaxAlgorithm {

    protected  static Log log = LogFactory.getLog(TaxAlgorithmForBotp.class);

    /**
     * The bill passed to the constructor; every accessor here dereferences it without a null
     * check.
     */
    private DynamicObject bill = null;

    public TaxAlgorithmForBotp(DynamicObject bill) {
        this.bill = bill;
        // Runs after bill is assigned, so any accessor calls it makes already see the bill.
        this.initPrecision();
    }

    public void reCalFields() {
        int entrySize = this.getEntrySize();

        for(int i = 0; i < entrySize; ++i) {
            this.calByQty(i);
        }

    }

    public void reCalByAmount() {
        int entrySize = this.getEntrySize();

        for(int i = 0; i < entrySize; ++i) {
            // The collection is fetched again for each row here, whereas reCalByAmountAndTax
            // fetches it once before its loop; both index the same rows.
            DynamicObjectCollection entrys = this.bill.getDynamicObjectCollection("billentry");
            DynamicObject entry = (DynamicObject)entrys.get(i);
            boolean isPpresent = entry.getBoolean("ispresent");
            // Rows flagged ispresent are recomputed from quantity: with flags [false, true], row 0
            // uses calByAmount and row 1 uses calByQty.
            if (isPpresent == false) {
                this.calByAmount(i);
            } else {
                this.calByQty(i);
            }
        }

    }

    public void reCalByAmountAndTax() {
        int entrySize = this.getEntrySize();
        DynamicObjectCollection entrys = this.bill.getDynamicObjectCollection("billentry");

        for(int i = 0; i < entrySize; ++i) {
            DynamicObject entry = (DynamicObject)entrys.get(i);
            boolean isPpresent = entry.getBoolean("ispresent");
            if (isPpresent == false) {
                this.calByAmountAndTax(i);
            } else {
                this.calByQty(i);
            }
        }

    }

    public void reCalAmountFields() {
        int entrySize = this.getEntrySize();

        for(int i = 0; i < entrySize; ++i) {
            this.calEntryAmountFiledsValue(i);
        }

    }

    @Override
    public void setValue(String key, Object value) {
        this.bill.set(key, value);
    }

    @Override
    public void setValue(String key, Object value, int index) {
        // index must lie between 0 and getEntrySize()-1, or the collection lookup throws.
        DynamicObjectCollection entrys = this.bill.getDynamicObjectCollection("billentry");
        DynamicObject entry = (DynamicObject)entrys.get(index);
        entry.set(key, value);
    }

    @Override
    public Object getValue(String key) {
        return this.bill.get(key);
    }

    @Override
    public Object getValue(String key, int index) {
        DynamicObjectCollection entrys = this.bill.getDynamicObjectCollection("billentry");
        DynamicObject entry = (DynamicObject)entrys.get(index);
        return entry.get(key);
    }

    @Override
    protected int getEntrySize() {
        DynamicObjectCollection entrys = this.bill.getDynamicObjectCollection("billentry");
        return entrys.size();
    }

    @Override
    protected String getEntityName() {
        // The name comes from the bill's data entity type, so it follows whatever bill was passed
        // in.
        return this.bill.getDataEntityType().getName();
    }
}
