/*
 * Holds the entity id and the field keys of the price model: price list type and number, business
 * org, customer, supplier, material and its feature value, and kit and configured codes.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.basedata;

/**
 * 
 * 价类模型常量
 * 
 *
 */
public class PriceModelConst {

    public static final String DT = "msbd_pricetax_expenses";

    public static final String PRICELISTTYPE = "pricelisttype";
    public static final String PRICELISTNO = "pricelistno";
    public static final String BIZORG = "bizorg";
    public static final String CUSTOMER = "customer";
    public static final String SUPPLIER = "supplier";
    public static final String MATERIAL = "material";
    public static final String FEATUREVALUE = "featurevalue";
    public static final String KITNUMBER = "kitnumber";
    public static final String CONFIGUREDCODE = "configuredcode";
}
