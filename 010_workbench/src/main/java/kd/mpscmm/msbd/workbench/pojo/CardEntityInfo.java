/*
 * Serializable holder for the menu ID that a card refers to.
 */
package kd.mpscmm.msbd.workbench.pojo;

import java.io.Serializable;

/**
 * 卡片实体信息：卡片引用的菜单
 */
public class CardEntityInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String menuId;

    public CardEntityInfo() {
    }

    /**
     * Stores the menu ID as given, including null.
     */
    public CardEntityInfo(String menuId) {
        this.menuId = menuId;
    }

    public String getMenuId() {
        return menuId;
    }

    public void setMenuId(String menuId) {
        this.menuId = menuId;
    }
}
