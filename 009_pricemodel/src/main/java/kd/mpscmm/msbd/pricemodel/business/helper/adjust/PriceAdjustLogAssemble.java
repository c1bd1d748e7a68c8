/*
 * Builds a price-adjustment log record (entity "plat_priceadjustlog") from a sale or purchase
 * price-adjust bill and returns it to the caller. saveAdjustmentLog picks the log type from the
 * bill's entity id and calls getLogValueMap to turn the bill's references, prices and dates into
 * display strings. It then joins localized labels, adjust-mode text and those strings into two
 * multi-line text fields. getAdjustMode and getLocalDescription supply the localized mode shown
 * beside each price line. The instance label fields are shared by these methods, so one instance
 * builds text in one language.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.adjust;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.pricemodel.common.enums.adjust.AdjustLogTypeEnum;
import kd.mpscmm.msbd.pricemodel.common.enums.adjust.PriceAdjustModelEnum;

public class PriceAdjustLogAssemble {
    /**
     * Line separator between the "label value" entries of the text fields.
     */
    public static final String BR = "\n";
    /**
     * Ideographic (full-width) space that separates a label, an adjust mode and a value on one
     * line.
     */
    public static final String BL = "\u3000";

    String SALE = ResManager.loadKDString("销售组织：", "PriceAdjustLogAssemble_0", "scmc-plat-business", new Object[0]);
    private String PRICELISTTYPE = ResManager.loadKDString("价格类型：", "PriceAdjustLogAssemble_1", "scmc-plat-business", new Object[0]);
    private String GROUP = ResManager.loadKDString("价目表分组：", "PriceAdjustLogAssemble_2", "scmc-plat-business", new Object[0]);
    private String MATERIAL = ResManager.loadKDString("物料：", "PriceAdjustLogAssemble_3", "scmc-plat-business", new Object[0]);
    private String CURRENCY = ResManager.loadKDString("币种：", "PriceAdjustLogAssemble_4", "scmc-plat-business", new Object[0]);
    private String ISTAX = ResManager.loadKDString("含税：", "PriceAdjustLogAssemble_5", "scmc-plat-business", new Object[0]);
    private String PRICE = ResManager.loadKDString("单价：", "PriceAdjustLogAssemble_6", "scmc-plat-business", new Object[0]);
    private String PRICEANDTAX = ResManager.loadKDString("含税单价：", "PriceAdjustLogAssemble_7", "scmc-plat-business", new Object[0]);
    private String TAXRATE = ResManager.loadKDString("税率：", "PriceAdjustLogAssemble_8", "scmc-plat-business", new Object[0]);
    private String PRICEFLOOR = ResManager.loadKDString("最低限价：", "PriceAdjustLogAssemble_9", "scmc-plat-business", new Object[0]);
    private String PRICECEILING = ResManager.loadKDString("最高限价：", "PriceAdjustLogAssemble_10", "scmc-plat-business", new Object[0]);
    private String PRICEEFFECTDATE = ResManager.loadKDString("价格生效日期：", "PriceAdjustLogAssemble_11", "scmc-plat-business", new Object[0]);
    private String PRICEEXPIRYDATE = ResManager.loadKDString("价格失效日期：", "PriceAdjustLogAssemble_12", "scmc-plat-business", new Object[0]);
    private String CUSTOMER = ResManager.loadKDString("客户：", "PriceAdjustLogAssemble_13", "scmc-plat-business", new Object[0]);
    private String CUSTOMERGROUP = ResManager.loadKDString("客户分类：", "PriceAdjustLogAssemble_14", "scmc-plat-business", new Object[0]);
    private String MATERIALGROUP = ResManager.loadKDString("物料分类：", "PriceAdjustLogAssemble_15", "scmc-plat-business", new Object[0]);

    private String PUR = ResManager.loadKDString("采购组织：", "PriceAdjustLogAssemble_16", "scmc-plat-business", new Object[0]);
    private String SUPPLIERID = ResManager.loadKDString("供应商：", "PriceAdjustLogAssemble_17", "scmc-plat-business", new Object[0]);

    /**
     * Returns "" for a null mode. Otherwise it upper-cases the stored mode and resolves it by enum
     * constant name, so a value matching no constant makes valueOf throw IllegalArgumentException.
     * Matched constants map to localized text, for example "uppercent" becomes "上调百分比" ("raise by
     * percentage"). A constant outside the five cases falls through and returns the raw input
     * unchanged.
     */
    private static String getLocalDescription(String adjMode) {
        if (adjMode == null) {
            return "";
        }
        PriceAdjustModelEnum adjModeEnum = PriceAdjustModelEnum.valueOf(adjMode.toUpperCase());
        switch (adjModeEnum) {
            case UP:
                adjMode = ResManager.loadKDString("上调数值", "PriceAdjustLogAssemble_18", "scmc-plat-business", new Object[0]);
                break;
            case DOWN:
                adjMode = ResManager.loadKDString("下调数值", "PriceAdjustLogAssemble_19", "scmc-plat-business", new Object[0]);
                break;
            case UPPERCENT:
                adjMode = ResManager.loadKDString("上调百分比", "PriceAdjustLogAssemble_20", "scmc-plat-business", new Object[0]);
                break;
            case DOWNPERCENT:
                adjMode = ResManager.loadKDString("下调百分比", "PriceAdjustLogAssemble_21", "scmc-plat-business", new Object[0]);
                break;
            case EQUALS:
                adjMode = ResManager.loadKDString("等于", "PriceAdjustLogAssemble_22", "scmc-plat-business", new Object[0]);
                break;
            default:
                break;
        }
        return adjMode;
    }

    /**
     * Maps a log type to the organization label: SALE gives the sales-org label and PUR gives the
     * purchase-org label. The type is upper-cased and resolved by constant name, so callers must
     * pass a non-null value that names a constant. Other constants return the input string.
     */
    private String isLogType(String logType) {

        AdjustLogTypeEnum logTypeNum = AdjustLogTypeEnum.valueOf(logType.toUpperCase());

        switch (logTypeNum) {
            case SALE:
                logType = this.SALE;
                break;
            case PUR:
                logType = this.PUR;
                break;
            default:
                break;
        }
        return logType;
    }

    /**
     * Fills a new log entity with the batch number, the current user, the current time, the bill's
     * org and the log type. It also fills two text fields: "filtercondition", which lists the
     * bill's selection criteria, and "batchadjustment", which lists the price changes. Only the
     * sale and purchase adjust entity ids set a log type.
     */
    public DynamicObject saveAdjustmentLog(DynamicObject bill, String billNo, String entityId) {
        // The operator is stored as the user's DynamicObject, loaded from cache by the current
        // user id.
        DynamicObject currentUser = (DynamicObject)BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(UserServiceHelper.getCurrentUserId()), "bos_user");

        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("plat_priceadjustlog");
        DynamicObject adjustLog = new DynamicObject(dataEntityType);

        // Stays "" for any other entity id, and then neither filtercondition branch below runs.
        String logType = "";
        if ("sm_salepriceadjust".equals(entityId)) {
            logType = AdjustLogTypeEnum.SALE.getValue();
        }
        if ("pm_purpriceadjust".equals(entityId)) {
            logType = AdjustLogTypeEnum.PUR.getValue();
        }
        // The map is built first so that every lookup used below returns text, with " " standing
        // in for missing references.
        Map<String, String> map = getLogValueMap(bill, logType);

        adjustLog.set("batchadjnumber", billNo);
        adjustLog.set("operator", currentUser);
        adjustLog.set("operatetime", new Date());
        // The log keeps the org reference itself; the map holds only its name for the text fields.
        adjustLog.set("org", bill.get("org"));
        adjustLog.set("logtype", logType);

        // Resolves the first label of the filter text, which is the sales-org or purchase-org
        // label.
        String logTypeCN = isLogType(logType);
        if (AdjustLogTypeEnum.SALE.getValue().equals(logType)) {
            adjustLog.set("filtercondition",

                    logTypeCN + BL + map.get("org") +





                            BR + this.PRICELISTTYPE + BL + map.get("pricelisttype") +





                            BR + this.GROUP + BL + map.get("group") +





                            BR + this.CUSTOMER + BL + map.get("customer") +





                            BR + this.CUSTOMERGROUP + BL + map.get("customergroup") +





                            BR + this.MATERIAL + BL + map.get("material") +





                            BR + this.MATERIALGROUP + BL + map.get("materialgroup") +





                            BR + this.CURRENCY + BL + map.get("currency") +





                            BR + this.ISTAX + BL + map.get("istax"));
        }

        // Purchase filter text puts a supplier line where the sale text has customer and customer
        // group, and it has no material-group line. This matches the keys getLogValueMap fills for
        // PUR.
        if (AdjustLogTypeEnum.PUR.getValue().equals(logType)) {
            adjustLog.set("filtercondition",

                    logTypeCN + BL + map.get("org") +





                            BR + this.PRICELISTTYPE + BL + map.get("pricelisttype") +





                            BR + this.GROUP + BL + map.get("group") +





                            BR + this.SUPPLIERID + BL + map.get("supplierid") +





                            BR + this.MATERIAL + BL + map.get("material") +





                            BR + this.CURRENCY + BL + map.get("currency") +





                            BR + this.ISTAX + BL + map.get("istax"));
        }

        // The istax flag chooses either the tax-inclusive price line or the plain price line. The
        // ternary is in parentheses so each branch ends with its own BR before the tax-rate line.
        // Floor and ceiling lines carry a mode and a value. The two date lines follow, and the
        // text ends with a trailing BR.
        adjustLog.set("batchadjustment",

                (!bill.getBoolean("istax")
                        ?this.PRICE + BL + getAdjustMode(bill, "priceadjmode") + BL + map.get("price") + BR

                        :this.PRICEANDTAX + BL + getAdjustMode(bill, "priceandtaxadjmode") + BL + map.get("priceandtax") +

                        BR) + this.TAXRATE + BL + map.get("taxrate") +

                        BR + this.PRICEFLOOR + BL + getAdjustMode(bill, "priceflooradjmode") + BL + map.get("pricefloor") +

                        BR + this.PRICECEILING + BL + getAdjustMode(bill, "priceceilingadjmode") + BL + map.get("priceceiling") + BR +

                        this.PRICEEFFECTDATE + BL + map.get("priceeffectdate") + BR + this.PRICEEXPIRYDATE + BL + map.get("priceexpirydate") + BR);


        return adjustLog;
    }

    /**
     * Returns " " when the value field and its "upper" and "downper" companions are all zero, that
     * is, when nothing was entered for that price. Otherwise it returns the localized mode. An
     * unlisted field name also yields " ". All three amounts must be non-null, because
     * BigDecimal.compareTo(null) throws NullPointerException.
     */
    private String getAdjustMode(DynamicObject bill, String adjustModeField) {
        String adjustMode = " ";
        switch (adjustModeField) {
            case "priceadjmode":
                // Example: price 0, priceupper 0 and pricedownper 0 leave " ". If pricedownper is
                // 5, the stored priceadjmode is translated instead.
                if (BigDecimal.ZERO.compareTo(bill.getBigDecimal("price")) == 0 &&

                        BigDecimal.ZERO.compareTo(bill.getBigDecimal("priceupper")) == 0 &&

                        BigDecimal.ZERO.compareTo(bill.getBigDecimal("pricedownper")) == 0) {
                    break;
                }
                // The earlier zero check keeps a stored mode from being shown for a price that was
                // never adjusted.
                adjustMode = getLocalDescription(bill.getString(adjustModeField));
                break;
            case "priceandtaxadjmode":
                if (BigDecimal.ZERO.compareTo(bill.getBigDecimal("priceandtax")) == 0 &&

                        BigDecimal.ZERO.compareTo(bill.getBigDecimal("priceandtaxupper")) == 0 &&

                        BigDecimal.ZERO.compareTo(bill.getBigDecimal("priceandtaxdownper")) == 0) {
                    break;
                }
                adjustMode = getLocalDescription(bill.getString(adjustModeField));
                break;
            case "priceflooradjmode":
                if (BigDecimal.ZERO.compareTo(bill.getBigDecimal("pricefloor")) == 0 &&

                        BigDecimal.ZERO.compareTo(bill.getBigDecimal("pricefloorupper")) == 0 &&

                        BigDecimal.ZERO.compareTo(bill.getBigDecimal("pricefloordownper")) == 0) {
                    break;
                }
                adjustMode = getLocalDescription(bill.getString(adjustModeField));
                break;
            case "priceceilingadjmode":
                if (BigDecimal.ZERO.compareTo(bill.getBigDecimal("priceceiling")) == 0 &&

                        BigDecimal.ZERO.compareTo(bill.getBigDecimal("priceceilingupper")) == 0 &&

                        BigDecimal.ZERO.compareTo(bill.getBigDecimal("priceceilingdownper")) == 0) {
                    break;
                }
                adjustMode = getLocalDescription(bill.getString(adjustModeField));
                break;
            default:
                break;
        }
        return adjustMode;
    }

    /**
     * Converts bill references to names and amounts or dates to strings, putting " " wherever a
     * value is missing. Customer-related keys are filled only for SALE and supplier only for PUR;
     * every other key is always present. Initial capacity 16 covers the at most eighteen entries
     * with little rehashing.
     */
    private Map<String, String> getLogValueMap(DynamicObject bill, String logType) {
        Map<String, String> map = new HashMap<String, String>(16);

        DynamicObject org = (DynamicObject)bill.get("org");
        if (org != null) {
            String orgName = org.getString("name");
            map.put("org", orgName);
        } else {
            map.put("org", " ");
        }
        DynamicObject pricelisttype = (DynamicObject)bill.get("pricelisttype");
        if (pricelisttype != null) {
            String pricelisttypeName = pricelisttype.getString("name");
            map.put("pricelisttype", pricelisttypeName);
        } else {
            map.put("pricelisttype", " ");
        }
        DynamicObject group = (DynamicObject)bill.get("group");
        if (group != null) {
            String groupName = group.getString("name");
            map.put("group", groupName);
        } else {
            map.put("group", " ");
        }
        DynamicObject material = (DynamicObject)bill.get("material");
        if (material != null) {
            // The material name comes from its masterid reference, so a material that is set must
            // carry a non-null masterid.
            DynamicObject masterid = material.getDynamicObject("masterid");
            String materialName = masterid.getString("name");
            map.put("material", materialName);
        } else {
            map.put("material", " ");
        }

        // Customer, customer group and material group are read only for sale bills. The purchase
        // map lacks these keys, but the purchase filter text never reads them.
        if (AdjustLogTypeEnum.SALE.getValue().equals(logType)) {
            DynamicObject customer = (DynamicObject)bill.get("customer");
            if (customer != null) {
                String customerName = customer.getString("name");
                map.put("customer", customerName);
            } else {
                map.put("customer", " ");
            }
            DynamicObject customerGroup = (DynamicObject)bill.get("customergroup");
            if (customerGroup != null) {
                String customerGroupName = customerGroup.getString("name");
                map.put("customergroup", customerGroupName);
            } else {
                map.put("customergroup", " ");
            }
            DynamicObject materialGroup = (DynamicObject)bill.get("materialgroup");
            if (materialGroup != null) {
                String materialGroupName = materialGroup.getString("name");
                map.put("materialgroup", materialGroupName);
            } else {
                map.put("materialgroup", " ");
            }
        }

        if (AdjustLogTypeEnum.PUR.getValue().equals(logType)) {
            DynamicObject supplierId = (DynamicObject)bill.get("supplierid");
            if (supplierId != null) {
                String supplierIdName = supplierId.getString("name");
                map.put("supplierid", supplierIdName);
            } else {
                map.put("supplierid", " ");
            }
        }

        DynamicObject currency = (DynamicObject)bill.get("currency");
        // The default scale is 10 decimals when the bill has no currency. Otherwise the currency's
        // priceprecision is used.
        int precision = 10;
        if (currency != null) {
            precision = currency.getInt("priceprecision");
            String currencyName = currency.getString("name");
            map.put("currency", currencyName);
        } else {
            map.put("currency", " ");
        }
        DynamicObject taxrate = (DynamicObject)bill.get("taxrate");
        if (taxrate != null) {
            String taxrateName = taxrate.getString("name");
            map.put("taxrate", taxrateName);
        } else {
            map.put("taxrate", " ");
        }
        // The flag is unboxed directly, so istax must be set on the bill or a NullPointerException
        // is thrown.
        Boolean istax = (Boolean)bill.get("istax");
        if (istax.booleanValue()) {
            map.put("istax", ResManager.loadKDString("是", "PriceAdjustLogAssemble_23", "scmc-plat-business", new Object[0]));
        } else {
            map.put("istax", ResManager.loadKDString("否", "PriceAdjustLogAssemble_24", "scmc-plat-business", new Object[0]));
        }
        // Only a positive adjusted value is shown; null, zero or negative gives " ". In percentage
        // modes the value keeps its own scale. Any other mode is rounded HALF_UP to the currency
        // precision, for example 12.345 with precision 2 becomes 12.35, while UPPERCENT 5.125
        // stays 5.125.
        BigDecimal price = PriceAdjustHelper.getPriceValue("adjprice", bill);
        if (price != null && price.compareTo(BigDecimal.ZERO) > 0) {
            if (!PriceAdjustModelEnum.UPPERCENT.getValue().equals(bill.getString("priceadjmode")) && !
                    PriceAdjustModelEnum.DOWNPERCENT.getValue().equals(bill.getString("priceadjmode"))) {
                price = price.setScale(precision, RoundingMode.HALF_UP);
            }
            map.put("price", price.toString());
        }
        else {
            map.put("price", " ");
        }
        // The same rule as for price, keyed on the tax-inclusive mode field.
        BigDecimal priceandtax = PriceAdjustHelper.getPriceValue("adjpriceandtax", bill);
        if (priceandtax != null && priceandtax.compareTo(BigDecimal.ZERO) > 0) {
            if (!PriceAdjustModelEnum.UPPERCENT.getValue().equals(bill.getString("priceandtaxadjmode")) && !
                    PriceAdjustModelEnum.DOWNPERCENT.getValue().equals(bill.getString("priceandtaxadjmode"))) {
                priceandtax = priceandtax.setScale(precision, RoundingMode.HALF_UP);
            }
            map.put("priceandtax", priceandtax.toString());
        }
        else {
            map.put("priceandtax", " ");
        }
        // The same rule, applied to the price floor and its mode.
        BigDecimal pricefloor = PriceAdjustHelper.getPriceValue("adjpricefloor", bill);
        if (pricefloor != null && pricefloor.compareTo(BigDecimal.ZERO) > 0) {
            if (!PriceAdjustModelEnum.UPPERCENT.getValue().equals(bill.getString("priceflooradjmode")) && !
                    PriceAdjustModelEnum.DOWNPERCENT.getValue().equals(bill.getString("priceflooradjmode"))) {
                pricefloor = pricefloor.setScale(precision, RoundingMode.HALF_UP);
            }
            map.put("pricefloor", pricefloor.toString());
        } else {
            map.put("pricefloor", " ");
        }
        // The same rule, applied to the price ceiling and its mode.
        BigDecimal priceceiling = PriceAdjustHelper.getPriceValue("adjpriceceiling", bill);
        if (priceceiling != null && priceceiling.compareTo(BigDecimal.ZERO) > 0) {
            if (!PriceAdjustModelEnum.UPPERCENT.getValue().equals(bill.getString("priceceilingadjmode")) && !
                    PriceAdjustModelEnum.DOWNPERCENT.getValue().equals(bill.getString("priceceilingadjmode"))) {
                priceceiling = priceceiling.setScale(precision, RoundingMode.HALF_UP);
            }
            map.put("priceceiling", priceceiling.toString());
        } else {
            map.put("priceceiling", " ");
        }

        // A new formatter is created on each call and keeps only the day part of each date,
        // dropping the time.
        Format formatter = new SimpleDateFormat("yyyy-MM-dd");
        Date priceEffectDate = (Date)bill.get("priceeffectdate");
        if (priceEffectDate != null) {
            String effectDate = formatter.format(priceEffectDate);
            map.put("priceeffectdate", effectDate);
        } else {
            map.put("priceeffectdate", " ");
        }
        // The expiry date is read through getDate, while the effect date is cast; a null for
        // either is rendered as " ".
        Date priceExpiryDate = bill.getDate("priceexpirydate");
        if (priceExpiryDate != null) {
            String expiryDate = formatter.format(priceExpiryDate);
            map.put("priceexpirydate", expiryDate);
        } else {
            map.put("priceexpirydate", " ");
        }
        return map;
    }
}
