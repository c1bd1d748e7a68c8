/* Stand-in for the Kingdee Cosmic platform: DynamicPropertyCollection. */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** The properties of a DynamicObjectType. */
public class DynamicPropertyCollection extends DataEntityPropertyCollection {

    private static final long serialVersionUID = 1L;

    @Override
    public DynamicProperty get(String name) {
        IDataEntityProperty p = super.get(name);
        return p instanceof DynamicProperty ? (DynamicProperty) p : null;
    }
}
