/* Stand-in for the Kingdee Cosmic platform: AbstractFormDataModel. */
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

/**
 * The form's data model: one DynamicObject of the form's entity. Values are found by field key (header, entry or
 * sub-entry field); setValue fires beforePropertyChanged/propertyChanged to the listeners unless inside
 * beginInit/endInit; entry rows fire afterAddRow, beforeDeleteRow and afterDeleteRow.
 */
public class AbstractFormDataModel implements IDataModel {
    private final MainEntityType type;
    private DynamicObject dataEntity;
    private boolean dataChanged;
    private int initLevel;
    private final List<IDataModelChangeListener> listeners = new ArrayList<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    /** field key -> names of the collections leading to it (empty for a header field). */
    private final Map<String, List<String>> paths = new HashMap<>();
    private final Map<String, IDataEntityProperty> props = new HashMap<>();

    public AbstractFormDataModel(MainEntityType type, DynamicObject dataEntity) {
        this.type = type;
        this.dataEntity = dataEntity;
        DynamicObjectType t = type != null ? type : dataEntity == null ? null : dataEntity.getDataEntityType();
        if (t != null) {
            index(t, new ArrayList<>());
        }
    }

    private void index(DynamicObjectType t, List<String> path) {
        for (IDataEntityProperty p : t.getProperties()) {
            paths.putIfAbsent(p.getName(), path);
            props.putIfAbsent(p.getName(), p);
            if (p instanceof DynamicCollectionProperty) {
                List<String> sub = new ArrayList<>(path);
                sub.add(p.getName());
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                if (item != null) {
                    index(item, sub);
                }
            }
        }
    }

    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.add(listener);
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * The includeEntry argument is ignored here, so the same object comes back either way. In the
     * platform, entry rows are only guaranteed in the result when it is true.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return props.get(stripPrefix(key));
    }

    private String stripPrefix(String key) {
        if (key != null && key.indexOf('.') > 0 && !props.containsKey(key)) {
            return key.substring(key.lastIndexOf('.') + 1);
        }
        return key;
    }

    /** The collections leading to the field; "entry.field" names the entry explicitly. */
    private List<String> path(String key) {
        List<String> p = paths.get(key);
        if (p == null && key != null && key.indexOf('.') > 0) {
            String entry = key.substring(0, key.lastIndexOf('.'));
            entry = entry.substring(entry.lastIndexOf('.') + 1);
            if (props.get(entry) instanceof DynamicCollectionProperty) {
                List<String> r = new ArrayList<>(path(entry));
                r.add(entry);
                return r;
            }
            p = paths.get(stripPrefix(key));
        }
        return p == null ? List.of() : p;
    }

    /** The object holding the field: the bill, an entry row or a sub-entry row; null when the row is missing. */
    private DynamicObject holder(String key, int rowIndex, int parentRowIndex) {
        List<String> p = path(key);
        if (p.isEmpty()) {
            return dataEntity;
        }
        DynamicObject o = dataEntity;
        for (int i = 0; i < p.size(); i++) {
            String entry = p.get(i);
            DynamicObjectCollection rows = o.getDynamicObjectCollection(entry);
            int row;
            if (i == p.size() - 1) {
                row = rowIndex < 0 ? getEntryCurrentRowIndex(entry) : rowIndex;
            } else {
                row = p.size() == 2 && parentRowIndex >= 0 ? parentRowIndex : getEntryCurrentRowIndex(entry);
            }
            if (rows == null || row < 0 || row >= rows.size()) {
                return null;
            }
            o = rows.get(row);
        }
        return o;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1, -1);
    }

    @Override
    public Object getValue(String key, int rowIndex) {
        return getValue(key, rowIndex, -1);
    }

    @Override
    public Object getValue(String key, int rowIndex, int parentRowIndex) {
        String k = stripPrefix(key);
        DynamicObject o = holder(key, rowIndex, parentRowIndex);
        if (o == null || !o.containsProperty(k)) {
            return null;
        }
        return o.get(k);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        setValue(key, value, rowIndex, -1);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex, int parentRowIndex) {
        String k = stripPrefix(key);
        DynamicObject o = holder(key, rowIndex, parentRowIndex);
        if (o == null || !o.containsProperty(k)) {
            return;
        }
        Object old = o.get(k);
        IDataEntityProperty prop = props.get(k);
        if (value == null && prop instanceof kd.bos.entity.property.DecimalProp) {
            value = BigDecimal.ZERO; // a cleared number field reads 0
        }
        if (value instanceof StringBuilder) {
            value = value.toString();
        }
        List<String> p = path(key);
        int row = p.isEmpty() ? 0 : rowIndex < 0 ? getEntryCurrentRowIndex(p.get(p.size() - 1)) : rowIndex;
        PropertyChangedArgs args = null;
        if (initLevel == 0) {
            args = new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(o, row, parentRowIndex, old, value)});
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.beforePropertyChanged(args);
            }
        }
        o.set(k, value);
        Object now = o.get(k);
        dataChanged = true;
        if (args != null && !same(old, now)) {
            args = new PropertyChangedArgs(prop, new ChangeData[] {new ChangeData(o, row, parentRowIndex, old, now)});
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.propertyChanged(args);
            }
        }
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    @Override
    public void initValue(String key, Object value, int rowIndex) {
        beginInit();
        try {
            setValue(key, value, rowIndex);
        } finally {
            endInit();
        }
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        if (initLevel > 0) {
            initLevel--;
        }
    }

    @Override
    public boolean isDataLoaded() {
        return dataEntity != null;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public void createNewData() {
        if (type != null) {
            setDataEntity(type.createInstance());
        }
    }

    // ---------------------------------------------------------------- entries

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        List<String> p = new ArrayList<>(path(entryKey));
        DynamicObject o = dataEntity;
        for (String e : p) {
            DynamicObjectCollection rows = o.getDynamicObjectCollection(e);
            int r = getEntryCurrentRowIndex(e);
            if (rows == null || r < 0 || r >= rows.size()) {
                return new DynamicObjectCollection();
            }
            o = rows.get(r);
        }
        if (o == null || !o.containsProperty(entryKey)) {
            return new DynamicObjectCollection();
        }
        return o.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer r = currentRows.get(entryKey);
        if (r == null) {
            return 0;
        }
        return r;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int insertEntryRow(String entryKey, int rowIndex) {
        return batchInsertEntryRow(entryKey, rowIndex, 1)[0];
    }

    @Override
    public int[] batchInsertEntryRow(String entryKey, int rowIndex, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = rowIndex < 0 || rowIndex > rows.size() ? rows.size() : rowIndex;
        return addRows(entryKey, rows, at, count);
    }

    @Override
    public int[] appendEntryRow(String entryKey, int rowIndex, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int at = rowIndex < 0 || rowIndex >= rows.size() ? rows.size() : rowIndex + 1;
        return addRows(entryKey, rows, at, count);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return addRows(entryKey, rows, rows.size(), count);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int n = setter.getCount();
        int first = rows.size();
        beginInit();
        int[] idx;
        try {
            idx = insertRows(entryKey, rows, first, n);
            for (int i = 0; i < n; i++) {
                DynamicObject row = rows.get(first + i);
                for (String f : setter.getFields().keySet()) {
                    if (row.containsProperty(f)) {
                        row.set(f, setter.get(f, i));
                    }
                }
            }
        } finally {
            endInit();
        }
        fireAfterAdd(entryKey, rows, idx);
        return idx;
    }

    private int[] addRows(String entryKey, DynamicObjectCollection rows, int at, int count) {
        int[] idx = insertRows(entryKey, rows, at, count);
        fireAfterAdd(entryKey, rows, idx);
        return idx;
    }

    private int[] insertRows(String entryKey, DynamicObjectCollection rows, int at, int count) {
        int[] idx = new int[count];
        for (int i = 0; i < count; i++) {
            DynamicObject row = rows.getDynamicObjectType() == null ? null : rows.getDynamicObjectType().createInstance();
            if (row == null) {
                row = rows.addNew();
                rows.remove(rows.size() - 1);
            }
            rows.add(at + i, row);
            idx[i] = at + i;
        }
        renumber(rows);
        if (count > 0) {
            setEntryCurrentRowIndex(entryKey, idx[count - 1]);
        }
        dataChanged = true;
        return idx;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (row.containsProperty("seq")) {
                row.set("seq", i + 1);
            }
        }
    }

    private void fireAfterAdd(String entryKey, DynamicObjectCollection rows, int[] idx) {
        if (initLevel > 0 || idx.length == 0) {
            return;
        }
        RowDataEntity[] data = new RowDataEntity[idx.length];
        for (int i = 0; i < idx.length; i++) {
            data[i] = new RowDataEntity(idx[i], rows.get(idx[i]));
        }
        AfterAddRowEventArgs e = new AfterAddRowEventArgs(props.get(entryKey), data);
        for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
            l.afterAddRow(e);
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[] {rowIndex});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (initLevel == 0) {
            BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(props.get(entryKey), rowIndexs);
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.beforeDeleteRow(before);
            }
            if (before.isCancel()) {
                return;
            }
        }
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
        dataChanged = true;
        if (getEntryCurrentRowIndex(entryKey) >= rows.size()) {
            setEntryCurrentRowIndex(entryKey, rows.size() - 1);
        }
        if (initLevel == 0) {
            AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(props.get(entryKey), rowIndexs);
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.afterDeleteRow(after);
            }
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    /**
     * This does nothing in this stub. The platform writes the model back to the page cache here,
     * so later requests see the changes.
     */
    @Override
    public void updateCache() {
    }

    /**
     * The given rows are ignored and nothing is cached in this stub, unlike the platform, which
     * stores the entry's rows in the page cache.
     */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }
}
