/* Stand-in for the Kingdee Cosmic platform: AppMenuInfo (a menu of an application). */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppMenuInfo {
    private String id;
    private LocaleString name;
    private String formId;
    private String params;
    private String menuType = "page";
    private String openType;
    private String permission;
    private String naviVector;

    public AppMenuInfo() {
    }

    public AppMenuInfo(String id, String name, String formId) {
        this.id = id;
        this.name = new LocaleString(name);
        this.formId = formId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public String getMenuType() {
        return menuType;
    }

    public void setMenuType(String menuType) {
        this.menuType = menuType;
    }

    public String getOpenType() {
        return openType;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getNaviVector() {
        return naviVector;
    }

    public void setNaviVector(String naviVector) {
        this.naviVector = naviVector;
    }
}
