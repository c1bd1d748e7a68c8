/* Stand-in for the Kingdee Cosmic platform: DynamicObjectCollection. */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Rows of an entry (or query result): a list of DynamicObjects of one item type. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private DynamicObjectType type;
    private transient Object parent;
    /** Stand-in: the ids of the rows read from the database (null when the rows were not loaded). */
    private transient java.util.Set<Object> loadedIds;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<? extends DynamicObject> rows) {
        this(type, parent);
        if (rows != null) {
            addAll(rows);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        if (type == null && !isEmpty()) {
            return get(0).getDynamicObjectType();
        }
        return type;
    }

    public void setDynamicObjectType(DynamicObjectType type) {
        this.type = type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** Adds a new row of the item type (its seq is its 1-based position) and returns it. */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(getDynamicObjectType());
        add(row);
        if (row.containsProperty("seq")) {
            row.set("seq", size());
        }
        return row;
    }

    private void adopt(DynamicObject row) {
        if (row != null && row.getParent() == null && parent != null) {
            row.setParent(parent);
        }
    }

    @Override
    public boolean add(DynamicObject row) {
        adopt(row);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        adopt(row);
        super.add(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject r : rows) {
            adopt(r);
        }
        return super.addAll(rows);
    }

    /** Stand-in helper: the ids of the rows read from the database, or null. */
    public java.util.Set<Object> getLoadedIds() {
        return loadedIds;
    }

    public void setLoadedIds(java.util.Set<Object> loadedIds) {
        this.loadedIds = loadedIds;
    }

    public int getRowCount() {
        return size();
    }

    public List<DynamicObject> getDeleteRows() {
        return new ArrayList<>();
    }
}
