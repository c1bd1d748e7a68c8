/* Stand-in for the Kingdee Cosmic platform: BusinessDataServiceHelper. */
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.host.Database;
import kd.bos.host.Orm;
import kd.bos.orm.query.QFilter;

/**
 * Loads whole entity objects (header, entries, sub-entries, multi-basedata; basedata values loaded on use) from
 * the stand-in's database. Every field is read; the selected properties mark which header fields a later save
 * writes back (with those set since). The "FromCache" variants read the database too (no cache is kept).
 */
public class BusinessDataServiceHelper {

    private static MainEntityType main(DynamicObjectType type) {
        if (type instanceof MainEntityType) {
            return (MainEntityType) type;
        }
        return EntityMetadataCache.getDataEntityType(type.getName());
    }

    public static DynamicObject newDynamicObject(String entityName) {
        MainEntityType t = EntityMetadataCache.getDataEntityType(entityName);
        Database.ensureTables(entityName);
        return new DynamicObject(t);
    }

    // ------------------------------------------------------------------ load

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return load(entityName, selectProperties, filters, orderBy, -1);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int top) {
        return Orm.load(entityName, selectProperties, filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        if (pkArray == null) {
            return new DynamicObject[0];
        }
        return Orm.loadByIds(main(type), Arrays.asList(pkArray)).toArray(new DynamicObject[0]);
    }

    // ------------------------------------------------------------------ loadSingle

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(pk, EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        if (pk == null) {
            return null;
        }
        List<DynamicObject> list = Orm.loadByIds(EntityMetadataCache.getDataEntityType(entityName), Arrays.asList(pk),
            selectProperties);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        if (pk == null) {
            return null;
        }
        List<DynamicObject> list = Orm.loadByIds(main(type), Arrays.asList(pk));
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> list = Orm.load(entityName, selectProperties, filters, null, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    // ------------------------------------------------------------------ from cache (read through)

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        // The platform's FromCache loads may serve an earlier cached copy; this stub rereads the
        // database on each call, so code can see fresher data here than it would on the platform.
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName, selectProperties);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkArray, String entityName) {
        return loadFromCache(pkArray, EntityMetadataCache.getDataEntityType(entityName));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkArray, DynamicObjectType type) {
        return toMap(load(pkArray, type));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
                                                           QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
                                                           QFilter[] filters, String orderBy) {
        return toMap(load(entityName, selectProperties, filters, orderBy, -1));
    }

    private static Map<Object, DynamicObject> toMap(DynamicObject[] objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : objects) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static void removeCache(DynamicObjectType type) {
        // the stand-in keeps no cache
    }
}
