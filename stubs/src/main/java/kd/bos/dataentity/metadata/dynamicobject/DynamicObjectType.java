/* Stand-in for the Kingdee Cosmic platform: DynamicObjectType. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityType;

/** The type of DynamicObjects: named properties, table name (alias), primary key. */
public class DynamicObjectType extends DataEntityType implements Cloneable {

    private DynamicPropertyCollection properties = new DynamicPropertyCollection();
    private DynamicSimpleProperty primaryKey;

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        super(name);
    }

    /** Adds a property (its ordinal and parent are set). */
    public DynamicProperty registerProperty(DynamicProperty p) {
        p.setOrdinal(properties.size());
        p.setParent(this);
        properties.add(p);
        return p;
    }

    public void addProperty(DynamicProperty p) {
        registerProperty(p);
    }

    public DynamicSimpleProperty registerSimpleProperty(String name, Class<?> type, Object defaultValue) {
        DynamicSimpleProperty p = new DynamicSimpleProperty(name, type, defaultValue);
        registerProperty(p);
        return p;
    }

    public DynamicSimpleProperty registerSimpleProperty(DynamicSimpleProperty p) {
        registerProperty(p);
        return p;
    }

    /**
     * A copy of this type whose property list (and the item types of its collection properties) can be changed
     * without touching this type.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DynamicPropertyCollection();
        for (kd.bos.dataentity.metadata.IDataEntityProperty ip : properties) {
            DynamicProperty p = (DynamicProperty) ((DynamicProperty) ip).clone();
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() != null) {
                DynamicObjectType it = (DynamicObjectType) ((DynamicCollectionProperty) p).getItemType().clone();
                it.setParent(copy);
                ((DynamicCollectionProperty) p).setItemType(it);
            }
            p.setParent(copy);
            copy.properties.add(p);
            if (ip == primaryKey) {
                copy.primaryKey = (DynamicSimpleProperty) p;
            }
        }
        return copy;
    }

    @Override
    public DynamicPropertyCollection getProperties() {
        return properties;
    }

    @Override
    public DynamicProperty getProperty(String name) {
        return properties.get(name);
    }

    @Override
    public DynamicSimpleProperty getPrimaryKey() {
        return primaryKey;
    }

    public void setPrimaryKey(DynamicSimpleProperty primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    public boolean isQueryObj() {
        return false;
    }
}
