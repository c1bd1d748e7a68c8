/* Stand-in for the Kingdee Cosmic platform: OrmUtils. */
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Copies of data entities. */
public class OrmUtils {

    public static Object clone(Object dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        if (!(dataEntity instanceof DynamicObject)) {
            return dataEntity;
        }
        DynamicObject src = (DynamicObject) dataEntity;
        return clone(src, src.getDynamicObjectType(), onlyDbProperty, clearPrimaryKeyValue);
    }

    public static Object clone(Object dataEntity, DynamicObjectType type, boolean onlyDbProperty,
                               boolean clearPrimaryKeyValue) {
        if (!(dataEntity instanceof DynamicObject)) {
            return dataEntity;
        }
        return copy((DynamicObject) dataEntity, type, onlyDbProperty, clearPrimaryKeyValue);
    }

    private static DynamicObject copy(DynamicObject src, DynamicObjectType type, boolean onlyDb, boolean clearPk) {
        DynamicObject dst = new DynamicObject(type);
        IDataEntityProperty pk = type.getPrimaryKey();
        for (IDataEntityProperty p : type.getProperties()) {
            if (onlyDb && p.isDbIgnore()) {
                continue;
            }
            IDataEntityProperty sp = src.getDynamicObjectType().getProperty(p.getName());
            if (sp == null) {
                continue;
            }
            if (p == pk && clearPk) {
                continue;
            }
            if (p instanceof DynamicCollectionProperty) {
                Object v = src.peek(sp);
                DynamicObjectCollection to = dst.getDynamicObjectCollection(p.getName());
                if (v instanceof DynamicObjectCollection) {
                    for (DynamicObject row : (DynamicObjectCollection) v) {
                        DynamicObject r = copy(row, ((DynamicCollectionProperty) p).getItemType(), onlyDb, clearPk);
                        r.setParent(dst);
                        to.add(r);
                    }
                }
            } else if (p instanceof DynamicComplexProperty) {
                Object v = src.peek(sp);
                if (v instanceof DynamicObject) {
                    dst.set(p, v);
                } else {
                    Object id = src.getRefId(sp);
                    if (id != null) {
                        dst.set(p, id);
                    }
                }
            } else {
                Object v = src.peek(sp);
                if (v instanceof kd.bos.dataentity.entity.LocaleString) {
                    v = kd.bos.dataentity.entity.OrmLocaleValue.fromMap((kd.bos.dataentity.entity.LocaleString) v);
                }
                dst.set(p, v);
            }
        }
        return dst;
    }
}
