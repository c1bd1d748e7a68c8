/*
 * Small metadata helpers: check whether a property exists on an object's type, detect change-bill
 * entity numbers, look up an operation's localized caption, and create an empty entity object with
 * just its id set.
 */
package kd.mpscmm.msbd.common.utils;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public  class MetadataUtils {

    @SuppressWarnings("Normalize")
    public static boolean checkProperty(DynamicObject data, String propertyName) {
        boolean isExistProperty = false;
        DynamicObjectType dynamicObjectType =data.getDynamicObjectType();
        if (dynamicObjectType != null) {
            DynamicProperty property = dynamicObjectType.getProperty(propertyName);
            if (property != null) {
                isExistProperty = true;
            }
        }
        return isExistProperty;
    }

    /**
     * 判断是否变更单
     */
    public static boolean isChangeBill(String entityNo) {
        // Any entity number containing "_x" counts, wherever it appears: for example, "ent_xbill"
        // returns true.
        if (CommonUtils.isNull(entityNo)) {
            return false;
        }

        if (entityNo.indexOf("_x") != -1) {
            return true;
        }
        return false;
    }

    /**
     * 获取某操作的显示名称
     */
    public static String getOpDisplayName(String entityKey, String op) {
        List<Map<String, Object>> entityOperates = EntityMetadataCache.getDataEntityOperate(entityKey);
        for (Map<String, Object> opConfigs : entityOperates) {
            if (Objects.equals(op, opConfigs.get("key"))) {
                LocaleString caption = LocaleString.fromMap((Map) opConfigs.get("name"));
                return caption.getLocaleValue();
            }

        }
        return op;
    }

    /**
     * 根据主键创建DynamicObject
     */
    public static DynamicObject newDynamicObject(String entityName, Long pkValue) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject dyo = (DynamicObject) mainEntityType.createInstance();
        dyo.set("id", pkValue);
        return dyo;
    }
}
