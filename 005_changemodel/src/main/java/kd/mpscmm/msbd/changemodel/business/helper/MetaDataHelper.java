/*
 * Resolves a field's display caption for change logs and change history. Header fields are looked
 * up on the entity and entry fields on the named child entity, and every path falls back to
 * returning the field key unchanged.
 */
package kd.mpscmm.msbd.changemodel.business.helper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

/**
 * 元数据辅助：取字段的显示名称（标题），用于变更日志和变更履历的展示
 */
public class MetaDataHelper {

    private MetaDataHelper() {
    }

    /**
     * 取单据头字段的标题
     *
     * @param dt 单据实体
     * @param field 字段标识
     * @return 字段标题，取不到时为字段标识
     */
    public static String getPropertyAlias(IDataEntityType dt, String field) {
        // A null entity or field returns the field argument as it is, null included.
        if (dt == null || field == null) {
            return field;
        }
        // The entity's own properties are tried first; for a main entity type, findProperty is the
        // second lookup when the first finds nothing.
        IDataEntityProperty property = (IDataEntityProperty) dt.getProperties().get(field);
        if (property == null && dt instanceof MainEntityType) {
            property = ((MainEntityType) dt).findProperty(field);
        }
        return getCaption(property, field);
    }

    /**
     * 取分录（含子分录）字段的标题
     *
     * @param dt 单据实体
     * @param entryKey 分录标识
     * @param field 字段标识
     * @return 字段标题，取不到时为字段标识
     */
    public static String getEntryPropertyAlias(IDataEntityType dt, String entryKey, String field) {
        if (dt == null || entryKey == null || field == null) {
            return field;
        }
        // Entry keys are compared case-insensitively and the first matching child entity is used;
        // an entry key that matches none returns the field key.
        for (EntityType entryType : ChangeModelHelper.getChildEntities(dt)) {
            if (entryKey.equalsIgnoreCase(entryType.getName())) {
                return getCaption((IDataEntityProperty) entryType.getProperties().get(field), field);
            }
        }
        return field;
    }

    private static String getCaption(IDataEntityProperty property, String field) {
        if (property == null) {
            return field;
        }
        LocaleString displayName = property.getDisplayName();
        // A blank caption falls back to the field key, so the caller always gets a usable label
        // for a known key.
        if (displayName == null || displayName.toString() == null || displayName.toString().isEmpty()) {
            return field;
        }
        return displayName.toString();
    }
}
