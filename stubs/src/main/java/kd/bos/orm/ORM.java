/* Stand-in for the Kingdee Cosmic platform: ORM. */
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Database;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The ORM service object: ids and new objects. */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return Database.nextId();
    }

    public long[] genLongIds(String entityName, int count) {
        return Database.nextIds(count);
    }

    public DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }
}
