/* Stand-in for the Kingdee Cosmic platform: SaveServiceHelper. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.host.Orm;

/** Writes objects straight to the database (no operation plug-ins or validators); new ones get ids. */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        return Orm.save(dataEntities);
    }

    public static Object[] save(DynamicObject[] dataEntities, OperateOption option) {
        // The option is ignored in this stub and the objects are simply written, unlike the
        // platform, which applies the option to the save.
        return Orm.save(dataEntities);
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        DynamicObject[] objs = new DynamicObject[dataEntities.length];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = (DynamicObject) dataEntities[i];
        }
        return Orm.save(objs);
    }

    public static void update(DynamicObject[] dataEntities) {
        Orm.save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        Orm.save(new DynamicObject[] {dataEntity});
    }

    public static void update(DynamicObject[] dataEntities, OperateOption option) {
        // The option is ignored here as well, unlike the platform, which applies it to the update.
        Orm.save(dataEntities);
    }
}
