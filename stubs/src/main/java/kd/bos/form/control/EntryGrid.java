/* Stand-in for the Kingdee Cosmic platform: EntryGrid. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class EntryGrid extends AbstractGrid {
    private final List<String> subEntryGrids = new ArrayList<>();

    public EntryData getEntryData() {
        // Here every row comes back as one page, while the platform gives the page being shown.
        DynamicObjectCollection rows = getModel() == null ? null : getModel().getEntryEntity(key);
        DynamicObject[] data = rows == null ? new DynamicObject[0] : rows.toArray(new DynamicObject[0]);
        return new EntryData(data, 0, data.length, 1);
    }

    public List<String> getSubEntryGrids() {
        return subEntryGrids;
    }

    @Override
    public String getEntryKey() {
        return entryKey == null ? key : entryKey;
    }
}
