/* Stand-in for the Kingdee Cosmic platform: BusinessDataReader. */
package kd.bos.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Loads the referenced (basedata) objects of objects whose references hold only ids. */
public class BusinessDataReader {

    /**
     * This stub ignores the type argument and only reads references through get; the platform
     * loads referenced objects from the database.
     */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        if (dataEntities == null) {
            return;
        }
        for (Object o : dataEntities) {
            if (o instanceof DynamicObject) {
                resolve((DynamicObject) o);
            }
        }
    }

    private static void resolve(DynamicObject o) {
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            if (p instanceof DynamicComplexProperty) {
                o.get(p);
            } else if (p instanceof DynamicCollectionProperty) {
                for (DynamicObject row : o.getDynamicObjectCollection(p.getName())) {
                    resolve(row);
                }
            }
        }
    }
}
