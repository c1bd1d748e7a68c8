/*
 * Field-name constants for the msmod_releasebill header; AllProperty joins org, billno and bizdate
 * into one comma-separated selection string.
 */
package kd.mpscmm.msbd.reserve.business.record;

/**
 * <p>MsmodReleasebillConst</p>
 */
public class MsmodReleasebillConst {
    public static final String DT = "msmod_releasebill";

    public static final String ID = "id";

    /**组织*/
    public static final String ORG = "org";

    /**编码*/
    public static final String BILLNO = "billno";

    /**日期*/
    public static final String BIZDATE = "bizdate";

    public static final String AllProperty = ORG+", "+BILLNO+", "+BIZDATE;
}
