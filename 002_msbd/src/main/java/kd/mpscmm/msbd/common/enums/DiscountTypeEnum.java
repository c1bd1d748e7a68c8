/*
 * A holder of constants that point at the invbillscene DiscountTypeEnum, so msbd code can use
 * these names while every value stays an instance of that enum. FIXEDDIS maps to that enum's
 * DISAMT, the one alias whose name differs from its target. get passes the lookup through to that
 * enum unchanged.
 */
package kd.mpscmm.msbd.common.enums;

/**
 * 折扣方式：即库存单据场景的 {@link kd.mpscmm.msbd.mservice.invbillscene.enums.DiscountTypeEnum}
 * （NULL 空，A 折扣率，B 单位折扣，C 固定折扣额），此处按 msbd 公共的名字引用它
 */
public final class DiscountTypeEnum {

    /** 空 */
    public static final kd.mpscmm.msbd.mservice.invbillscene.enums.DiscountTypeEnum NULL =
        kd.mpscmm.msbd.mservice.invbillscene.enums.DiscountTypeEnum.NULL;

    /** 折扣率 */
    public static final kd.mpscmm.msbd.mservice.invbillscene.enums.DiscountTypeEnum DISRATE =
        kd.mpscmm.msbd.mservice.invbillscene.enums.DiscountTypeEnum.DISRATE;

    /** 单位折扣 */
    public static final kd.mpscmm.msbd.mservice.invbillscene.enums.DiscountTypeEnum UNITDIS =
        kd.mpscmm.msbd.mservice.invbillscene.enums.DiscountTypeEnum.UNITDIS;

    /** 固定折扣额 */
    public static final kd.mpscmm.msbd.mservice.invbillscene.enums.DiscountTypeEnum FIXEDDIS =
        kd.mpscmm.msbd.mservice.invbillscene.enums.DiscountTypeEnum.DISAMT;

    /**
     * The private constructor keeps this a holder of static members only.
     */
    private DiscountTypeEnum() {
    }

    /**
     * 根据值取折扣方式，无匹配时为null
     */
    public static kd.mpscmm.msbd.mservice.invbillscene.enums.DiscountTypeEnum get(String value) {
        return kd.mpscmm.msbd.mservice.invbillscene.enums.DiscountTypeEnum.get(value);
    }
}
