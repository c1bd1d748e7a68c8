/*
 * Recalculates one billentry row after a field change and reports which plain field values differ
 * from the caller's row. entryCalculate works on a clone of the parent bill, or on a new bill of
 * the given entity built around a cloned row. It runs TaxAlgorithmForBotp on that row index, then
 * compares every property of the recalculated row with the original through sameValue.
 */
package kd.mpscmm.msbd.algorithm.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.mservice.invbillscene.algorithm.TaxAlgorithmForBotp;

/**
 * 单据分录金额计算：分录某字段变化后，按价税算法重算该行的单价、含税单价、折扣、金额、税额、本位币等字段
 */
public class AlgorithmHelper {

    /**
     * Entry collection key used both to locate the row in its parent and to build the stand-alone
     * bill.
     */
    private static final String ENTRY = "billentry";

    private AlgorithmHelper() {
    }

    /**
     * 分录字段变化后重算该行，返回计算后值发生变化的字段（字段标识 -> 新值），不修改传入的分录
     *
     * @param entityNumber 单据标识（分录无所属单据时按此构建单据）
     * @param entry 单据体行（billentry）
     * @param changeProp 变化的字段，如 qty、price、taxrate、priceandtax、amount
     */
    public static Map<String, Object> entryCalculate(String entityNumber, DynamicObject entry, String changeProp) {
        // Every path returns this map, so callers get an empty map rather than null for null input
        // or an unlocated row.
        Map<String, Object> changed = new HashMap<>(16);
        if (entry == null || changeProp == null) {
            return changed;
        }
        DynamicObject bill;
        int index;
        if (entry.getParent() instanceof DynamicObject) {
            DynamicObject parent = (DynamicObject) entry.getParent();
            // indexOf gives -1 when the parent's billentry collection does not hold this row, for
            // example a row of another entry collection; that case returns the empty map below.
            index = parent.getDynamicObjectCollection(ENTRY).indexOf(entry);
            // The algorithm takes a bill and a row index, so the whole parent bill is cloned and
            // the row is found again at the same index in the copy.
            bill = (DynamicObject) OrmUtils.clone(parent, true, false);
        } else {
            // Without a parent, a new bill of entityNumber is built holding only a clone of the
            // row, so index 0 always points at that row.
            bill = BusinessDataServiceHelper.newDynamicObject(entityNumber);
            bill.getDynamicObjectCollection(ENTRY).add((DynamicObject) OrmUtils.clone(entry, true, false));
            index = 0;
        }
        if (index < 0) {
            return changed;
        }
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(ENTRY);
        DynamicObject calEntry = entries.get(index);
        new TaxAlgorithmForBotp(bill).calByEntryChange(changeProp, index);
        // Each property of the row type is compared, and the map is keyed by property name with
        // the recalculated value.
        for (IDataEntityProperty property : calEntry.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object newValue = calEntry.get(name);
            if (!sameValue(entry.get(name), newValue)) {
                changed.put(name, newValue);
            }
        }
        return changed;
    }

    /**
     * BigDecimal values compare with compareTo, so 2.0 and 2.00 count as equal although equals
     * would not. A data object on either side, or an original that is a collection, counts as
     * unchanged, which keeps base data fields out of the result. A null original matches only
     * null.
     */
    private static boolean sameValue(Object oldValue, Object newValue) {
        if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
            return ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0;
        }
        if (oldValue instanceof DynamicObject || newValue instanceof DynamicObject
                || oldValue instanceof DynamicObjectCollection) {
            return true;
        }
        return oldValue == null ? newValue == null : oldValue.equals(newValue);
    }
}
