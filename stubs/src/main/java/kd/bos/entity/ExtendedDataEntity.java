/* Stand-in for the Kingdee Cosmic platform: ExtendedDataEntity. */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** A data entity (bill or entry row) with its position: which bill, which row. */
public class ExtendedDataEntity {

    private final DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final int rowIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    /** The bill (root object) of this data entity. */
    public DynamicObject getBill() {
        DynamicObject o = dataEntity;
        while (o.getParent() instanceof DynamicObject) {
            o = (DynamicObject) o.getParent();
        }
        return o;
    }

    public Object getBillPkId() {
        return getBill().getPkValue();
    }

    public String getBillNo() {
        DynamicObject bill = getBill();
        if (bill.getDataEntityType() instanceof BillEntityType) {
            String f = ((BillEntityType) bill.getDataEntityType()).getBillNo();
            if (bill.containsProperty(f)) {
                return bill.getString(f);
            }
        }
        return bill.containsProperty("billno") ? bill.getString("billno") : null;
    }

    /** A value of this row's property, else of its parents'. */
    public Object getValue(String name) {
        DynamicObject o = dataEntity;
        while (o != null) {
            if (o.containsProperty(name)) {
                return o.get(name);
            }
            o = o.getParent() instanceof DynamicObject ? (DynamicObject) o.getParent() : null;
        }
        return dataEntity.get(name);
    }

    public void setValue(String name, Object value) {
        dataEntity.set(name, value);
    }
}
