/*
 * Holds field keys shared by the pricing strategy and pricing process classes, which extend this
 * class and inherit these constants and getGroupSelectorList.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.advanceprice;

import java.util.ArrayList;
import java.util.List;

/**
 * 定价通用参数
 * 
 *
 */
public class PriceCalCommonConst {
    // 属性
    public static final String ID = "id";
    public static final String QUOTEENTITY = "quoteentity";
    public static final String FACTOR = "factor";
    public static final String CALFORMULA = "calformula";

    public static final String QUOTESCHEMEGROUP = "quoteschemegroup";
    public static final String REQUIRED = "required";

    public static final String FORMULA = "formula"; // 计算公式
    public static final String FORMULADES = "formulades"; // 计算公式描述
    public static final String QUOTESIGNNAME = "quotesignname";
    public static final String QUOTESIGN = "quotesign";
    public static final String PROCESSFACTOR = "processfactor";
    public static final String FORMULADESCRIPTION = "formuladescription";

    /**
     * Builds a new list on each call. It prefixes every PriceSchemeGroupConst selector with
     * 'quoteschemegroup.' and then appends 'required'. With that class's 11 keys the result holds
     * 12 entries, from 'quoteschemegroup.id' to 'required'.
     */
    public static List<String> getGroupSelectorList() {
        List<String> groupFields = PriceSchemeGroupConst.getSelectorList();
        // Sized one above the group count so the final 'required' entry fits without the list
        // growing.
        List<String> allFields = new ArrayList<String>(groupFields.size() + 1);
        for (int i = 0; i < groupFields.size(); i++) {
            allFields.add(new StringBuilder(QUOTESCHEMEGROUP).append('.').append(groupFields.get(i)).toString());
        }
        allFields.add(REQUIRED);
        return allFields;
    }

}
