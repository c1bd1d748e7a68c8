/* Stand-in for the Kingdee Cosmic platform: ExtendedDataEntitySet. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/** Data entities of bills grouped by entity key (the bill key for headers, the entry key for entry rows). */
public class ExtendedDataEntitySet {

    private final Map<String, List<ExtendedDataEntity>> byKey = new LinkedHashMap<>();

    public ExtendedDataEntitySet() {
    }

    /** The set of the given bills: their headers and all their entry and sub-entry rows. */
    public static ExtendedDataEntitySet of(DynamicObject[] bills) {
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        for (int i = 0; bills != null && i < bills.length; i++) {
            set.add(bills[i].getDataEntityType().getName(), new ExtendedDataEntity(bills[i], i, 0));
            set.addRows(bills[i], i);
        }
        return set;
    }

    private void addRows(DynamicObject o, int billIndex) {
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicCollectionProperty
                && ((DynamicCollectionProperty) p).getItemType() instanceof EntryType) {
                int row = 0;
                for (DynamicObject r : o.getDynamicObjectCollection(p.getName())) {
                    add(p.getName(), new ExtendedDataEntity(r, billIndex, row++));
                    addRows(r, billIndex);
                }
            }
        }
    }

    public void add(String entityKey, ExtendedDataEntity entity) {
        byKey.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(entity);
    }

    public void AddExtendedDataEntities(String entityKey, List<ExtendedDataEntity> entities) {
        byKey.computeIfAbsent(entityKey, k -> new ArrayList<>()).addAll(entities);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        List<ExtendedDataEntity> list = byKey.get(entityKey);
        return list == null ? new ExtendedDataEntity[0] : list.toArray(new ExtendedDataEntity[0]);
    }
}
