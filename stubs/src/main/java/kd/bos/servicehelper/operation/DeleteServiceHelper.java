/* Stand-in for the Kingdee Cosmic platform: DeleteServiceHelper. */
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

/** Deletes objects (with their entries) straight from the database; returns how many went. */
public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return Orm.delete(entityName, filters);
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        MainEntityType t = type instanceof MainEntityType ? (MainEntityType) type
            : EntityMetadataCache.getDataEntityType(type.getName());
        return Orm.deleteByIds(t, Arrays.asList(pks));
    }
}
