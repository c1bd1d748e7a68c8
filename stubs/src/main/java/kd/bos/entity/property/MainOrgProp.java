/* Stand-in for the Kingdee Cosmic platform: MainOrgProp. */
package kd.bos.entity.property;

/** The main organisation field of a bill. */
public class MainOrgProp extends OrgProp {

    private String orgFunc = "01";

    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }
}
