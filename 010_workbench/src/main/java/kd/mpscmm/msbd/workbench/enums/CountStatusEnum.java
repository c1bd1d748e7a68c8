package kd.mpscmm.msbd.workbench.enums;

/**
 * Count outcome with exactly two states: SUCCESS or ERROR.
 */
public enum CountStatusEnum {
    SUCCESS, //成功
    ERROR //失败
}
