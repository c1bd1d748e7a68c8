/*
 * Builds readable full captions for bill fields: the entity caption, the field caption, then the
 * captions of any referenced base data properties, joined by dots. Tree building is inherited from
 * the reserve module's helper. A key resolves as entity.field when its first segment names an
 * entity of the bill, or else as a field found anywhere in the main type. Each further segment
 * must step through a BasedataProp into its referenced type. Any failed step returns an empty
 * string, never a partial caption.
 */
package kd.mpscmm.msbd.business.helper;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

/**
 * 解析实体：单据字段树（buildBillTreeNodes，沿用预留模块的实现）和字段全称。
 * <p>字段全称为 "实体标题.字段标题[.引用属性标题...]"，单据头字段的实体标题为"单据头"；
 * 变更方案按此格式识别单据头字段和分录字段。</p>
 */
public class EntityParseHelper extends kd.mpscmm.msbd.reserve.business.helper.EntityParseHelper {

    /**
     * 取字段全称
     *
     * @param mainType 单据主实体
     * @param fieldKey 字段标识，可带分录前缀（billentry.id）或基础资料属性（material.number）
     * @return 字段全称，找不到字段时为空串
     */
    public static String buildPropFullCaption(MainEntityType mainType, String fieldKey) {
        if (mainType == null || StringUtils.isBlank(fieldKey)) {
            return "";
        }
        // Splits on a literal dot: "billentry.id" gives [billentry, id] and "material.number"
        // gives [material, number].
        String[] items = fieldKey.split("\\.");
        // index is the last segment used by the field lookup, and reference walking starts after
        // it. For material.number, index stays 0, so "number" is looked up in material's
        // referenced type.
        int index = 0;
        IDataEntityProperty property;
        EntityType entityType = mainType.getAllEntities().get(items[0]);
        if (entityType != null && items.length > 1) {
            // 带实体前缀的字段（如分录内码 billentry.id）
            property = entityType.getProperty(items[1]);
            index = 1;
        } else {
            property = mainType.findProperty(items[0]);
        }
        if (property == null) {
            return "";
        }
        // getEntityCaption gives the localized header text when the parent is the main entity or
        // null, so header fields start with that label.
        StringBuilder caption = new StringBuilder(getEntityCaption(property.getParent()));
        caption.append('.').append(getCaption(property));
        // 基础资料的引用属性
        for (int i = index + 1; i < items.length; i++) {
            if (!(property instanceof BasedataProp)) {
                return "";
            }
            // The referenced type is cast to MainEntityType so that findProperty can search it by
            // name; a null type ends with an empty string.
            MainEntityType refType = (MainEntityType) ((BasedataProp) property).getComplexType();
            property = refType == null ? null : refType.findProperty(items[i]);
            if (property == null) {
                return "";
            }
            caption.append('.').append(getCaption(property));
        }
        return caption.toString();
    }

    /**
     * 取字段全称："实体标题.字段标题"
     *
     * @param property 字段
     * @return 字段全称
     */
    public static String buildPropFullCaption(DynamicProperty property) {
        if (property == null) {
            return "";
        }
        // Unlike the key-based overload, this one follows no base data reference and joins only
        // the entity and field captions.
        return getEntityCaption(property.getParent()) + '.' + getCaption(property);
    }

    private static String getEntityCaption(IDataEntityType entityType) {
        if (entityType == null || entityType instanceof MainEntityType) {
            return ResManager.loadKDString("单据头", "EntityParseHelper_0", "mpscmm-msbd-business", new Object[0]);
        }
        LocaleString displayName = entityType.getDisplayName();
        // A missing or blank display name falls back to the internal name, so the caption shows
        // the key instead of empty text.
        return displayName == null || StringUtils.isBlank(displayName.toString()) ? entityType.getName()
                : displayName.toString();
    }

    private static String getCaption(IDataEntityProperty property) {
        LocaleString displayName = property.getDisplayName();
        return displayName == null || StringUtils.isBlank(displayName.toString()) ? property.getName()
                : displayName.toString();
    }
}
