/* Stand-in for the Kingdee Cosmic platform: BasedataProp. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Orm;

/** A basedata reference field: holds an object of entity baseEntityId (column f<field>id holds its id). */
public class BasedataProp extends DynamicComplexProperty {

    private String baseEntityId;
    private String displayProp = "name";

    public BasedataProp() {
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    /**
     * The referenced entity as the reference loads it: a MainEntityType of the same key holding only its id, number
     * and name (the whole entity stays in EntityMetadataCache).
     */
    @Override
    public DynamicObjectType getComplexType() {
        DynamicObjectType t = super.getComplexType();
        if (t == null && baseEntityId != null) {
            try {
                DynamicObjectType ref = (DynamicObjectType) EntityMetadataCache.getDataEntityType(baseEntityId).clone();
                ref.getProperties().removeIf(p -> p != ref.getPrimaryKey() && !"number".equals(p.getName())
                        && !"name".equals(p.getName()));
                for (int i = 0; i < ref.getProperties().size(); i++) {
                    ((DynamicProperty) ref.getProperties().get(i)).setOrdinal(i);
                }
                t = ref;
            } catch (CloneNotSupportedException e) {
                throw new IllegalStateException(e);
            }
            setComplexType(t);
        }
        return t;
    }

    /** The property of the referenced entity that is shown (name, else number). */
    public IDataEntityProperty getDispProp() {
        DynamicObjectType t = getComplexType();
        if (t == null) {
            return null;
        }
        IDataEntityProperty p = t.getProperty(displayProp);
        return p != null ? p : t.getProperty("number");
    }

    @Override
    public DynamicObject resolve(Object id) {
        return baseEntityId == null ? null : Orm.loadReference(baseEntityId, id);
    }
}
