/*
 * Holds the key string for the change resume on/off switch. The class cannot be instantiated.
 */
package kd.mpscmm.msbd.changemodel.common.consts;

/**
 * 变更履历（msbd_changeresume）相关常量
 */
public class ChangeResumeFormConst {

    /**
     * 是否启用变更履历："true"/"false"。
     * 同时用作变更单表单自定义参数、页面缓存和操作参数（OperateOption）的键，缺省为启用。
     */
    public static final String ENABLE_CHANGERESUME = "enablechangeresume";

    /**
     * Private constructor: holds constants only.
     */
    private ChangeResumeFormConst() {
    }
}
