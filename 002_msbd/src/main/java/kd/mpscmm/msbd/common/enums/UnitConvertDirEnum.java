/*
 * Re-exposes the four constants of the reserve package's UnitConverDirEnum under an msbd common
 * name. Each field refers to the same constant, and getName passes the code straight through to
 * that enum's getName.
 */
package kd.mpscmm.msbd.common.enums;

import kd.mpscmm.msbd.reserve.business.helper.UnitConverDirEnum;

/**
 * 单位换算方向：即 {@link UnitConverDirEnum}（A 库存单位-主辅单位，B 主辅单位-库存单位，C 互相换算，D 互不换算），
 * 此处按 msbd 公共的名字引用它
 */
public final class UnitConvertDirEnum {

    public static final UnitConverDirEnum UINV_U2ND = UnitConverDirEnum.UINV_U2ND;

    public static final UnitConverDirEnum U2ND_UINV = UnitConverDirEnum.U2ND_UINV;

    public static final UnitConverDirEnum UINVANDU2ND = UnitConverDirEnum.UINVANDU2ND;

    public static final UnitConverDirEnum NONE = UnitConverDirEnum.NONE;

    /**
     * The private constructor keeps this holder of constants from being instantiated.
     */
    private UnitConvertDirEnum() {
    }

    public static String getName(String value) {
        return UnitConverDirEnum.getName(value);
    }
}
