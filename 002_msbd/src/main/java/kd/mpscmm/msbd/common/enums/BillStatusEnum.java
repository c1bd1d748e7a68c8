/*
 * A holder of aliases rather than an enum. Each constant is the same StatusEnum instance and
 * values returns StatusEnum.values(), so identity comparisons with StatusEnum constants hold.
 */
package kd.mpscmm.msbd.common.enums;

/**
 * 单据状态：与数据状态 {@link StatusEnum} 是同一组取值（A 暂存，B 已提交，C 已审核），此处按单据状态的名字引用它
 */
public final class BillStatusEnum {

    public static final StatusEnum SAVE = StatusEnum.SAVE;

    public static final StatusEnum SUBMIT = StatusEnum.SUBMIT;

    public static final StatusEnum AUDIT = StatusEnum.AUDIT;

    private BillStatusEnum() {
    }

    public static StatusEnum[] values() {
        return StatusEnum.values();
    }
}
