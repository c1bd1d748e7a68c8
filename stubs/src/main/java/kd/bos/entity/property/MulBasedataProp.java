/* Stand-in for the Kingdee Cosmic platform: MulBasedataProp. */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

/**
 * A multi-basedata field: rows of item type with "pkid" and "fbasedataid" (the referenced object),
 * stored in table t_<key>_<field> (fpkid, fid, fbasedataid).
 */
public class MulBasedataProp extends DynamicCollectionProperty {

    private String baseEntityId;
    private String tableName;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public IDataEntityProperty getDispProp() {
        if (baseEntityId == null) {
            return null;
        }
        DynamicObjectType t = EntityMetadataCache.getDataEntityType(baseEntityId);
        IDataEntityProperty p = t.getProperty("name");
        return p != null ? p : t.getProperty("number");
    }

    @Override
    public DynamicObjectCollection newCollection(Object owner) {
        return new MulBasedataDynamicObjectCollection(getItemType(), owner);
    }

    @Override
    public String getDisplayValue(Object value) {
        if (!(value instanceof DynamicObjectCollection)) {
            return value == null ? "" : value.toString();
        }
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : (DynamicObjectCollection) value) {
            DynamicObject bd = row.getDynamicObject("fbasedataid");
            if (bd == null) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(';');
            }
            IDataEntityProperty dp = getDispProp();
            sb.append(dp == null ? String.valueOf(bd.getPkValue()) : bd.getString(dp.getName()));
        }
        return sb.toString();
    }
}
