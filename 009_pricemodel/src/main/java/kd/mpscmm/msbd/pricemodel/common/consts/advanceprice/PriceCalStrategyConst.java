/*
 * Adds pricing strategy keys to the inherited common keys and builds the selector lists for
 * strategy and formula fields.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.advanceprice;

import java.util.Arrays;
import java.util.List;

/**
 * 定价策略
 * 
 *
 */
public class PriceCalStrategyConst extends PriceCalCommonConst {
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String ENABLE = "enable";
    public static final String STATUS = "status";
    public static final String USE = "use";
    public static final String DESCRIPTION = "description";
    public static final String CALFACTOR = "calfactor"; // 计算因子

    /**
     * Arrays.asList returns a fixed-size list: callers can set entries, but add or remove throws
     * UnsupportedOperationException. Each call builds a new list.
     */
    public static List<String> getSelectorList() {
        List<String> selectors = Arrays.asList(NUMBER, QUOTEENTITY, NAME, USE);
        return selectors;
    }
    
    public static List<String> getFormulaSelectorList() {
        List<String> selectors = Arrays.asList(FORMULA, FORMULADES, FORMULA,FORMULADESCRIPTION,PROCESSFACTOR,CALFACTOR,QUOTESIGN,QUOTESIGNNAME);
        return selectors;
    }
}
