/*
 * Adds to the inherited helpers a test of whether a value change is real. The ChangeData overload
 * unpacks old and new values and hands them to the object overload, which compares them by kind.
 */
package kd.mpscmm.msbd.common.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;

/**
 * 通用工具类（msbd 公共）
 * isNull 等方法与库存单据场景的 CommonUtils 是同一份实现：本类继承它，并补充值变化判断。
 */
public class CommonUtils extends kd.mpscmm.msbd.mservice.invbillscene.util.CommonUtils {

    /**
     * 值更新事件中，新旧值是否真正发生了变化
     *
     * @param changeData 变更数据
     * @return 真正变化返回true
     */
    public static boolean isRealChanged(ChangeData changeData) {
        if (changeData == null) {
            // A missing event counts as no change.
            return false;
        }
        return isRealChanged(changeData.getOldValue(), changeData.getNewValue());
    }

    /**
     * 新旧值是否真正发生了变化：
     * null 与空串视为相同；数值按大小比较；基础资料按主键比较
     *
     * @param oldValue 旧值
     * @param newValue 新值
     * @return 真正变化返回true
     */
    public static boolean isRealChanged(Object oldValue, Object newValue) {
        boolean oldNull = isBlankValue(oldValue);
        boolean newNull = isBlankValue(newValue);
        if (oldNull || newNull) {
            // Null and blank strings are equal to each other, so "" to "  " is no change, while
            // blank to "x" is a change.
            return oldNull != newNull;
        }
        if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal) {
            // Scale is ignored, so 1.0 to 1.00 is no change.
            return ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) != 0;
        }
        if (oldValue instanceof Number && newValue instanceof Number) {
            // Mixed number types are compared through their text, so Integer 5 against Long 5 is
            // no change.
            return new BigDecimal(oldValue.toString()).compareTo(new BigDecimal(newValue.toString())) != 0;
        }
        if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject) {
            Object oldPk = ((DynamicObject) oldValue).getPkValue();
            Object newPk = ((DynamicObject) newValue).getPkValue();
            if (oldPk != null || newPk != null) {
                // Primary keys are compared as text, so Long 100 and String "100" count as the
                // same record. A key on only one side counts as a change.
                return oldPk == null || newPk == null || !oldPk.toString().equals(newPk.toString());
            }
            // With no key on either side, only a different object instance counts as a change.
            return oldValue != newValue;
        }
        return !oldValue.equals(newValue);
    }

    private static boolean isBlankValue(Object value) {
        return value == null || (value instanceof String && ((String) value).trim().isEmpty());
    }
}
