/* Stand-in for the Kingdee Cosmic platform: RowDataModel. */
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

/** The rows of one entity (the bill or an entry by name) that an expression reads; the active row is its data. */
public class RowDataModel {

    private final String entryKey;
    private final MainEntityType entityType;
    private DynamicObject activeRow;

    public RowDataModel(String entryKey, MainEntityType entityType) {
        this.entryKey = entryKey;
        this.entityType = entityType;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public DynamicObject getActiveRow() {
        return activeRow;
    }

    public void setActiveRow(DynamicObject activeRow) {
        this.activeRow = activeRow;
    }

    /**
     * A variable's value on the active row: "field", "a.b" (through reference objects), "entry.field" (the entry
     * prefix dropped), or a field of a parent row; null when none has it.
     */
    public Object getValue(String var) {
        DynamicObject row = activeRow;
        String name = var;
        if (entryKey != null && name.startsWith(entryKey + ".")) {
            name = name.substring(entryKey.length() + 1);
        }
        while (row != null) {
            String head = name.indexOf('.') > 0 ? name.substring(0, name.indexOf('.')) : name;
            String base = head.endsWith("_id") ? head.substring(0, head.length() - 3) : head;
            if (row.containsProperty(head) || row.containsProperty(base)) {
                return row.get(name);
            }
            Object p = row.getParent();
            row = p instanceof DynamicObject ? (DynamicObject) p : null;
        }
        return null;
    }
}
