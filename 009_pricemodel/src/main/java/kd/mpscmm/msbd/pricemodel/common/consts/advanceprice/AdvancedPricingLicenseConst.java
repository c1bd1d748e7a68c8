/*
 * Holds the keys and values used in the advanced pricing license check: result keys for the
 * licensed flag and its message, a permission id, and a set of version strings.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.advanceprice;

import java.util.HashSet;
import java.util.Set;

/**
 * 智能定价授权常量
 * 
 *
 */
public class AdvancedPricingLicenseConst {
    public static final String HASLICENSE = "hasLicense"; // 是否授权
    public static final String LICENSEMSG = "licenseMsg"; // 授权信息
    //智能定价权限id
    public static final String HIGH_PRICE = "PRO_SCM_AP";
    //版本为4.0和5.0
    public static Set<String> VERSION_SET = new HashSet<String>(){
        {
            add("4.0");
            add("5.0");
        }
    };
}
