/*
 * Switches the measurement unit on the entries of bills produced by a bill conversion, and
 * rescales their quantities and prices to match. afterConvert sorts the target bills by their
 * unitsrctype value. Bills marked MAINBILLUNIT take each entry's new unit from the linked core
 * bill entry, which is queried in bulk per core entity. Bills marked BIZUNIT take it from a unit
 * field on the material's info record. The target's field names are probed from its metadata and
 * kept in the shared CommonContext property mapping, which is cleared once a run finds bills to
 * convert and then read by every later step. convertQtyAndPriceInfo converts quantity, prices and
 * discount with the material's unit conversion fraction, recomputes price or tax-inclusive price
 * from the tax rate, and ends with the afterUnitConvert hook for subclasses.
 */
package kd.mpscmm.msbd.botp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.business.helper.BillQuantityHelper;
import kd.mpscmm.msbd.business.helper.MaterialHelper;
import kd.mpscmm.msbd.common.context.CommonContext;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;

/**
 * 计量单位切换
 */
public class BillUnitConvertPlugin extends AbstractConvertPlugIn {
    /**
     * Scale, in decimal places, for every converted price, tax-inclusive price and discount rate.
     * Quantities instead use the precision of the target unit.
     */
    private static final int CUR_PRICEPRECISION = 10;
    /**
     * Regex for a literal dot, because String.split takes a regular expression. It splits a dotted
     * base-unit path such as material.baseunit into its two parts.
     */
    private static final String SPLIT_DONT = "\\.";
    private static final Log log = LogFactory.getLog(BillUnitConvertPlugin.class);
    /**
     * Maps the base entity behind the target's material field to the unit field read from that
     * record for BIZUNIT bills. When the material field points at an entity not listed here,
     * BIZUNIT bills get no new unit.
     */
    public static Map<String, String> materialInfoMap = new HashMap();
    /**
     * Pairs each target entry-level mapping key with the core-bill mapping key of the same
     * meaning. Both keys are looked up in the property mapping to get real field names; the pairs
     * are read only when price data is copied from the core bill.
     */
    public static Map<String, String> mainBillToEntryFieldMapping = new HashMap();
    /**
     * Same pairing for header-level fields: the value is read from the core row without an entry
     * prefix and written on the target entry's parent bill.
     */
    public static Map<String, String> mainBillToBillFieldMapping = new HashMap();

    static {
        // Each material info entity is paired with the unit field of the matching kind stored on
        // it.
        BillUnitConvertPlugin
            .materialInfoMap
            .put(
                "bd_materialinventoryinfo",
                "inventoryunit");
        BillUnitConvertPlugin
            .materialInfoMap
            .put(
                "bd_materialmftinfo",
                "mftunit");
        BillUnitConvertPlugin
            .materialInfoMap
            .put(
                "bd_materialpurchaseinfo",
                "purchaseunit");
        BillUnitConvertPlugin
            .materialInfoMap
            .put(
                "bd_materialsalinfo",
                "salesunit");

        // Price, tax-inclusive price, discount type, discount rate, tax rate ID and tax rate are
        // the entry-level pairs; only the discount type is translated on the way, by
        // trasnferDiscountTypeValue.
        BillUnitConvertPlugin.mainBillToEntryFieldMapping.put(
            UnitConvertPluginConstant.PRICEKEY,
            UnitConvertPluginMainBillConstant.MAINBILL_PRICEKEY);
        BillUnitConvertPlugin.mainBillToEntryFieldMapping.put(
            UnitConvertPluginConstant.TAXPRICEKEY,
            UnitConvertPluginMainBillConstant.MAINBILL_TAXPRICEKEY);
        BillUnitConvertPlugin.mainBillToEntryFieldMapping.put(
            UnitConvertPluginConstant.DISCOUNTTYPEKEY,
            UnitConvertPluginMainBillConstant.MAINBILL_DISCOUNTTYPEKEY);
        BillUnitConvertPlugin.mainBillToEntryFieldMapping.put(
            UnitConvertPluginConstant.DISCOUNTRATEKEY,
            UnitConvertPluginMainBillConstant.MAINBILL_DISCOUNTRATEKEY);
        BillUnitConvertPlugin.mainBillToEntryFieldMapping.put(
            UnitConvertPluginConstant.TAXRATEIDKEY,
            UnitConvertPluginMainBillConstant.MAINBILL_TAXRATEID);
        BillUnitConvertPlugin.mainBillToEntryFieldMapping.put(
            UnitConvertPluginConstant.TAXRATEKEY,
            UnitConvertPluginMainBillConstant.MAINBILL_TAXRATE);

        // The is-tax flag is the only header-level pair.
        BillUnitConvertPlugin.mainBillToBillFieldMapping.put(
            UnitConvertPluginConstant.ISTAXKEY,
            UnitConvertPluginMainBillConstant.MAINBILL_ISTAXKEY);
    }

    /**
     * Keys under which the target bill's resolved field names are stored in the CommonContext
     * property mapping; the values here are key strings, not field names.
     */
    static class UnitConvertPluginConstant {
        public static String MATERIALKEY = "MATERIAL";
        public static String QTYKEY = "QTY";
        public static String UNITKEY = "UNIT";
        public static String BASEQTYKEY = "BASEQTY";
        public static String BASEUNITKEY = "BASEUNIT";
        public static String MAINBILLENTITYKEY = "MAINBILLENTITY";
        public static String MAINBILLIDKEY = "MAINBILLID";
        public static String MAINBILLENTRYIDKEY = "MAINBILLENTRYID";
        public static String PRICEKEY = "PRICE";
        public static String TAXPRICEKEY = "TAXPRICE";
        public static String CURRENCYKEY = "CURRENCY";
        public static String ISTAXKEY = "ISTAX";
        public static String TAXRATEIDKEY = "TAXRATEID";
        public static String TAXRATEKEY = "TAXRATE";
        public static String DISCOUNTTYPEKEY = "DISCOUNTTYPE";
        public static String DISCOUNTRATEKEY = "DISCOUNTRATE";
    }

    /**
     * Keys for the core bill's field names in the same shared mapping. The MAINBILL_ prefix keeps
     * them apart from the target keys, so both sets can sit in one map.
     */
    static class UnitConvertPluginMainBillConstant {
        public static String MAINBILL_UNITKEY = "MAINBILL_UNITKEY";
        public static String MAINBILL_PRICEKEY = "MAINBILL_PRICEKEY";
        public static String MAINBILL_TAXPRICEKEY =
            "MAINBILL_TAXPRICEKEY";
        public static String MAINBILL_ISTAXKEY = "MAINBILL_ISTAXKEY";
        public static String MAINBILL_TAXRATEID = "MAINBILL_TAXRATEID";
        public static String MAINBILL_TAXRATE = "MAINBILL_TAXRATE";
        public static String MAINBILL_DISCOUNTTYPEKEY =
            "MAINBILL_DISCOUNTTYPEKEY";
        public static String MAINBILL_DISCOUNTRATEKEY =
            "MAINBILL_DISCOUNTRATEKEY";
    }

    /**
     * Fills the shared mapping with the target's field names, calling a probe only while its key
     * is absent, so a name already present is kept. Every later lookup comes through here, so each
     * probe runs once per key until clearMappingInfo empties the map.
     */
    protected CommonContext getCommonContext() {
        CommonContext commonContext = CommonContext.get();
        Map<String, String> ProperytMapping =
            commonContext.getProperytMapping();
        if (ProperytMapping
            .get(UnitConvertPluginConstant.MATERIALKEY) == null) {
            ProperytMapping.put(
                UnitConvertPluginConstant.MATERIALKEY,
                getMaterial());
        }
        if (ProperytMapping.get(UnitConvertPluginConstant.QTYKEY) == null) {
            ProperytMapping.put(
                UnitConvertPluginConstant.QTYKEY,
                getQty());
        }
        if (ProperytMapping.get(UnitConvertPluginConstant.UNITKEY) == null) {
            ProperytMapping.put(
                UnitConvertPluginConstant.UNITKEY,
                getUnit());
        }
        if (ProperytMapping.get(UnitConvertPluginConstant.BASEQTYKEY) == null) {
            ProperytMapping.put(
                UnitConvertPluginConstant.BASEQTYKEY,
                getBaseQty());
        }
        if (ProperytMapping
            .get(UnitConvertPluginConstant.BASEUNITKEY) == null) {
            ProperytMapping.put(
                UnitConvertPluginConstant.BASEUNITKEY,
                getBaseUnit());
        }
        if (ProperytMapping.get(UnitConvertPluginConstant.PRICEKEY) == null) {
            ProperytMapping.put(
                UnitConvertPluginConstant.PRICEKEY,
                getPrice());
        }
        if (ProperytMapping
            .get(UnitConvertPluginConstant.TAXPRICEKEY) == null) {
            ProperytMapping.put(
                UnitConvertPluginConstant.TAXPRICEKEY,
                getTaxPrice());
        }
        if (ProperytMapping
            .get(UnitConvertPluginConstant.CURRENCYKEY) == null) {
            ProperytMapping.put(
                UnitConvertPluginConstant.CURRENCYKEY,
                getCurrency());
        }
        if (ProperytMapping.get(UnitConvertPluginConstant.ISTAXKEY) == null) {
            ProperytMapping.put(
                UnitConvertPluginConstant.ISTAXKEY,
                getIsTax());
        }
        if (ProperytMapping
            .get(UnitConvertPluginConstant.TAXRATEIDKEY) == null) {
            ProperytMapping.put(
                UnitConvertPluginConstant.TAXRATEIDKEY,
                getTaxRateID());
        }
        if (ProperytMapping.get(UnitConvertPluginConstant.TAXRATEKEY) == null) {
            ProperytMapping.put(
                UnitConvertPluginConstant.TAXRATEKEY,
                getTaxRate());
        }
        if (ProperytMapping
            .get(UnitConvertPluginConstant.DISCOUNTTYPEKEY) == null) {
            ProperytMapping.put(
                UnitConvertPluginConstant.DISCOUNTTYPEKEY,
                getDiscountType());
        }
        if (ProperytMapping
            .get(UnitConvertPluginConstant.DISCOUNTRATEKEY) == null) {
            ProperytMapping.put(
                UnitConvertPluginConstant.DISCOUNTRATEKEY,
                getDiscountRate());
        }
        // The three core-bill link fields are always resolved, although afterConvert checks them
        // only when some bill takes its unit from the core bill.
        if (ProperytMapping
            .get(UnitConvertPluginConstant.MAINBILLENTITYKEY) == null) {
            ProperytMapping.put(
                UnitConvertPluginConstant.MAINBILLENTITYKEY,
                getMainBillEntity());
        }
        if (ProperytMapping
            .get(UnitConvertPluginConstant.MAINBILLIDKEY) == null) {
            ProperytMapping.put(
                UnitConvertPluginConstant.MAINBILLIDKEY,
                getMainBillID());
        }
        if (ProperytMapping
            .get(UnitConvertPluginConstant.MAINBILLENTRYIDKEY) == null) {
            ProperytMapping.put(
                UnitConvertPluginConstant.MAINBILLENTRYIDKEY,
                getMainBillEntryID());
        }
        // Returns the shared context itself; callers read and write its live mapping.
        return commonContext;
    }

    /**
     * Resolves the core bill's field names for the given entity into the shared mapping. As in
     * getCommonContext, only absent keys are filled, so after the first call the names stay those
     * found for the first entity passed in, until the mapping is cleared. getMainBillUnitField
     * throws when that entity has no unit field.
     */
    protected CommonContext getMainBillContext(String mainBillEntity) {
        CommonContext commonContext = CommonContext.get();
        Map<String, String> ProperytMapping =
            commonContext.getProperytMapping();
        if (ProperytMapping
            .get(UnitConvertPluginMainBillConstant.MAINBILL_UNITKEY) == null) {
            ProperytMapping.put(
                UnitConvertPluginMainBillConstant.MAINBILL_UNITKEY,
                getMainBillUnitField(mainBillEntity));
        }
        if (ProperytMapping
            .get(UnitConvertPluginMainBillConstant.MAINBILL_PRICEKEY) == null) {
            ProperytMapping.put(
                UnitConvertPluginMainBillConstant.MAINBILL_PRICEKEY,
                getMainBillPriceField(mainBillEntity));
        }
        if (ProperytMapping.get(
            UnitConvertPluginMainBillConstant.MAINBILL_TAXPRICEKEY) == null) {
            ProperytMapping.put(
                UnitConvertPluginMainBillConstant.MAINBILL_TAXPRICEKEY,
                getMainBillTaxPriceField(mainBillEntity));
        }
        if (ProperytMapping.get(
            UnitConvertPluginMainBillConstant.MAINBILL_DISCOUNTTYPEKEY) == null) {
            ProperytMapping.put(
                UnitConvertPluginMainBillConstant.MAINBILL_DISCOUNTTYPEKEY,
                getMainBillDiscountTypeField(mainBillEntity));
        }
        if (ProperytMapping.get(
            UnitConvertPluginMainBillConstant.MAINBILL_DISCOUNTRATEKEY) == null) {
            ProperytMapping.put(
                UnitConvertPluginMainBillConstant.MAINBILL_DISCOUNTRATEKEY,
                getMainBillDiscountRateField(mainBillEntity));
        }
        if (ProperytMapping
            .get(UnitConvertPluginMainBillConstant.MAINBILL_TAXRATEID) == null) {
            ProperytMapping.put(
                UnitConvertPluginMainBillConstant.MAINBILL_TAXRATEID,
                getMainBillTaxRateIDField(mainBillEntity));
        }
        if (ProperytMapping
            .get(UnitConvertPluginMainBillConstant.MAINBILL_TAXRATE) == null) {
            ProperytMapping.put(
                UnitConvertPluginMainBillConstant.MAINBILL_TAXRATE,
                getMainBillTaxRateField(mainBillEntity));
        }
        if (ProperytMapping
            .get(UnitConvertPluginMainBillConstant.MAINBILL_ISTAXKEY) == null) {
            ProperytMapping.put(
                UnitConvertPluginMainBillConstant.MAINBILL_ISTAXKEY,
                getMainBillIsTaxField(mainBillEntity));
        }
        return commonContext;
    }

    /**
     * 是否启用计量单位切换的换算率处进行缓存
     * 默认启用缓存
     *
     * @return boolean
     */
    protected boolean isMuConvFromCache() {
        // Passed as the cache flag to every MaterialHelper.getMUConvFraction call; a subclass can
        // override it to return false.
        return true;
    }

    /**
     * 主要用于各单据，扩展字段的转换（如：自由项）
     *
     * @param afterConvertEntryInfo 分录单据体数据包
     * @param muBaseConv            基本单位到数量单位的换算率
     * @param muConv                原单位到目标单位的换算率
     * @param beforeUnit            原单位
     * @param convertUnit           目标单位
     * @param mainBillEntryInfo     源单分录数据包
     */
    protected void afterUnitConvert(DynamicObject afterConvertEntryInfo, int[] muBaseConv,
                                    int[] muConv, DynamicObject beforeUnit, DynamicObject convertUnit, DynamicObject mainBillEntryInfo) {

    }

    /**
     * Header field of the target bill whose value decides where the new unit comes from:
     * MAINBILLUNIT, BIZUNIT, or blank or NULL for no switch.
     */
    private String getUnitSource() {
        return "unitsrctype";
    }


    /**
     * 物料字段标识
     *
     * @return
     */
    private String getMaterial() {
        // Probes the target type for the known material field names in a fixed order and takes the
        // first match. When none exists it still returns material, and afterConvert then stops
        // with an error naming that missing field.
        BillEntityType tgtMainType = getTgtMainType();
        if (tgtMainType.getAllFields().containsKey("material")) {
            return "material";
        } else if (tgtMainType.getAllFields().containsKey("e_material")) {
            return "e_material";
        } else if (tgtMainType.getAllFields().containsKey("materialid")) {
            return "materialid";
        } else if (tgtMainType.getAllFields().containsKey("materialmasterid")) {
            return "materialmasterid";
        }
        return "material";
    }

    /**
     * 币别字段标识
     *
     * @return
     */
    private String getCurrency() {
        // The first match wins, so a target with both settlecurrency and currency uses
        // settlecurrency.
        BillEntityType tgtMainType = getTgtMainType();
        if (tgtMainType.getAllFields().containsKey("settlecurrency")) {
            return "settlecurrency";
        } else if (tgtMainType.getAllFields().containsKey("currency")) {
            return "currency";
        } else if (tgtMainType.getAllFields().containsKey("settlecurrencyid")) {
            return "settlecurrencyid";
        } else if (tgtMainType.getAllFields().containsKey("curr")) {
            return "curr";
        } else if (tgtMainType.getAllFields().containsKey("settlescurrency")) {
            return "settlescurrency";
        }
        // An empty result means no currency field; afterConvert rejects that whenever a price or
        // tax-inclusive price field was found.
        return "";
    }

    /**
     * 是否含税字段标识
     *
     * @return
     */
    private String getIsTax() {
        // Returns empty when neither name exists, which skips the tax recomputation in
        // convertQtyAndPriceInfo.
        BillEntityType tgtMainType = getTgtMainType();
        if (tgtMainType.getAllFields().containsKey("istax")) {
            return "istax";
        } else if (tgtMainType.getAllFields().containsKey("isincludetax")) {
            return "isincludetax";
        }
        return "";
    }


    private String getMainBillEntity() {
        // Entity-key field on the target entry that names the linked core bill. The default
        // returned when nothing matches fails afterConvert's existence check for MAINBILLUNIT
        // bills.
        BillEntityType tgtMainType = getTgtMainType();
        if (tgtMainType.getAllFields().containsKey("mainbillentity")) {
            return "mainbillentity";
        } else if (tgtMainType.getAllFields().containsKey("e_corebilltype")) {
            return "e_corebilltype";
        } else if (tgtMainType.getAllFields().containsKey("corebilltype")) {
            return "corebilltype";
        }
        return "mainbillentity";
    }

    private String getMainBillID() {
        // ID of the linked core bill header, collected per entity to build the bulk query filter.
        BillEntityType tgtMainType = getTgtMainType();
        if (tgtMainType.getAllFields().containsKey("mainbillid")) {
            return "mainbillid";
        } else if (tgtMainType.getAllFields().containsKey("corebillid")) {
            return "corebillid";
        } else if (tgtMainType.getAllFields().containsKey("e_corebillid")) {
            return "e_corebillid";
        }
        return "mainbillid";
    }

    private String getMainBillEntryID() {
        // Core bill entry ID on the target entry, used with the entity key to find the matching
        // queried core row.
        BillEntityType tgtMainType = getTgtMainType();
        if (tgtMainType.getAllFields().containsKey("mainbillentryid")) {
            return "mainbillentryid";
        } else if (tgtMainType.getAllFields().containsKey("corebillentryid")) {
            return "corebillentryid";
        } else if (tgtMainType.getAllFields().containsKey("e_corebillentryid")) {
            return "e_corebillentryid";
        }
        return "mainbillid";
    }

    /**
     * 数量字段标识
     *
     * @return
     */
    private String getQty() {
        // Falls back to qty rather than empty, so afterConvert's required-field check reports qty
        // as missing when no candidate exists.
        BillEntityType tgtMainType = getTgtMainType();
        if (tgtMainType.getAllFields().containsKey("qty")) {
            return "qty";
        } else if (tgtMainType.getAllFields().containsKey("e_quantity")) {
            return "e_quantity";
        } else if (tgtMainType.getAllFields().containsKey("reqqty")) {
            return "reqqty";
        } else if (tgtMainType.getAllFields().containsKey("quantity")) {
            return "quantity";
        }
        return "qty";
    }

    /**
     * 基本数量字段标识
     *
     * @return
     */
    private String getBaseQty() {
        // Base quantity candidates in priority order.
        BillEntityType tgtMainType = getTgtMainType();
        if (tgtMainType.getAllFields().containsKey("baseqty")) {
            return "baseqty";
        } else if (tgtMainType.getAllFields().containsKey("e_baseunitqty")) {
            return "e_baseunitqty";
        } else if (tgtMainType.getAllFields().containsKey("reqbaseqty")) {
            return "reqbaseqty";
        } else if (tgtMainType.getAllFields().containsKey("basicqty")) {
            return "basicqty";
        }
        // Empty means no base quantity, so convertQtyAndPriceInfo always converts from the entry's
        // own unit and quantity.
        return "";
    }

    /**
     * 单价字段标识
     *
     * @return
     */
    private String getPrice() {
        // Empty when the target has no price field. That turns off the price checks in
        // afterConvert and the price rescaling in convertQtyAndPriceInfo.
        BillEntityType tgtMainType = getTgtMainType();
        if (tgtMainType.getAllFields().containsKey("price")) {
            return "price";
        } else if (tgtMainType.getAllFields().containsKey("e_unitprice")) {
            return "e_unitprice";
        }
        return "";
    }

    /**
     * 税率ID字段标识
     *
     * @return
     */
    private String getTaxRateID() {
        // A single fixed name is tried; empty disables the tax rate ID pair in the copy branch.
        BillEntityType tgtMainType = getTgtMainType();
        if (tgtMainType.getAllFields().containsKey("taxrateid")) {
            return "taxrateid";
        }
        return "";
    }

    /**
     * 税率字段标识
     *
     * @return
     */
    private String getTaxRate() {
        // An empty tax rate name skips the recomputation of price or tax-inclusive price after
        // rescaling.
        BillEntityType tgtMainType = getTgtMainType();
        if (tgtMainType.getAllFields().containsKey("taxrate")) {
            return "taxrate";
        }
        return "";
    }

    /**
     * 含税单价字段标识
     *
     * @return
     */
    private String getTaxPrice() {
        // priceandtax is tried before taxprice, e_taxunitprice and pricetax.
        BillEntityType tgtMainType = getTgtMainType();
        if (tgtMainType.getAllFields().containsKey("priceandtax")) {
            return "priceandtax";
        } else if (tgtMainType.getAllFields().containsKey("taxprice")) {
            return "taxprice";
        } else if (tgtMainType.getAllFields().containsKey("e_taxunitprice")) {
            return "e_taxunitprice";
        } else if (tgtMainType.getAllFields().containsKey("pricetax")) {
            return "pricetax";
        }
        return "";
    }

    /**
     * 折扣类型标识
     *
     * @return
     */
    private String getDiscountType() {
        // Discount type decides whether the discount rate is rescaled; empty means it never is.
        BillEntityType tgtMainType = getTgtMainType();
        if (tgtMainType.getAllFields().containsKey("discounttype")) {
            return "discounttype";
        } else if (tgtMainType.getAllFields().containsKey("e_discountmode")) {
            return "e_discountmode";
        } else if (tgtMainType.getAllFields().containsKey("discountmode")) {
            return "discountmode";
        }
        return "";
    }

    /**
     * 单位折扣标识
     *
     * @return
     */
    private String getDiscountRate() {
        // Discount rate field rescaled with the price fraction for some discount types.
        BillEntityType tgtMainType = getTgtMainType();
        if (tgtMainType.getAllFields().containsKey("discountrate")) {
            return "discountrate";
        } else if (tgtMainType.getAllFields().containsKey("e_discountrate")) {
            return "e_discountrate";
        }
        return "";
    }

    /**
     * Defaults to unit when no candidate exists, which afterConvert then reports as a missing unit
     * field.
     */
    private String getUnit() {
        BillEntityType tgtMainType = getTgtMainType();
        if (tgtMainType.getAllFields().containsKey("unit")) {
            return "unit";
        } else if (tgtMainType.getAllFields().containsKey("e_measureunit")) {
            return "e_measureunit";
        } else if (tgtMainType.getAllFields().containsKey("measureunit")) {
            return "measureunit";
        }
        return "unit";
    }

    /**
     * Looks for a base unit field on the target first. Failing that, when the material field
     * points straight at bd_material, it returns the dotted path of that field plus .baseunit,
     * e.g. material.baseunit, which getBaseUnitValue follows through the material record.
     * Otherwise it returns empty, meaning no base unit.
     */
    private String getBaseUnit() {
        BillEntityType tgtMainType = getTgtMainType();
        if (tgtMainType.getAllFields().containsKey("baseunit")) {
            return "baseunit";
        } else if (tgtMainType.getAllFields().containsKey("e_baseunit")) {
            return "e_baseunit";
        } else if (tgtMainType.getAllFields().containsKey("basicunit")) {
            return "basicunit";
        }
        // 物料基本单位
        BasedataProp materialProp =
            (BasedataProp) tgtMainType.getAllFields().get(getMaterial());
        // The base entity of the material field decides whether the material record itself carries
        // the base unit.
        String materialInfoEntity = materialProp.getBaseEntityId();
        if ("bd_material".equals(materialInfoEntity)) {
            return new StringBuilder(getMaterial()).append(".baseunit").toString();
        }
        return "";
    }

    /**
     * Name of the entity that owns the material field, i.e. the entry collection iterated for each
     * bill; null when the material field is not on the target.
     */
    private String getBillEntry() {
        String materialField =
            getCommonContext().getProperytMapping().get(UnitConvertPluginConstant.MATERIALKEY);
        BillEntityType tgtMainType = getTgtMainType();
        if (tgtMainType.getAllFields().containsKey(materialField)) {
            return tgtMainType.getAllFields().get(materialField).getParent().getName();
        }
        return null;
    }



    /**
     * The core bill must have a field named unit. Otherwise a KDBizException naming the core bill
     * and the field aborts the whole conversion.
     */
    private String getMainBillUnitField(String mainBillEntity) {
        MainEntityType mainBillType =
            EntityMetadataCache.getDataEntityType(mainBillEntity);
        if (!mainBillType.getAllFields().containsKey("unit")) {
            //核心单据%1$s：标识%2$s不存在，请确认对应的字段标识。
            String mainBillUnitExistsMsg =
                String.format(ResManager.loadKDString("核心单据%1$s：标识%2$s不存在，请确认对应的字段标识。", "BillUnitConvertPlugin_0",
                    "mpscmm-msbd-common", new Object[] {}),mainBillType.getName() ,
                    "unit");
            throw new KDBizException(mainBillUnitExistsMsg);
        }
        return "unit";
    }

    /**
     * Each remaining core-bill probe tries one fixed name and returns empty when the core bill
     * lacks it; an empty name is skipped when copying.
     */
    private String getMainBillPriceField(String mainBillEntity) {
        MainEntityType mainBillType =
            EntityMetadataCache.getDataEntityType(mainBillEntity);
        if (mainBillType.getAllFields().containsKey("price")) {
            return "price";
        }
        return "";
    }

    private String getMainBillTaxPriceField(String mainBillEntity) {
        MainEntityType mainBillType =
            EntityMetadataCache.getDataEntityType(mainBillEntity);
        if (mainBillType.getAllFields().containsKey("priceandtax")) {
            return "priceandtax";
        }
        return "";
    }

    private String getMainBillDiscountTypeField(String mainBillEntity) {
        MainEntityType mainBillType =
            EntityMetadataCache.getDataEntityType(mainBillEntity);
        if (mainBillType.getAllFields().containsKey("discounttype")) {
            return "discounttype";
        }
        return "";
    }

    private String getMainBillDiscountRateField(String mainBillEntity) {
        MainEntityType mainBillType =
            EntityMetadataCache.getDataEntityType(mainBillEntity);
        if (mainBillType.getAllFields().containsKey("discountrate")) {
            return "discountrate";
        }
        return "";
    }

    private String getMainBillTaxRateIDField(String mainBillEntity) {
        MainEntityType mainBillType =
            EntityMetadataCache.getDataEntityType(mainBillEntity);
        if (mainBillType.getAllFields().containsKey("taxrateid")) {
            return "taxrateid";
        }
        return "";
    }

    private String getMainBillTaxRateField(String mainBillEntity) {
        MainEntityType mainBillType =
            EntityMetadataCache.getDataEntityType(mainBillEntity);
        if (mainBillType.getAllFields().containsKey("taxrate")) {
            return "taxrate";
        }
        return "";
    }

    private String getMainBillIsTaxField(String mainBillEntity) {
        MainEntityType mainBillType =
            EntityMetadataCache.getDataEntityType(mainBillEntity);
        if (mainBillType.getAllFields().containsKey("istax")) {
            return "istax";
        }
        return "";
    }

    /**
     * Name of the entity that owns the core bill's unit field, used as the entry prefix in select
     * names; null when that field is not found.
     */
    private String getMainBillEntry(String mainBillEntity) {
        String mainUnitlField =
            getMainBillContext(mainBillEntity).getProperytMapping()
                .get(UnitConvertPluginMainBillConstant.MAINBILL_UNITKEY);
        MainEntityType mainBillType =
            EntityMetadataCache.getDataEntityType(mainBillEntity);
        if (mainBillType.getAllFields().containsKey(mainUnitlField)) {
            return mainBillType.getAllFields().get(mainUnitlField).getParent().getName();
        }
        return null;
    }

    /**
     * Runs after the conversion has filled the target bills. It sorts bills by unit source and
     * validates the resolved field names. It then gathers, for each entry to switch, the entry,
     * its target unit and any core-bill row into three lists with matching indexes, and finally
     * converts each entry.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        // Only data entities of the target's main type are processed.
        ExtendedDataEntity[] entitys =
            entitySet.FindByEntityKey(getTgtMainType().toString());
        BillEntityType tgtMainType = getTgtMainType();
        String tgtTypeName = tgtMainType.getName();

        log.info(getLogMsg("切换单位开始"));
        // 转换分录集合
        List<DynamicObject> convertEntryInfos = new ArrayList<>();
        // 分录转换单位集合
        List<DynamicObject> convertUnitInfos = new ArrayList<>();
        // 分录核心单据信息集合
        List<DynamicObject> mainBillInfos = new ArrayList<>();
        // 来源核心单据记录集合
        List<DynamicObject> fromMainBillRecs = new ArrayList<>();
        // 来源当前应用记录集合
        List<DynamicObject> fromCurAppRecs = new ArrayList<>();

        // 获取转换来源单据信息
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            // A blank or literal NULL unit source leaves the bill's units alone; any other
            // unrecognised value is ignored too, as it matches neither branch.
            String unitSource = bill.getString(getUnitSource());
            if (StringUtils.isEmpty(unitSource) || "NULL".equals(unitSource)) {
                continue;
            }
            if ("MAINBILLUNIT".equals(unitSource)) {
                fromMainBillRecs.add(bill);
            } else if ("BIZUNIT".equals(unitSource)) {
                fromCurAppRecs.add(bill);
            }
        }
        // Returns before the mapping is cleared or any field check runs, so bills without a unit
        // source never trigger the errors below.
        if (fromMainBillRecs.size() == 0 && fromCurAppRecs.size() == 0) {
            return;
        }
        // 清空已有的字段映射
        clearMappingInfo();
        // Because the mapping was just cleared, this call probes the current target type afresh
        // instead of reusing names from an earlier run.
        Map<String, String> properytMapping = getCommonContext().getProperytMapping();
        String materialField =
            properytMapping.get(UnitConvertPluginConstant.MATERIALKEY);
            // Each check raises a KDBizException naming the target type and the missing field,
            // which stops the conversion for every bill in the set.
            if (!tgtMainType.getAllFields().containsKey(getUnitSource())) {
                //%1$s：“计量单位来源”标识%2$s不存在，请确认对应的字段标识。
                String unitSourceExistsMsg =
                    String.format(ResManager.loadKDString("%1$s：“计量单位来源”标识%2$s不存在，请确认对应的字段标识。", "BillUnitConvertPlugin_1",
                        "mpscmm-msbd-common", new Object[] {}), tgtTypeName ,
                        getUnitSource());
                throw new KDBizException(unitSourceExistsMsg);
            }
            if (!tgtMainType.getAllFields().containsKey(materialField)) {
                //%1$s：“物料”标识%2$s不存在，请确认对应的字段标识。
                String materialExistsMsg =
                    String.format(ResManager.loadKDString("%1$s：“物料”标识%2$s不存在，请确认对应的字段标识。", "BillUnitConvertPlugin_2",
                        "mpscmm-msbd-common", new Object[] {}), tgtTypeName ,
                        materialField);
                throw new KDBizException(materialExistsMsg);
            }
            if (!tgtMainType.getAllFields().containsKey(properytMapping
                .get(UnitConvertPluginConstant.UNITKEY))) {
                //%1$s：“计量单位”标识%2$s不存在，请确认对应的字段标识。
                String unitExistsMsg =
                    String.format(ResManager.loadKDString("%1$s：“计量单位”标识%2$s不存在，请确认对应的字段标识。", "BillUnitConvertPlugin_3",
                        "mpscmm-msbd-common", new Object[] {}), tgtTypeName ,
                        properytMapping.get(UnitConvertPluginConstant.UNITKEY));
                throw new KDBizException(unitExistsMsg);
            }
            if (!tgtMainType.getAllFields().containsKey(properytMapping
                .get(UnitConvertPluginConstant.QTYKEY))) {
                //%1$s：“数量”标识%2$s不存在，请确认对应的字段标识。
                String qtyExistsMsg =
                    String.format(ResManager.loadKDString("%1$s：“数量”标识%2$s不存在，请确认对应的字段标识。", "BillUnitConvertPlugin_4",
                        "mpscmm-msbd-common", new Object[] {}), tgtTypeName ,
                        properytMapping.get(UnitConvertPluginConstant.QTYKEY));
                throw new KDBizException(qtyExistsMsg);
            }
            // A price field is optional, but once named it must exist, and a currency field must
            // have been found as well.
            if (StringUtils
                .isNotEmpty(properytMapping.get(UnitConvertPluginConstant.PRICEKEY))) {
                if (!tgtMainType.getAllFields().containsKey(properytMapping
                    .get(UnitConvertPluginConstant.PRICEKEY))) {
                    //%1$s：“单价”标识%2$s不存在，请确认对应的字段标识。
                    String priceExistsMsg =
                        String.format(ResManager.loadKDString("%1$s：“单价”标识%2$s不存在，请确认对应的字段标识。", "BillUnitConvertPlugin_5",
                            "mpscmm-msbd-common", new Object[] {}), tgtTypeName ,
                            properytMapping.get(UnitConvertPluginConstant.PRICEKEY));
                    throw new KDBizException(priceExistsMsg);
                }
                // 单价字段存在时，币别标识必须设置
                if (StringUtils
                    .isEmpty(properytMapping.get(UnitConvertPluginConstant.CURRENCYKEY))) {
                    //%1$s：“币别”标识未被设置。
                    String taxPriceExistsMsg =
                        String.format(ResManager.loadKDString("%1$s：“币别”标识未被设置。", "BillUnitConvertPlugin_6",
                            "mpscmm-msbd-common", new Object[] {}),tgtTypeName);
                    throw new KDBizException(taxPriceExistsMsg);
                }
            }

            // Same rule for the tax-inclusive price: it needs a currency field.
            if (StringUtils
                .isNotEmpty(properytMapping.get(UnitConvertPluginConstant.TAXPRICEKEY))) {
                if (!tgtMainType.getAllFields().containsKey(properytMapping
                    .get(UnitConvertPluginConstant.TAXPRICEKEY))) {
                    //%1$s：“含税单价”标识%2$s不存在，请确认对应的字段标识。
                    String taxPriceExistsMsg =
                        String.format(ResManager.loadKDString("%1$s：“含税单价”标识%2$s不存在，请确认对应的字段标识。", "BillUnitConvertPlugin_7",
                            "mpscmm-msbd-common", new Object[] {}), tgtTypeName ,
                            properytMapping.get(UnitConvertPluginConstant.TAXPRICEKEY));
                    throw new KDBizException(taxPriceExistsMsg);
                }
                // 含税单价字段存在时，币别标识必须设置
                if (StringUtils
                    .isEmpty(properytMapping.get(UnitConvertPluginConstant.CURRENCYKEY))) {
                    //%1$s：“币别”标识未被设置。
                    String taxPriceExistsMsg = String.format(ResManager.loadKDString("%1$s：“币别”标识未被设置。", "BillUnitConvertPlugin_6",
                            "mpscmm-msbd-common", new Object[] {}),tgtTypeName);
                    throw new KDBizException(taxPriceExistsMsg);
                }
            }
            // Currency, discount type and discount rate are checked only when a name was resolved;
            // an empty name leaves that feature out.
            if (StringUtils.isNotEmpty(properytMapping
                .get(UnitConvertPluginConstant.CURRENCYKEY)) && !tgtMainType
                .getAllFields().containsKey(properytMapping
                .get(UnitConvertPluginConstant.CURRENCYKEY))) {
                //%1$s：“币别”标识%2$s不存在，请确认对应的字段标识。
                String currencyExistsMsg =
                    String.format(ResManager.loadKDString("%1$s：“币别”标识%2$s不存在，请确认对应的字段标识。", "BillUnitConvertPlugin_8",
                        "mpscmm-msbd-common", new Object[] {}), tgtTypeName ,
                        properytMapping.get(UnitConvertPluginConstant.CURRENCYKEY));
                throw new KDBizException(currencyExistsMsg);
            }

            if (StringUtils
                .isNotEmpty(
                    properytMapping.get(UnitConvertPluginConstant.DISCOUNTTYPEKEY))
                && !tgtMainType
                .getAllFields().containsKey(properytMapping
                    .get(UnitConvertPluginConstant.DISCOUNTTYPEKEY))) {
                //%1$s：“折扣方式”标识%2$s不存在，请确认对应的字段标识。
                String discountTypeExistsMsg =
                    String.format(ResManager.loadKDString("%1$s：“折扣方式”标识%2$s不存在，请确认对应的字段标识。", "BillUnitConvertPlugin_9",
                        "mpscmm-msbd-common", new Object[] {}), tgtTypeName ,
                        properytMapping.get(UnitConvertPluginConstant.DISCOUNTTYPEKEY));
                throw new KDBizException(discountTypeExistsMsg);
            }

            if (StringUtils
                .isNotEmpty(
                    properytMapping.get(UnitConvertPluginConstant.DISCOUNTRATEKEY))
                && !tgtMainType
                .getAllFields().containsKey(properytMapping
                    .get(UnitConvertPluginConstant.DISCOUNTRATEKEY))) {
                //%1$s：“单位折扣”标识%2$s不存在，请确认对应的字段标识。
                String discountRateExistsMsg =
                    String.format(ResManager.loadKDString("%1$s：“单位折扣”标识%2$s不存在，请确认对应的字段标识。", "BillUnitConvertPlugin_10",
                        "mpscmm-msbd-common", new Object[] {}), tgtTypeName ,
                        properytMapping.get(UnitConvertPluginConstant.DISCOUNTRATEKEY));
                throw new KDBizException(discountRateExistsMsg);
            }
            log.info(getLogMsg("来源为核心单据记录条数为")
                + fromMainBillRecs.size());

        // 从核心单据获取单位
        log.info(getLogMsg("来源为核心单据记录获取单位开始"));
        // The core-bill link fields are required only when at least one bill takes its unit from
        // the core bill.
        if (fromMainBillRecs.size() > 0) {
                if (!tgtMainType.getAllFields().containsKey(properytMapping
                    .get(UnitConvertPluginConstant.MAINBILLENTITYKEY))) {
                    //%1$s：“核心单据实体”标识%2$s不存在，请确认对应的字段标识。
                    String mainbillEntityExistsMsg =
                        String.format(ResManager.loadKDString("%1$s：“核心单据实体”标识%2$s不存在，请确认对应的字段标识。", "BillUnitConvertPlugin_11",
                            "mpscmm-msbd-common", new Object[] {}), tgtTypeName ,
                            properytMapping.get(UnitConvertPluginConstant.MAINBILLENTITYKEY));
                    throw new KDBizException(mainbillEntityExistsMsg);
                }
                if (!tgtMainType.getAllFields().containsKey(properytMapping
                    .get(UnitConvertPluginConstant.MAINBILLIDKEY))) {
                    //%1$s：“核心单据实体”标识%2$s不存在，请确认对应的字段标识。
                    String mainbillIDExistsMsg =
                        String.format(ResManager.loadKDString("%1$s：“核心单据实体”标识%2$s不存在，请确认对应的字段标识。", "BillUnitConvertPlugin_11",
                            "mpscmm-msbd-common", new Object[] {}), tgtTypeName ,
                            properytMapping.get(UnitConvertPluginConstant.MAINBILLIDKEY));
                    throw new KDBizException(mainbillIDExistsMsg);
                }
                if (!tgtMainType.getAllFields().containsKey(properytMapping
                    .get(UnitConvertPluginConstant.MAINBILLENTRYIDKEY))) {
                    //%1$s：“核心单据实体”标识%2$s不存在，请确认对应的字段标识。
                    String mainbillEntryIDExistsMsg =
                        String.format(ResManager.loadKDString("%1$s：“核心单据实体”标识%2$s不存在，请确认对应的字段标识。", "BillUnitConvertPlugin_11",
                            "mpscmm-msbd-common", new Object[] {}), tgtTypeName ,
                            properytMapping.get(UnitConvertPluginConstant.MAINBILLENTRYIDKEY));
                    throw new KDBizException(mainbillEntryIDExistsMsg);
                }
            }
            // <核心单据实体><核心单据ID>
            Map<String, Set<Object>> mainEntityToIds = new HashMap<>();
            // Groups core bill IDs by core entity so each entity is queried once. Entries with an
            // empty entity key are skipped. Null and zero IDs are not added, though the entity
            // still gets a set.
            for (DynamicObject bill : fromMainBillRecs) {
                DynamicObjectCollection entryColl =
                    bill.getDynamicObjectCollection(getBillEntry());
                if (entryColl == null) {
                    continue;
                }
                for (DynamicObject entryInfo : entryColl) {
                    Object mainbillID = entryInfo
                        .get(properytMapping.get(UnitConvertPluginConstant.MAINBILLIDKEY));
                    String mainBillEntity = entryInfo
                        .getString(properytMapping.get(UnitConvertPluginConstant.MAINBILLENTITYKEY));
                    if (!StringUtils.isNotEmpty(mainBillEntity)) {
                        continue;
                    }
                    Set<Object> mainBillIds = mainEntityToIds.computeIfAbsent(mainBillEntity, s -> new HashSet<>());
                    if (mainbillID != null && !Long.valueOf(0).equals(mainbillID)) {
                        mainBillIds.add(mainbillID);
                    }
                }
            }

            // Both maps are keyed by core entity key plus core entry ID; one holds the unit
            // record, the other the whole queried row.
            Map<String, DynamicObject> mainBillUnitMap = new HashMap<>();
            Map<String, DynamicObject> mainBillInfoMap = new HashMap<>();
            mainEntityToIds.forEach((mainBillEntity1, mainBillSet) -> {
                // Entities whose entries all had null or zero IDs are skipped here, since their
                // set stayed empty.
                if (mainBillSet.size() > 0 && StringUtils
                    .isNotEmpty(mainBillEntity1)) {

                    // A set, so a field requested twice is selected once.
                    Set<String> selector = new HashSet<>(16);
                    CommonContext commonContext = getMainBillContext(mainBillEntity1);
                    Map<String, String> mainbillPropertyMapping =
                        commonContext.getProperytMapping();
                    // The entry ID of the core bill's unit-owning entry, in the form entry name,
                    // dot, id; each queried row is later keyed by this value.
                    String mainbillentryIDSelect =
                        getMainBillSelectField(mainBillEntity1, "id");
                    // 核心单据分录ID
                    selector.add(mainbillentryIDSelect);

                    // 核心单据分录单位
                    String mainbillentryUnitSelect = getMainBillSelectField(mainBillEntity1,
                        mainbillPropertyMapping.get(UnitConvertPluginMainBillConstant.MAINBILL_UNITKEY));
                    selector.add(mainbillentryUnitSelect);
                    selector.add("id");
                    // isPriceInfoFromMainBill returns false, so only IDs and the unit are
                    // selected. The price, tax and discount fields would be added only if it
                    // returned true.
                    if (isPriceInfoFromMainBill()) {

                        Set<Map.Entry<String, String>> entryFields = mainBillToEntryFieldMapping.entrySet();
                        Iterator<Map.Entry<String, String>> entryFieldsIt =
                            entryFields.iterator();
                        while (entryFieldsIt.hasNext()) {
                            // 核心单据分录字段
                            selector.add(getMainBillSelectField(mainBillEntity1,
                                mainbillPropertyMapping.get(entryFieldsIt.next().getValue())));
                        }
                        Set<Map.Entry<String, String>> billFields = mainBillToBillFieldMapping.entrySet();
                        Iterator<Map.Entry<String, String>> billFieldsIt =
                            billFields.iterator();
                        while (billFieldsIt.hasNext()) {
                            // 核心单据表头字段
                            selector.add(mainbillPropertyMapping.get(billFieldsIt.next().getValue()));
                        }
                    }
                    String selecties = String.join(",", selector);
                    // One query per core entity, filtered on the header id, returning one row per
                    // entry of the matching bills.
                    DynamicObjectCollection mainBillColl = QueryServiceHelper.query(mainBillEntity1, selecties,
                        new QFilter[] {new QFilter("id", "in", mainBillSet)});
                    // Unit IDs are gathered first so the unit records load in a single cached call
                    // rather than one per row.
                    Set<Long> mainUnitIDS = new HashSet<>(16);
                    for (DynamicObject mainBill : mainBillColl) {
                        mainUnitIDS.add(mainBill.getLong(mainbillentryUnitSelect));
                    }
                    // The unit records carry only id and precision, and these are what the
                    // conversion later passes to BillQuantityHelper for the quantity's scale.
                    Map<Object, DynamicObject> unitsCache =
                        BusinessDataServiceHelper.loadFromCache("bd_measureunits", "id,precision",
                            new QFilter[] {new QFilter("id", "in", mainUnitIDS)});
                    for (DynamicObject mainBill : mainBillColl) {
                        Object mainEntryID = mainBill.get(mainbillentryIDSelect);
                        // A unit ID absent from the cache stores null here, and such entries are
                        // skipped in the matching pass.
                        mainBillUnitMap.put(generateMainUnitKey(mainBillEntity1, mainEntryID),
                            unitsCache.get(mainBill.getLong(mainbillentryUnitSelect)));
                        mainBillInfoMap.put(generateMainUnitKey(mainBillEntity1, mainEntryID),
                            mainBill);
                    }
                }
            });
            log.info(getLogMsg("来源为核心单据记录获取单位结束"));
            log.info(getLogMsg("来源为核心单据记录设置单位开始"));
            // 设置核心单据单位
            for (DynamicObject bill : fromMainBillRecs) {
                // Second pass over the same bills: each target entry is matched to its core entry
                // through entity key plus core entry ID. Entries with no entity, a null or zero
                // entry ID, or no unit found are left unchanged.
                DynamicObjectCollection entryColl =
                    bill.getDynamicObjectCollection(getBillEntry());
                if (entryColl == null) {
                    continue;
                }
                for (DynamicObject entryInfo : entryColl) {
                    Object mainbillEntryID = entryInfo
                        .get(properytMapping.get(UnitConvertPluginConstant.MAINBILLENTRYIDKEY));
                    String mainBillEntity = entryInfo
                        .getString(properytMapping.get(UnitConvertPluginConstant.MAINBILLENTITYKEY));
                    if (!StringUtils.isNotEmpty(mainBillEntity)
                        || mainbillEntryID == null || Long.valueOf(0).equals(mainbillEntryID)) {
                        continue;
                    }
                    DynamicObject convertUnit = mainBillUnitMap
                        .get(generateMainUnitKey(mainBillEntity, mainbillEntryID));
                    if (convertUnit != null) {
                        // The three lists are appended together, so index i in each refers to the
                        // same entry.
                        convertEntryInfos.add(entryInfo);
                        convertUnitInfos.add(convertUnit);
                        mainBillInfos
                            .add(mainBillInfoMap
                                .get(generateMainUnitKey(mainBillEntity, mainbillEntryID)));
                    }
                }
            }
            log.info(getLogMsg("来源为核心单据记录设置单位结束"));
        log.info(getLogMsg("来源为当前应用单据记录为") + fromCurAppRecs.size());

        // 从当前应用获取单位
        log.info(getLogMsg("来源为当前应用设置单位开始"));
        // The material field's base entity decides both where BIZUNIT units come from and, below,
        // how the material master is reached.
        BasedataProp materialProp =
            (BasedataProp) tgtMainType.getAllFields().get(materialField);
        String materialInfoEntity = materialProp.getBaseEntityId();
        // Only material info entities listed in materialInfoMap supply a unit; for any other base
        // entity, BIZUNIT bills stay as they are.
        if (materialInfoMap.get(materialInfoEntity) != null) {
            for (DynamicObject bill : fromCurAppRecs) {
                DynamicObjectCollection entryColl =
                    bill.getDynamicObjectCollection(getBillEntry());
                if (entryColl == null) {
                    continue;
                }
                for (DynamicObject entryInfo : entryColl) {
                    DynamicObject materialInfo = entryInfo.getDynamicObject(materialField);
                    if (materialInfo == null) {
                        continue;
                    }
                    // For example, with bd_materialpurchaseinfo the entry's purchaseunit becomes
                    // the target unit; a null unit skips the entry.
                    DynamicObject convertUnit = materialInfo
                        .getDynamicObject(materialInfoMap.get(materialInfoEntity));
                    if (convertUnit != null) {
                        convertEntryInfos.add(entryInfo);
                        convertUnitInfos.add(convertUnit);
                        // null keeps the lists aligned and marks that there is no core row, so
                        // prices are rescaled rather than copied.
                        mainBillInfos.add(null);
                    }
                }
            }
        }
        log.info(getLogMsg("来源为当前应用设置单位结束"));

        // 基础转换
        if ("bd_material".equals(materialInfoEntity)) {
            // When the material field points at bd_material, its value is already the master
            // record whose ID keys the conversion lookup.
            for (int i = 0; i < convertEntryInfos.size(); i++) {
                DynamicObject entryInfo = convertEntryInfos.get(i);
                DynamicObject materialMaster = entryInfo.getDynamicObject(materialField);
                if (materialMaster == null) {
                    continue;
                }
                convertQtyAndPriceInfo(entryInfo, materialMaster, convertUnitInfos.get(i),
                    mainBillInfos.get(i));
            }
        } else {
            for (int i = 0; i < convertEntryInfos.size(); i++) {
                DynamicObject entryInfo = convertEntryInfos.get(i);
                DynamicObject material = entryInfo.getDynamicObject(materialField);
                if (material == null) {
                    continue;
                }
                // For an info entity, the master is read from the record's masterid.
                DynamicObject materialMaster = material.getDynamicObject("masterid");
                convertQtyAndPriceInfo(entryInfo, materialMaster, convertUnitInfos.get(i),
                    mainBillInfos.get(i));
            }
        }
    }

    /**
     * 换算数量及单价信息
     *
     * @param entryInfo         分录数据包
     * @param materialMaster    物料主档
     * @param convertUnit       转换单位
     * @param mainBillEntryInfo 核心单据分录数据包
     */
    private void convertQtyAndPriceInfo(DynamicObject entryInfo, DynamicObject materialMaster,
                                        DynamicObject convertUnit, DynamicObject mainBillEntryInfo) {
        // All field names come from the mapping resolved in afterConvert. convertUnit is never
        // null here, because afterConvert lists an entry only with a non-null unit.
        Map<String, String> propertyMapping = getCommonContext().getProperytMapping();
        // 原单位
        DynamicObject beforeUnit = entryInfo
            .getDynamicObject(propertyMapping.get(UnitConvertPluginConstant.UNITKEY));
        // 原数量
        BigDecimal beforeQty =
            entryInfo.getBigDecimal(propertyMapping.get(UnitConvertPluginConstant.QTYKEY));
        // 基本单位
        DynamicObject baseUnit = getBaseUnitValue(entryInfo,
            propertyMapping.get(UnitConvertPluginConstant.BASEUNITKEY));
        int[] muBaseConv = null; // 实际单位到转换单位的换算率
        // When true, base quantity and base unit become the starting point instead of the entry's
        // own quantity and unit.
        boolean fromBaseQtyCovert = false;
        // 判断是否经由基本数量转化
        DynamicObject actualBeforeUnit = null; // 实际使用的计量单位
        BigDecimal actualBeforeQty = BigDecimal.ZERO; // 实际使用的数量
        // Base quantity is used when a base unit and a base quantity field exist, the base
        // quantity is non-zero, and the entry has no unit or a unit other than the target.
        // Example: entry in boxes, base quantity 24 pieces, switching to cartons converts from the
        // 24 pieces.
        if (baseUnit != null
            && StringUtils.isNotEmpty(propertyMapping.get(UnitConvertPluginConstant.BASEQTYKEY))) {
            BigDecimal baseQty =
                entryInfo.getBigDecimal(propertyMapping.get(UnitConvertPluginConstant.BASEQTYKEY));
            if (BigDecimal.ZERO.compareTo(baseQty) != 0) { // 基本数量不为零
                if (beforeUnit == null) { // 无单位
                    fromBaseQtyCovert = true;
                } else {
                    // When the entry already has the target unit, its own unit and quantity are
                    // used.
                    if (!beforeUnit.getPkValue().equals(convertUnit.getPkValue())) { // 表字段的单位与切换单位不一致
                        fromBaseQtyCovert = true;
                    }
                }
            }
        }
        // If neither branch below is taken (no base path and no unit), actualBeforeUnit stays
        // null, and unit and quantity are not touched.
        BigDecimal baseQty;
        // 确定实际用来计算的单位、数量
        if (fromBaseQtyCovert) {
            baseQty =
                entryInfo.getBigDecimal(propertyMapping.get(UnitConvertPluginConstant.BASEQTYKEY));
            actualBeforeUnit = baseUnit;
            actualBeforeQty = baseQty;
        } else if (beforeUnit != null) {
            actualBeforeUnit = beforeUnit;
            actualBeforeQty = beforeQty;
        }
        // 数量转化逻辑
        if (actualBeforeUnit != null) {
            // Gets the material's fraction {numerator, denominator} from the starting unit to the
            // target unit. The quantity becomes qty × numerator ÷ denominator, rounded to the
            // target unit's precision and rounding type. Example: {1, 12} turns 24 into 2.
            int[] muQtyConv = MaterialHelper.getMUConvFraction(
                (Long) materialMaster.getPkValue(), (Long) actualBeforeUnit.getPkValue(),
                (Long) convertUnit.getPkValue(), isMuConvFromCache());
            // Handed to afterUnitConvert only when a base unit exists; it holds the fraction
            // actually used for the quantity, whether it started from the base unit or from the
            // entry's unit.
            if (baseUnit != null) {
                muBaseConv = muQtyConv;
            }
            if (muQtyConv != null) {
                int numberator = muQtyConv[0];
                int denominator = muQtyConv[1];
                // A zero denominator leaves unit and quantity unchanged and only logs; a null
                // fraction leaves them unchanged without a log.
                if (denominator != 0) {
                    // Unit and quantity are written together, so the entry never gets the new unit
                    // without its converted quantity.
                    entryInfo.set(propertyMapping.get(UnitConvertPluginConstant.UNITKEY),
                        convertUnit);
                    BigDecimal qty = actualBeforeQty.multiply(new BigDecimal(numberator)).divide(
                        new BigDecimal(denominator), BillQuantityHelper.getPrecision(convertUnit),
                        BillQuantityHelper.getPrecisionType(convertUnit));
                    entryInfo.set(propertyMapping.get(UnitConvertPluginConstant.QTYKEY), qty);
                } else {
                    log.info(getLogMsg("物料:" + materialMaster.getString("number")
                        + "基本单位"
                        + "转换率不存在。"));
                }
            }
        }
        // Prices use a second fraction, from the entry's original unit to the target unit,
        // independent of the base-quantity path. With no original unit, nothing price-related
        // changes.
        int[] muConv = null;
        if (beforeUnit != null) { // 被读取的单位存在
            muConv = MaterialHelper.getMUConvFraction(
                (Long) materialMaster.getPkValue(), (Long) beforeUnit.getPkValue(),
                (Long) convertUnit.getPkValue(), isMuConvFromCache());
            // Prices scale by the inverse fraction, price × denominator ÷ numerator. With {1, 12},
            // a price of 5 per original unit becomes 60 per target unit.
            if (muConv != null) { // 存在单位转化关系
                int numberator = muConv[0];
                int denominator = muConv[1];
                // 单价转化逻辑
                if (mainBillEntryInfo != null && isPriceInfoFromMainBill()) {

                    // Copy branch: each mapped entry field is read from the core row under its
                    // prefixed select name. It runs only when a core row exists and
                    // isPriceInfoFromMainBill returns true.
                    mainBillToEntryFieldMapping.forEach((k, v) -> {
                        String pField = propertyMapping.get(k);
                        // 核心单据字段
                        String vField = propertyMapping.get(v);
                        if (StringUtils.isNotEmpty(pField) && StringUtils.isNotEmpty(vField)) {
                            // The discount type goes through trasnferDiscountTypeValue, so some
                            // target types receive PERCENT, PERUNIT or TOTAL instead of A, B or C.
                            if (UnitConvertPluginConstant.DISCOUNTTYPEKEY.equals(k)) {
                                Object discounttype = mainBillEntryInfo.get(
                                    getMainBillSelectField(
                                        entryInfo.getString(propertyMapping
                                            .get(UnitConvertPluginConstant.MAINBILLENTITYKEY)),
                                        vField));
                                discounttype = trasnferDiscountTypeValue(discounttype);
                                entryInfo.set(pField, discounttype);
                            } else {
                                // The prefix comes from the target entry's core entity key,
                                // matching the select names built in afterConvert.
                                entryInfo.set(pField, mainBillEntryInfo.get(getMainBillSelectField(
                                    entryInfo.getString(propertyMapping
                                        .get(UnitConvertPluginConstant.MAINBILLENTITYKEY)),
                                    vField)));
                            }
                        }
                    });
                    // The header field is read from the core row without a prefix and set on the
                    // target entry's parent bill.
                    mainBillToBillFieldMapping.forEach((k, v) -> {
                        String pField = propertyMapping.get(k);
                        String vField = propertyMapping.get(v);
                        if (StringUtils.isNotEmpty(pField) && StringUtils.isNotEmpty(vField)) {
                            ((DynamicObject) (entryInfo.getParent())).set(pField,
                                mainBillEntryInfo.get(vField));
                        }
                    });
                } else {
                    // Rescale branch, used for BIZUNIT entries and, because
                    // isPriceInfoFromMainBill returns false, for core-bill entries too.
                    String priceField = propertyMapping.get(UnitConvertPluginConstant.PRICEKEY);
                    String taxPriceField = propertyMapping.get(UnitConvertPluginConstant.TAXPRICEKEY);
                    String discountTypeField = propertyMapping.get(UnitConvertPluginConstant.DISCOUNTTYPEKEY);
                    String discountRateField = propertyMapping.get(UnitConvertPluginConstant.DISCOUNTRATEKEY);
                    if (StringUtils.isNotEmpty(priceField)) {
                        // A null price counts as zero and stays zero after scaling; results keep
                        // 10 decimals with half-up rounding.
                        BigDecimal beforePrice = entryInfo.getBigDecimal(priceField) == null
                            ? BigDecimal.ZERO
                            : entryInfo.getBigDecimal(priceField);
                        BigDecimal afterPrice =
                            beforePrice.multiply(new BigDecimal(denominator)).divide(
                                new BigDecimal(numberator), CUR_PRICEPRECISION,
                                RoundingMode.HALF_UP);
                        entryInfo.set(priceField, afterPrice);
                    }
                    // The tax-inclusive price is rescaled the same way, with the same null-as-zero
                    // rule.
                    if (StringUtils.isNotEmpty(taxPriceField)) {
                        BigDecimal beforeTaxPrice = entryInfo.getBigDecimal(taxPriceField) == null
                            ? BigDecimal.ZERO
                            : entryInfo.getBigDecimal(taxPriceField);
                        BigDecimal afterTaxPrice =
                            beforeTaxPrice.multiply(new BigDecimal(denominator)).divide(
                                new BigDecimal(numberator), CUR_PRICEPRECISION, RoundingMode.HALF_UP);
                        entryInfo.set(taxPriceField, afterTaxPrice);
                    }
                    if (StringUtils.isNotEmpty(discountTypeField)) {
                        String discountType = entryInfo.getString(discountTypeField);
                        // Only discount types B, C, PERUNIT and TOTAL have their discount rate
                        // rescaled with the price fraction; any other type, such as A or PERCENT,
                        // keeps its rate.
                        if (("B".equals(discountType) || "C".equals(discountType)
                            || "PERUNIT".equals(discountType) || "TOTAL".equals(discountType))
                            && StringUtils.isNotEmpty(discountRateField)) {
                            BigDecimal beforeDiscountRate = entryInfo.getBigDecimal(discountRateField) == null
                                ? BigDecimal.ZERO
                                : entryInfo.getBigDecimal(discountRateField);
                            BigDecimal afterDiscountRate =
                                beforeDiscountRate.multiply(new BigDecimal(denominator)).divide(
                                    new BigDecimal(numberator), CUR_PRICEPRECISION,
                                    RoundingMode.HALF_UP);
                            entryInfo.set(discountRateField, afterDiscountRate);
                        }
                    }
                    // is-tax is a header field and is read from the entry's parent bill below.
                    String isTaxField = propertyMapping.get(UnitConvertPluginConstant.ISTAXKEY);
                    String taxRateField = propertyMapping.get(UnitConvertPluginConstant.TAXRATEKEY);

                    // 根据是否含税，重算单价或含税单价
                    if (StringUtils.isNotEmpty(priceField)
                        && StringUtils.isNotEmpty(taxPriceField)
                        && StringUtils.isNotEmpty(taxRateField)
                        && StringUtils.isNotEmpty(isTaxField)) {

                        // The prices read here are the ones just rescaled, so the recomputation
                        // works on values per target unit.
                        boolean isTax =
                            ((DynamicObject) (entryInfo.getParent())).getBoolean(isTaxField);
                        BigDecimal afterPrice = entryInfo.getBigDecimal(priceField);
                        BigDecimal afterTaxPrice = entryInfo.getBigDecimal(taxPriceField);
                        // A null tax rate counts as zero, which makes price and tax-inclusive
                        // price equal.
                        BigDecimal taxRate = entryInfo.getBigDecimal(taxRateField) == null
                            ? BigDecimal.ZERO
                            : entryInfo.getBigDecimal(taxRateField);
                        // With tax included, the tax-inclusive price leads: 113 at rate 13 gives
                        // 113 ÷ 1.13 = 100. Otherwise the price leads: 100 at rate 13 gives 113.
                        if (isTax) {
                            // 单价 = 含税单价/(1+税率/100)
                            afterPrice =
                                afterTaxPrice.divide(
                                    BigDecimalUtil.ONE.add(
                                        BigDecimalUtil.div100(taxRate)),
                                    CUR_PRICEPRECISION, RoundingMode.HALF_UP);
                            entryInfo.set(priceField, afterPrice);
                        } else {
                            // 含税单价 = 单价*(1+税率/100)
                            afterTaxPrice =
                                afterPrice.multiply(
                                    BigDecimalUtil.ONE.add(
                                        BigDecimalUtil.div100(taxRate)))
                                    .setScale(CUR_PRICEPRECISION, RoundingMode.HALF_UP);
                            entryInfo.set(taxPriceField, afterTaxPrice);
                        }
                    }
                }

            } else {
                // No conversion exists between the entry's unit and the target unit, so prices
                // stay as they are, though the quantity may already have been switched above.
                log.info(getLogMsg("物料:" + materialMaster.getString("number") + "转换率不存在。"));
            }

        }
        // Called for every entry passed in, whether or not any conversion happened; muBaseConv and
        // muConv may be null.
        afterUnitConvert(entryInfo, muBaseConv, muConv, beforeUnit, convertUnit, mainBillEntryInfo);
    }


    /**
     * Translates letter discount codes to word codes for five named target bill types; other
     * targets and other values are returned unchanged.
     */
    private Object trasnferDiscountTypeValue(Object discounttype) {
        BillEntityType tgtMainType = getTgtMainType();
        String tgtMainName = tgtMainType.getName();
        if ("ap_finapbill".equals(tgtMainName) || "ar_finarbill".equals(tgtMainName)
            || "ar_busbill".equals(tgtMainName) || "ap_busbill".equals(tgtMainName)
            || "ar_revcfmbill".equals(tgtMainName)) {
            if ("A".equals(discounttype)) {
                discounttype = "PERCENT";
            } else if ("B".equals(discounttype)) {
                discounttype = "PERUNIT";
            } else if ("C".equals(discounttype)) {
                discounttype = "TOTAL";
            }
        }
        return discounttype;
    }



    /**
     * 单价信息是否从核心单据获取，默认不从核心单据获取
     *
     * @return boolean
     */
    private boolean isPriceInfoFromMainBill() {
        // Fixed false, and private so it cannot be overridden; the copy-from-core-bill branches
        // therefore do not run.
        return false;
    }

    private String getLogMsg(String msg) {
        // Prefixes each log message with convertUnit=.
        return new StringBuilder("convertUnit=").append(msg).toString();
    }

    /**
     * Plain concatenation with no separator: entity billa and entry ID 1001 give billa1001. The
     * same form is used both when storing and when looking up.
     */
    private String generateMainUnitKey(String k, Object billentryID) {
        return new StringBuilder(k).append(billentryID).toString();
    }

    /**
     * Builds the core entry name, a dot, then the field. Rows returned by the query are read back
     * under this same name.
     */
    private String getMainBillSelectField(String mainBillEntity, String field) {
        return new StringBuilder(getMainBillEntry(mainBillEntity)).append(".").append(field)
            .toString();
    }

    /**
     * Follows either a plain field name or a two-part dotted path; e.g. material.baseunit reads
     * the material record from the entry and then its base unit. An empty name, or a path with
     * more than two parts, returns null.
     */
    private DynamicObject getBaseUnitValue(DynamicObject entryInfo, String baseUnitField) {
        if (StringUtils.isNotEmpty(baseUnitField)) {
            String[] fields = baseUnitField.split(SPLIT_DONT);
            if (fields.length == 1) {
                return entryInfo.getDynamicObject(baseUnitField);
            } else if (fields.length == 2) {
                return entryInfo.getDynamicObject(fields[0]).getDynamicObject(fields[1]);
            }
        }
        return null;
    }


    /**
     * 清空字段映射信息
     */
    private void clearMappingInfo() {
        // Empties the whole shared mapping, core-bill names included, so the next getCommonContext
        // call probes the current target type again.
        CommonContext commonContext = CommonContext.get();
        commonContext.getProperytMapping().clear();
    }

}
