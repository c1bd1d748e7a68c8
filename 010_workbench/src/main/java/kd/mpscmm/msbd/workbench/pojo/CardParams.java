/*
 * Serializable list of the card entity (menu) entries of a card.
 */
package kd.mpscmm.msbd.workbench.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 卡片参数：卡片涉及的实体（菜单）信息
 */
public class CardParams implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Starts as an empty list. The setter stores the caller's list itself, which may be null.
     */
    private List<CardEntityInfo> cardEntityInfos = new ArrayList<>();

    public List<CardEntityInfo> getCardEntityInfos() {
        return cardEntityInfos;
    }

    public void setCardEntityInfos(List<CardEntityInfo> cardEntityInfos) {
        this.cardEntityInfos = cardEntityInfos;
    }
}
