/* Stand-in for the Kingdee Cosmic platform: EntityTypeUtil. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.filter.FilterField;

/** The filterable fields of an entity (header and entry fields, by full path). */
public class EntityTypeUtil {

    public List<Map<String, Object>> getFilterColumns(MainEntityType type) {
        return getFilterColumns(type, false);
    }

    /** Columns as maps: fieldName (full path), caption, entryEntity (the entity key), type. */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type, boolean onlyHead) {
        List<Map<String, Object>> cols = new ArrayList<>();
        for (FilterField f : getFilterFields(type, onlyHead)) {
            Map<String, Object> m = new HashMap<>();
            m.put("fieldName", f.getFullFieldName());
            m.put("caption", f.getFullFieldCaption());
            m.put("entryEntity", f.getEntityKey());
            m.put("type", f.getFieldProp() == null ? "" : f.getFieldProp().getClass().getSimpleName());
            cols.add(m);
        }
        return cols;
    }

    public List<FilterField> getFilterFields(MainEntityType type, boolean onlyHead) {
        List<FilterField> list = new ArrayList<>();
        for (Map.Entry<String, EntityType> e : type.getAllEntities().entrySet()) {
            EntityType et = e.getValue();
            if (onlyHead && et != type) {
                continue;
            }
            String prefix = et == type ? "" : path(et, type);
            String capPrefix = et == type ? "" : et.getDisplayName().getLocaleValue() + ".";
            for (IDataEntityProperty p : et.getFields().values()) {
                list.add(new FilterField(prefix + p.getName(), capPrefix + p.getDisplayName().getLocaleValue(),
                    e.getKey(), p));
            }
        }
        return list;
    }

    private static String path(EntityType et, MainEntityType root) {
        StringBuilder sb = new StringBuilder();
        Object t = et;
        while (t instanceof EntityType && t != root) {
            sb.insert(0, ((EntityType) t).getName() + ".");
            t = ((EntityType) t).getParent();
        }
        return sb.toString();
    }
}
