/*
 * Four status values; ordinal() follows declaration order, from INIT at 0 to FINISHED at 3.
 */
package kd.mpscmm.msbd.reserve.common.constant;

public enum ReplaceOpStatusEnum {
    /**
     * 初始状态
     */
    INIT,
    /**
     *进行回滚中
     */
    ONROLLBACK,
    /**
     *进行提交中
     */
    ONCOMMIT,
    /**
     *已经完成
     */
    FINISHED
}
