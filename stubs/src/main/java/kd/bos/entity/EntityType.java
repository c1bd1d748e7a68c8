/* Stand-in for the Kingdee Cosmic platform: EntityType. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** An entity (bill header, entry, sub-entry): a DynamicObjectType whose alias is its table. */
public class EntityType extends DynamicObjectType {

    private String pkColumn = "fid";

    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    /** The fields of this entity (entries and multi-basedata excluded), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (p == getPrimaryKey() || (this instanceof EntryType && "seq".equals(p.getName()))) {
                continue;
            }
            if (!(p instanceof DynamicCollectionProperty) || p instanceof kd.bos.entity.property.MulBasedataProp) {
                map.put(p.getName(), p);
            }
        }
        return map;
    }

    /** A property of this entity or of its entries (name, or path "entry.field"). */
    public IDataEntityProperty findProperty(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            IDataEntityProperty head = getProperty(name.substring(0, dot));
            if (head instanceof DynamicCollectionProperty
                && ((DynamicCollectionProperty) head).getItemType() instanceof EntityType) {
                return ((EntityType) ((DynamicCollectionProperty) head).getItemType()).findProperty(name.substring(dot + 1));
            }
            if (head instanceof kd.bos.entity.property.BasedataProp) {
                DynamicObjectType ct = kd.bos.host.Metadata.entityType(
                        ((kd.bos.entity.property.BasedataProp) head).getBaseEntityId());
                if (ct instanceof EntityType) {
                    return ((EntityType) ct).findProperty(name.substring(dot + 1));
                }
            }
            return null;
        }
        IDataEntityProperty p = getProperty(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty cp : getProperties()) {
            if (cp instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) cp).getItemType() instanceof EntryType) {
                IDataEntityProperty found = ((EntryType) ((DynamicCollectionProperty) cp).getItemType()).findProperty(name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The table's primary key column (fid; fentryid for entries). */
    public String getPkColumn() {
        return pkColumn;
    }

    public void setPkColumn(String pkColumn) {
        this.pkColumn = pkColumn;
    }

    public String getTableName() {
        return getAlias();
    }
}
