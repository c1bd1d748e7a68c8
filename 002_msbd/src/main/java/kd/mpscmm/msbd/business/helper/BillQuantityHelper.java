/*
 * Quantity helpers. Unit conversion delegates to MaterialHelper.getDesQtyConv with false as its
 * last argument. A unit's precision and rounding mode are read from its precision and
 * precisionaccount fields, falling back to 10 digits and HALF_UP when the unit is null.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 单据数量 helper：单位换算与计量单位精度
 */
public class BillQuantityHelper {

    /** 计量单位未设精度时的计算精度 */
    private static final int DEFAULT_PRECISION = 10;

    /**
     * 按物料的单位换算率，把源单位数量换算为目标单位数量
     *
     * @param materialId 物料id
     * @param srcUnit    源单位
     * @param srcQty     源数量
     * @param desUnit    目标单位
     * @return 目标单位数量（单位相同或无换算率时为源数量）
     */
    public static BigDecimal getDesQtyConv(Long materialId, DynamicObject srcUnit, BigDecimal srcQty,
            DynamicObject desUnit) {
        return MaterialHelper.getDesQtyConv(materialId, srcUnit, srcQty, desUnit, false);
    }

    /**
     * 计量单位的精度，未设置（0）时为10
     */
    public static int getPrecision(DynamicObject unit) {
        if (unit == null) {
            return DEFAULT_PRECISION;
        }
        int precision = unit.getInt("precision");
        // A stored 0 counts as unset: precision 2 stays 2, while 0 becomes 10.
        return precision == 0 ? DEFAULT_PRECISION : precision;
    }

    /**
     * 计量单位的舍入方式：精度处理 "2" 舍位，"3" 进位，其余四舍五入
     */
    public static RoundingMode getPrecisionType(DynamicObject unit) {
        if (unit == null) {
            return RoundingMode.HALF_UP;
        }
        // Any other value, including null, falls through to HALF_UP.
        String precisionAccount = unit.getString("precisionaccount");
        if ("3".equals(precisionAccount)) {
            return RoundingMode.UP;
        } else if ("2".equals(precisionAccount)) {
            return RoundingMode.DOWN;
        }
        return RoundingMode.HALF_UP;
    }
}
