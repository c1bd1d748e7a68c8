/* Stand-in for the Kingdee Cosmic platform: AppInfo (a business application). */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {
    private String id;
    private String number;
    private LocaleString name;
    private String cloudId;
    private String orgFunc = "01";
    private String homeNum;
    private boolean allUserApp = true;

    public AppInfo() {
    }

    public AppInfo(String id, String number, String name, String cloudId) {
        this.id = id;
        this.number = number;
        this.name = new LocaleString(name);
        this.cloudId = cloudId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    /** Organisation function of the app: "01" legal/business unit by default. */
    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }

    public String getHomeNum() {
        return homeNum;
    }

    public void setHomeNum(String homeNum) {
        this.homeNum = homeNum;
    }

    public boolean isAllUserApp() {
        return allUserApp;
    }

    public void setAllUserApp(boolean allUserApp) {
        this.allUserApp = allUserApp;
    }

    @Override
    public String toString() {
        return number;
    }
}
