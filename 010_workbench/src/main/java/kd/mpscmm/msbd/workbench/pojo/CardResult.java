/*
 * Serializable result of card permission filtering: whether filtering is needed, and the permitted
 * card entities.
 */
package kd.mpscmm.msbd.workbench.pojo;

import java.io.Serializable;

/**
 * 卡片权限过滤结果：是否需要按权限过滤卡片配置，以及有权限的卡片实体信息
 */
public class CardResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to false.
     */
    private boolean needHandle;

    /**
     * Null until it is set.
     */
    private CardParams cardParams;

    public boolean isNeedHandle() {
        return needHandle;
    }

    public void setNeedHandle(boolean needHandle) {
        this.needHandle = needHandle;
    }

    public CardParams getCardParams() {
        return cardParams;
    }

    public void setCardParams(CardParams cardParams) {
        this.cardParams = cardParams;
    }
}
