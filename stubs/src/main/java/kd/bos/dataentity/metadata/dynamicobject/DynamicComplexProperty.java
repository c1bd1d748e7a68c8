/* Stand-in for the Kingdee Cosmic platform: DynamicComplexProperty. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;

/**
 * A property holding another DynamicObject (a basedata reference). The object keeps the referenced id
 * (readable as "name_id") and loads the referenced object when asked for it (resolve).
 */
public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {

    private DynamicObjectType complexType;

    public DynamicComplexProperty() {
        setPropertyType(DynamicObject.class);
    }

    public DynamicComplexProperty(String name, DynamicObjectType complexType) {
        super(name, DynamicObject.class, null);
        this.complexType = complexType;
    }

    @Override
    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    /** Loads the referenced object of the given id; null when there is none. */
    public DynamicObject resolve(Object id) {
        return null;
    }

    @Override
    public String getDisplayValue(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) value;
            for (String k : new String[] {"name", "number"}) {
                if (o.getDynamicObjectType().getProperty(k) != null) {
                    String s = o.getString(k);
                    if (s != null) {
                        return s;
                    }
                }
            }
            return String.valueOf(o.getPkValue());
        }
        return super.getDisplayValue(value);
    }
}
