/*
 * Fills default values into purchase contract bills in place and recalculates their line amounts
 * and payment plan. The public batch entry point makes one helper instance per call, so the two
 * lookup caches are shared across all bills of that batch and then dropped. For each bill the
 * steps run in a fixed order. Header defaults come first: category, contract type, currencies and
 * exchange rate, statuses and business date. Then come parties, supplier data, settle type,
 * operator, department and line rows. Payment entries follow, and the payment plan runs last
 * because it reads the total that the line pass may have just written.
 */
package kd.mpscmm.msbd.business.helper.botp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Holds no static state apart from its logger and constants, so separate batches never share
 * cached lookups.
 */
public class PurContractDefValueHelper {

    private static final Log LOGGER = LogFactory.getLog(PurContractDefValueHelper.class);

    /**
     * Private so that instances exist only inside batchSetPurContractDefValue, which gives each
     * batch fresh, empty caches.
     */
    private PurContractDefValueHelper() {

    }

    /**
     * 缓存
     */
    private Map<String, DynamicObject> cacheDymMap = new HashMap<String, DynamicObject>(10);


    /**
     * Caches default contracting-party records by organization primary key for loadContParties. It
     * is filled lazily and lives as long as one batch.
     */
    private Map<Object, DynamicObject> contpartiesMap = new HashMap<>(10);

    /**
     * Logical keys of the payment plan mapping. getProFiles maps them to the bill's real field
     * names, and calAmountPlanForDynamicObject reads fields only through that mapping.
     */
    public static final String ENTRY_ID = "entrynum";
    public static final String TOTALALLAMOUNT = "totalallamount";

    public static final String BIZTIME = "biztime";
    public static final String AMOUNTCONDITION = "amountcondition";
    public static final String ISPAYRATE = "ispayrate"; //按比例付款
    public static final String SETTLECURRENCY = "settlecurrency";
    public static final String ENTRY_ITEMNAME = "itemname";
    public static final String ENTRY_AMOUNT = "amount";
    public static final String ENTRY_RATE = "rate";
    public static final String ENTRY_ISPREPAY = "isprepay";
    public static final String ENTRY_AMOUNTDATE = "amountdate";

    public static final String CHANGETYPE = "changetype";
    public static final String PLANTYPE = "plantype";

    /**
     * Mutates the given bills in place and returns the same list. A null or empty list is returned
     * unchanged without creating a helper.
     */
    public static List<DynamicObject> batchSetPurContractDefValue(List<DynamicObject> bills) {
        if (bills == null || bills.isEmpty()) {
            return bills;
        }
        PurContractDefValueHelper helper = new PurContractDefValueHelper();
        return helper.batchSetDefValue(bills);
    }

    /**
     * Each bill is processed completely before the next. setDept must follow setOperatorGrp
     * because the department is derived from the operator's user. The payment plan must follow
     * setEntry because it divides the bill's total, which setEntry may overwrite.
     */
    private List<DynamicObject> batchSetDefValue(List<DynamicObject> bills) {
        bills.forEach(bill -> {

            contractHeadDefValue(bill);
            setPurConparties(bill);
            setSupplierInfo(bill);
            setSettletype(bill, "supplier");
            setOperatorGrp(bill, "CGZ");
            setDept(bill);
            setEntry(bill);
            DynamicObject type = bill.getDynamicObject("type");
            DynamicObjectCollection payentrys = bill.getDynamicObjectCollection("payentry");
            // Prepay rows with an empty time point inherit the contract type's time point when the
            // type has one. A prepay row that already has a value keeps it, and every non-prepay
            // row has its time point cleared to an empty string.
            for (DynamicObject entry : payentrys) {
                Boolean isprepay = entry.getBoolean("isprepay");
                String pretimepoint = entry.getString("pretimepoint");
                if (isprepay != null && isprepay) {
                    if (StringUtils.isEmpty(pretimepoint)) {
                        if (type != null && !StringUtils.isEmpty(type.getString("pretimepoint"))) {
                            entry.set("pretimepoint", type.getString("pretimepoint"));
                        }
                    }
                } else {
                    entry.set("pretimepoint", "");
                }
            }

            //计划
            calAmountPlanForDynamicObject(getProFiles(), bill);
        });

        return bills;
    }

    /**
     * Runs only when the bill has an organization and at least one of operator or operator group
     * is empty. When a match is found, both fields are overwritten, even the one that was already
     * filled.
     */
    private void setOperatorGrp(DynamicObject bill, String grptype) {
        DynamicObject operator = bill.getDynamicObject("operator");
        DynamicObject operatorGroup = bill.getDynamicObject("operatorgroup");
        DynamicObject org = bill.getDynamicObject("org");
        if (org == null || !(operator == null || operatorGroup == null)) {
            return;
        }
        // 采购组织对应的采购操作组
        QFilter qFilter1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", (Long) org.getPkValue());
        // 【采购组】
        QFilter qFilter2 = new QFilter("operatorgrouptype", "=", grptype);
        // 已启用
        QFilter qFilter3 = new QFilter("enable", "=", "1");
        // Loads enabled operator groups of the given group type that the organization may use,
        // keyed by group primary key. These keys become the "in" filter for the operator query
        // below.
        Map<Object, DynamicObject> operatorGroupDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
                new QFilter[]{qFilter1, qFilter2, qFilter3});

        if (operatorGroupDynamicObjectMap == null || operatorGroupDynamicObjectMap.size() <= 0) {
            return;
        }
        QFilter qFilter01 = new QFilter("operatorgrpid", "in", operatorGroupDynamicObjectMap.keySet());
        // 【采购组】
        QFilter qFilter02 = new QFilter("opergrptype", "=", grptype);
        // 当前登录人
        QFilter qFilter03 = new QFilter("operatorid", "=", UserServiceHelper.getCurrentUserId());
        // 未冻结
        QFilter qFilter04 = new QFilter("invalid", "=", false);
        // Finds operator rows for the current login user inside those groups that are not marked
        // invalid.
        DynamicObject[] operators = BusinessDataServiceHelper.load("bd_operator",
                "operatorid,operatornumber,operatorname,operatorgrpid,opergrpnumber,opergrpname," +
                        "opergrptype,invalid", new QFilter[]{qFilter01, qFilter02, qFilter03, qFilter04});

        // When several operator rows match, only the first returned one is used. Its group is
        // looked up in the map loaded above by its operatorgrpid value.
        if (operators == null || operators.length <= 0 || operators[0] == null) {
            return;
        }
        bill.set("operator", operators[0]);
        bill.set("operatorgroup", operatorGroupDynamicObjectMap.get(operators[0].get("operatorgrpid")));
    }

    /**
     * The department is filled only when it is empty and an operator with a linked user exists. It
     * becomes the user's main organization, loaded through the per-batch cache. A null
     * organization id leaves dept null.
     */
    private void setDept(DynamicObject bill) {
        DynamicObject dept = bill.getDynamicObject("dept");
        DynamicObject operator = bill.getDynamicObject("operator");
        if (dept != null) {
            return;
        }
        if (operator == null) {
            return;
        }
        DynamicObject user = (DynamicObject) operator.get("operatorid");
        if (user == null) {
            return;
        }
        Long deptId = UserServiceHelper.getUserMainOrgId((Long) user.getPkValue());
        dept = loadSingleFromCache(deptId, "bos_org");
        bill.set("dept", dept);
    }

    /**
     * Sets header defaults in order, each step relying on the one before. The category comes from
     * the bill type parameter, then the default contract type for that category. Currency and
     * exchange data come from get4P, status fields follow from the type, and the business date
     * defaults to now.
     */
    private void contractHeadDefValue(DynamicObject bill) {
        MainEntityType entityType = (MainEntityType) bill.getDataEntityType();
        Long billTypeID = (Long) bill.get("billtype.id");

        // 合同类别、合同类型默认值
        DynamicObject category = bill.getDynamicObject("category");
        if (category == null) {
            // Only bill entity types carry a bill type parameter form. For any other entity type,
            // or an empty parameter value, the category stays null and no default type is
            // searched.
            category = (DynamicObject) getBillTypeParameterValue(entityType, billTypeID, "category");
            bill.set("category", category);
        }
        if (bill.getDynamicObject("type") == null && category != null) {
            // 合同类别
            QFilter contcategoryQF = new QFilter("contcategory", "=", category.getPkValue());
            // 是默认
            QFilter isdefaultQF = new QFilter("isdefault", "=", Boolean.TRUE);
            // 已启用
            QFilter enableQF = new QFilter("enable", "=", "1");
            // Looks for an enabled contract type flagged as default for the category. If several
            // match, whichever value the returned map yields first is used.
            Map<Object, DynamicObject> contType = BusinessDataServiceHelper.loadFromCache("conm_type",
                    "conmprop,activesign,activereview,activearchive,pretimepoint",
                    new QFilter[]{contcategoryQF, isdefaultQF, enableQF});
            Optional<DynamicObject> type = contType.values().stream().findFirst();
            if (type.isPresent()) {
                bill.set("type", type.get());
                bill.set("conmprop", type.get().getString("conmprop"));
            }


        }

        // 默认4P
        Map<String, Object> res4P = get4P(bill);
        // get4P only reads the bill, so its results are written back here. Later getAmount calls
        // on this bill then find currency, rate and exchange type already set and do not look them
        // up again.
        bill.set("currency", res4P.get("currency"));
        bill.set("settlecurrency", res4P.get("settlecurrency"));
        bill.set("exratetable", res4P.get("exratetable"));
        bill.set("exratedate", res4P.get("exratedate"));
        bill.set("exchangerate", res4P.get("exchangerate"));
        bill.set("exchangetype", res4P.get("exchangetype"));

        // 合同类型相关字段
        setConmType(bill);
        // Contract property is copied again from the type so that it also follows a type that was
        // already on the bill before this method ran.
        DynamicObject type = bill.getDynamicObject("type");
        if (type != null) {
            bill.set("conmprop", type.getString("conmprop"));
        }

        // 业务日期
        Date biztime = bill.getDate("biztime");
        if (biztime == null) {
            bill.set("biztime", TimeServiceHelper.now());
        }
    }

    /**
     * Each status takes one code when the corresponding flag on the contract type is on and
     * another when it is off. Nothing changes when the bill has no type.
     */
    private void setConmType(DynamicObject bill) {
        DynamicObject type = bill.getDynamicObject("type");
        if (type != null) {
            bill.set("signstatus", type.getBoolean("activesign") ? "A" : "C");
            bill.set("reviewstatus", type.getBoolean("activereview") ? "A" : "E");
            bill.set("filingstatus", type.getBoolean("activearchive") ? "A" : "C");
        }
    }

    /**
     * All fields are derived from the bill's main supplier and only filled when empty. Without a
     * supplier nothing is set. Delivery, invoice and receiving suppliers come from the supplier's
     * own linked supplier fields.
     */
    private void setSupplierInfo(DynamicObject bill) {
        DynamicObject supplier = bill.getDynamicObject("supplier");
        if (supplier == null) {
            return;
        }
        // 交货供应商原供应商
        DynamicObject providerSupplier = bill.getDynamicObject("providersupplier");
        if (providerSupplier == null) {
            bill.set("providersupplier", getSupplierOriginal(supplier, "deliversupplierid"));
        }
        // Re-read so that a provider supplier just derived above also gets its linkman and
        // address.
        providerSupplier = bill.getDynamicObject("providersupplier");
        if (providerSupplier != null) {
            if (StringUtils.isEmpty(bill.getString("providerlinkman"))) {
                bill.set("providerlinkman", getLinkmanObject(providerSupplier));
            }
            if (StringUtils.isEmpty(bill.getString("provideraddress"))) {
                bill.set("provideraddress", getAddress(providerSupplier));
            }
        }

        // 发票供应商原供应商
        if (bill.getDynamicObject("invoicesupplier") == null) {
            bill.set("invoicesupplier", getSupplierOriginal(supplier, "invoicesupplierid"));
        }
        // 收款供应商原供应商
        if (bill.getDynamicObject("receivesupplier") == null) {
            bill.set("receivesupplier", getSupplierOriginal(supplier, "receivingsupplierid"));
        }
        // 第二方
        if (bill.getString("party2nd") == null || StringUtils.isEmpty(bill.getString("party2nd"))) {
            // The second party name uses the supplier name's value for the current locale, as
            // returned by getLocaleValue.
            String party2nd = supplier.getLocaleString("name").getLocaleValue();
            bill.set("party2nd", party2nd);
        }
        // 第二方联系人
        if (bill.getString("contactperson2nd") == null ||
                StringUtils.isEmpty(bill.getString("contactperson2nd"))) {
            String linkman = supplier.getLocaleString("linkman").getLocaleValue();
            bill.set("contactperson2nd", linkman);
        }
        // 第二方联系人电话
        if (bill.getString("phone2nd") == null || StringUtils.isEmpty(bill.getString("phone2nd"))) {
            String bizpartner_phone = supplier.getString("bizpartner_phone");
            bill.set("phone2nd", bizpartner_phone);
        }
    }

    /**
     * 设置付款条件、收款条件
     *
     * @param bill
     * @param clientType supplier:供应商 customer:客户
     */
    private void setSettletype(DynamicObject bill, String clientType) {
        // Uses the settlement type of the bill's supplier (or customer, by field name), falling
        // back to the system default settlement type.
        if (bill.getDynamicObject("settletype") == null) {
            bill.set("settletype", getSettletype(bill.getDynamicObject(clientType)));
        }
    }

    /**
     * Fills the contracting party from the organization's default enabled record, cached per
     * organization. It then copies that party's name, contact and phone into the first-party
     * fields that are still empty. When no party can be found, the first-party fields are left as
     * they are.
     */
    private void setPurConparties(DynamicObject bill) {
        DynamicObject org = bill.getDynamicObject("org");
        if (org == null) {
            return;
        }

        DynamicObject contParties = bill.getDynamicObject("contparties");
        if (contParties == null) {
            contParties = loadContParties(org);
            if (contParties == null) {
                return;
            }
            bill.set("contparties", contParties);
        }
        // 第一方
        if (StringUtils.isEmpty(bill.getString("party1st")) || bill.getString("party1st") == null) {
            String party1st = contParties.getLocaleString("name").getLocaleValue();
            bill.set("party1st", party1st);
        }
        // 第一方联系人
        if (StringUtils.isEmpty(bill.getString("contactperson1st")) || bill.getString("contactperson1st") == null) {
            String contacts = contParties.getString("contacts");
            bill.set("contactperson1st", contacts);
        }
        // 第一方联系人电话
        if (StringUtils.isEmpty(bill.getString("phone1st")) || bill.getString("phone1st") == null) {
            String phone = contParties.getString("phone");
            bill.set("phone1st", phone);
        }

    }

    /**
     * Recalculates every line through getAmount and setEntryRow while summing amount, tax and
     * tax-included total. The sums replace the header totals only when isentrysumamt is on.
     * Otherwise the header totals keep their entered values, and the payment plan later splits
     * those.
     */
    private void setEntry(DynamicObject bill) {
        BigDecimal allAmount = BigDecimal.ZERO;
        BigDecimal allAmountAndTax = BigDecimal.ZERO;
        BigDecimal allTaxAmount = BigDecimal.ZERO;

        DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");

        for (DynamicObject row : entry) {
            DynamicObject material = row.getDynamicObject("material");

            //主物料
            DynamicObject masterMaterial = row.getDynamicObject("materialmasterid");
            // getMatPropValue returns the material itself when the row's material is already a
            // bd_material record, and otherwise its masterid reference.
            if (masterMaterial == null) {
                DynamicObject masterid = (DynamicObject) getMatPropValue(material, "masterid");
                row.set("materialmasterid", masterid);
            }
            // 金额
            Map<String, BigDecimal> amountMap = getAmount(bill, row);
            BigDecimal amount = amountMap.get("amount") ;
            BigDecimal taxAmount = amountMap.get("taxamount") ;
            BigDecimal amountAndTax = amountMap.get("amountandtax") ;

            allAmount = allAmount.add(amount);
            allAmountAndTax = allAmountAndTax.add(amountAndTax);
            allTaxAmount = allTaxAmount.add(taxAmount);

            setEntryRow(bill, row, amountMap);
        }

        Boolean isEntrySumAmt = bill.getBoolean("isentrysumamt");
        if (isEntrySumAmt) {
            // 总价税合计
            bill.set("totalallamount", allAmountAndTax);
            // 总价
            bill.set("totalamount", allAmount);
            // 总税额
            bill.set("totaltaxamount", allTaxAmount);
        }
    }

    /**
     * Writes the computed amounts and then fills unit, quantity and organization fields. Each of
     * these is filled only when it is empty or zero, so values already on the row are kept.
     */
    private void setEntryRow(DynamicObject bill, DynamicObject row, Map<String, BigDecimal> amountMap) {
        BigDecimal amount = amountMap.get("amount") ;
        BigDecimal taxAmount = amountMap.get("taxamount") ;
        BigDecimal amountAndTax = amountMap.get("amountandtax") ;


        // 金额
        row.set("amount", amount);
        // 税额
        row.set("taxamount", taxAmount);
        // 价税合计
        row.set("amountandtax", amountAndTax);
        // 无税单价
        row.set("price", amountMap.get("price"));
        // 含税单价
        row.set("priceandtax", amountMap.get("priceandtax"));
        // 折扣额
        row.set("discountamount", amountMap.get("discountamount"));

        // 本位币金额
        row.set("curamount", amountMap.get("curamount"));
        // 本位币税额
        row.set("curtaxamount", amountMap.get("curtaxamount"));
        // 本位币价税合计
        row.set("curamountandtax", amountMap.get("curamountandtax"));

        DynamicObject baseUnit = row.getDynamicObject("baseunit");
        if (baseUnit == null) {
            // Falls back to the base unit of the material's master record.
            baseUnit = row.getDynamicObject("material.masterid.baseunit");
            row.set("baseunit", baseUnit);
        }
        // 基本数量
        BigDecimal baseQty = row.getBigDecimal("baseqty");
        // A null or zero base quantity is rebuilt from qty converted from the row's unit to the
        // base unit. For example, qty 5 with a conversion of 12/1 gives 60 at the base unit's
        // precision. If any input is missing, it becomes zero.
        if (baseQty == null || baseQty.compareTo(BigDecimal.ZERO) == 0) {
            BigDecimal qty = row.getBigDecimal("qty");
            DynamicObject unit = row.getDynamicObject("unit");

            DynamicObject masterid = row.getDynamicObject("material.masterid");
            baseQty = getDesQtyConv(masterid, unit, qty, baseUnit);

            row.set("baseqty", baseQty);
        }

        DynamicObject materialInfo = row.getDynamicObject("material");
        if (materialInfo != null) {
            // 辅单位
            if (row.get("auxunit") == null) {
                DynamicObject auxUnit = materialInfo.getDynamicObject("masterid.auxptyunit");
                row.set("auxunit", auxUnit);
            }
            // 辅数量
            if (row.getBigDecimal("auxqty").compareTo(BigDecimal.ZERO) == 0) {
                DynamicObject auxUnit = row.getDynamicObject("auxunit");
                row.set("auxqty", getAuxQty(materialInfo, auxUnit, baseUnit, baseQty));
            }
        }
        DynamicObject settleOrg = row.getDynamicObject("entrysettleorg");
        if (settleOrg == null) {
            Long defaultOrgId = null;
            bill.getDataEntityType().getName();
            DynamicObject org = bill.getDynamicObject("org");
            // The settlement and inventory organization defaults come from the bill organization's
            // relation lookup, with the view type codes passed as they stand and the "toorg"
            // direction.
            defaultOrgId = getOrgRelationParam((Long) org.getPkValue(), "02", "10", "toorg");
            if (defaultOrgId != null) {
                row.set("entrysettleorg", loadSingleFromCache(defaultOrgId, "bos_org"));
            }
        }

        DynamicObject entryinvorg = row.getDynamicObject("entryinvorg");
        if (entryinvorg == null) {
            DynamicObject org = bill.getDynamicObject("org");
            Long entryinvorgId = getOrgRelationParam((Long) org.getPkValue(), "02", "05", "toorg");
            if (entryinvorgId != null) {
                row.set("entryinvorg", loadSingleFromCache(entryinvorgId, "bos_org"));
            }
        }

        // The requesting organization field is optional on the row type, so its property is
        // checked before reading. Its default comes from the reverse "fromorg" relation with no
        // from-view type.
        DynamicProperty entryReqOrgProp = row.getDynamicObjectType().getProperty("entryreqorg");
        if (entryReqOrgProp != null) {
            DynamicObject entryreqorg = row.getDynamicObject("entryreqorg");
            if (entryreqorg == null) {
                DynamicObject org = bill.getDynamicObject("org");
                Long entryreqorgId = getOrgRelationParam((Long) org.getPkValue(), null, "02", "fromorg");
                if (entryreqorgId != null) {
                    row.set("entryreqorg", loadSingleFromCache(entryreqorgId, "bos_org"));
                }
            }
        }
    }

    /**
     * The direction is set only for the two known values. Any other string leaves it unset on the
     * parameter. The result is the organization id from the platform lookup, or null.
     */
    private Long getOrgRelationParam(Long org, String fromViewType, String orgViewType, String directViewType) {
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(org);
        param.setFromViewType(fromViewType);
        param.setToViewType(orgViewType);
        if ("fromorg".equals(directViewType)) {
            param.setDirectViewType("fromorg");
        } else if ("toorg".equals(directViewType)) {
            param.setDirectViewType("toorg");
        }
        return OrgUnitServiceHelper.getOrgForFormDefValue(param);
    }


    /**
     * Material references may point either at a bd_material record or at a record with a masterid.
     * Plain keys are read directly in the first case and through "masterid." in the second. A null
     * material gives null.
     */
    private Object getMatPropValue(DynamicObject material, String key) {
        if (material == null) return null;
        String tyepName = material.getDataEntityType().getName();
        if ("masterid".equals(key)) {
            return "bd_material".equals(tyepName) ? material : material.get("masterid");
        }
        return "bd_material".equals(tyepName) ? material.get(key) : material.get("masterid." + key);
    }


    private DynamicObject loadContParties(DynamicObject org) {
        if (org == null) return null;
        // A null load result is stored too, but since get then returns null again, the next call
        // for that organization queries once more.
        DynamicObject contparties = contpartiesMap.get(org.getPkValue());
        if (contparties == null) {
            QFilter[] filters = new QFilter[]{new QFilter("org.id", "=", org.getPkValue()),
                    new QFilter("enable", "=", "1"),
                    new QFilter("isdefault", "=", Boolean.valueOf(true))};
            contparties = BusinessDataServiceHelper.loadSingleFromCache("conm_contparties", filters);
            contpartiesMap.put(org.getPkValue(), contparties);
        }
        return contparties;
    }

    /**
     * Treats null, empty strings, empty StringBuffers, empty collections, empty arrays and empty
     * maps all as "null".
     */
    private boolean isNull(Object o) {
        if (o == null) return true;
        if (o instanceof String && ((String)o).length() == 0) return true;
        if (o instanceof StringBuffer) {
            if (((StringBuffer)o).length() == 0) return true;
        }
        if (o instanceof List && ((List)o).isEmpty()) return true;
        if (o instanceof Collection && ((Collection)o).isEmpty()) return true;
        if (o instanceof Object[] && ((Object[])o).length == 0) return true;
        if (o instanceof Map && ((Map)o).size() == 0) return true;
        return false;
    }

    /**
     * 带缓存的数据加载
     *
     * @param pkId
     * @param entityNo
     * @return
     */
    private DynamicObject loadSingleFromCache(Object pkId, String entityNo) {
        // Keys are built as entity name, underscore and primary key, for example "bos_org_123". As
        // with loadContParties, a null result is stored but loaded again on the next request.
        if (isNull(entityNo) || isNull(pkId)) return null;
        if (cacheDymMap == null) {
            cacheDymMap = new HashMap<String, DynamicObject>(8);
        }
        String key = entityNo.concat("_").concat(pkId.toString());
        DynamicObject dymObj = cacheDymMap.get(key);
        if (dymObj == null) {
            DynamicObject dym = BusinessDataServiceHelper.loadSingleFromCache(pkId, entityNo);
            cacheDymMap.put(key, dym);
            return dym;
        }
        return dymObj;
    }


    /**
     * A new mapping is built for each bill. It points the plan logic at the payentry collection,
     * its payamount and payrate fields, its change type field, and the header's total, currency
     * and pay-by-rate flag.
     */
    private Map<String, String> getProFiles() {
        HashMap<String, String> proFilesMap = new HashMap<String, String>(10);
        proFilesMap.put(ENTRY_ID, "payentry");
        proFilesMap.put(TOTALALLAMOUNT, "totalallamount");
        proFilesMap.put(ENTRY_AMOUNT, "payamount");
        proFilesMap.put(ENTRY_RATE, "payrate");
        proFilesMap.put(SETTLECURRENCY, "settlecurrency");
        proFilesMap.put(ISPAYRATE, "ispayrate");
        proFilesMap.put(CHANGETYPE, "payentrychangetype");

        return proFilesMap;
    }

    /**
     * Returns a map of row amounts and local-currency amounts computed from qty, the unit prices,
     * the tax rate and an optional discount. When istax is on and the tax-included price is
     * nonzero, that price drives the result and the others are backed out of it. Otherwise the
     * tax-exclusive price drives it forward. If neither price is usable, all amounts stay zero.
     */
    private Map<String, BigDecimal> getAmount(DynamicObject bill, DynamicObject entryRow) {
        if (entryRow == null || bill == null) {
            return null;
        }

        BigDecimal qty = entryRow.getBigDecimal("qty");
        BigDecimal price = entryRow.getBigDecimal("price");
        BigDecimal priceAndTax = entryRow.getBigDecimal("priceandtax");
        BigDecimal taxRate = entryRow.getBigDecimal("taxrate");
        String discountType = entryRow.getString("discounttype");
        BigDecimal discountRate = entryRow.getBigDecimal("discountrate");

        boolean isTax = bill.getBoolean("istax");

        // 默认4P
        Map<String, Object> res4P = get4P(bill);
        DynamicObject settleCurrency = (DynamicObject) res4P.get("settlecurrency");
        // Amount precision is the settlement currency's amtprecision, or 10 when no settlement
        // currency exists. Unit prices always keep 10 decimals.
        int settlePrecision = settleCurrency == null ? 10 : settleCurrency.getInt("amtprecision");
        int settlePricePrecision = 10;
        BigDecimal ZERO = BigDecimal.ZERO;
        BigDecimal ONE = BigDecimal.ONE;
        Map<String, BigDecimal> map = new HashMap<String, BigDecimal>(13);
        BigDecimal amount = ZERO;
        BigDecimal taxAmount = ZERO;
        BigDecimal discountAmount = ZERO;
        BigDecimal amountAndTax = ZERO;
        BigDecimal hundred = new BigDecimal(100);
        // The integer 4 in setScale is BigDecimal's ROUND_HALF_UP. A rate of 13 becomes
        // 0.1300000000.
        taxRate = taxRate == null ? ZERO : taxRate.divide(hundred).setScale(10, 4);

        // A zero or missing quantity leaves every amount at zero, and price and tax-included price
        // are returned as they were read.
        if (qty == null || qty.compareTo(ZERO) == 0) { // 数量为0，直接返回都是0的数
        } else if (discountRate != null && !StringUtils.isEmpty(discountType) && !discountType.equals("NULL") && discountRate.compareTo(ZERO) != 0) {
            if (isTax && priceAndTax != null && priceAndTax.compareTo(ZERO) != 0) {
                // 根据含税单价、数量、折扣来算金额、无税单价、税额
                price = priceAndTax.divide(ONE.add(taxRate), settlePricePrecision, RoundingMode.HALF_UP);
                // 根据折扣类型算金额
                if ("A".equals(discountType)) {
                    discountRate = discountRate.divide(hundred).setScale(10, 4);
                    discountAmount = qty.multiply(priceAndTax).multiply(discountRate).setScale(settlePrecision, RoundingMode.HALF_UP);
                    // At a 100% rate the gross is rounded before the discount is subtracted.
                    // Otherwise the difference is rounded once at the end. The same pattern is
                    // used for types B and C when the discount equals the price.
                    if (ONE.compareTo(discountRate) == 0) {
                        amountAndTax = qty.multiply(priceAndTax).setScale(settlePrecision, RoundingMode.HALF_UP).subtract(discountAmount);
                    } else {
                        amountAndTax = qty.multiply(priceAndTax).subtract(discountAmount).setScale(settlePrecision, RoundingMode.HALF_UP);
                    }
                } else if ("B".equals(discountType) || "C".equals(discountType)) {
                    discountAmount = qty.multiply(discountRate).setScale(settlePrecision, RoundingMode.HALF_UP);
                    if (priceAndTax.compareTo(discountRate) == 0) {
                        amountAndTax = qty.multiply(priceAndTax).setScale(settlePrecision, RoundingMode.HALF_UP).subtract(discountAmount);
                    } else {
                        amountAndTax = qty.multiply(priceAndTax).subtract(discountAmount).setScale(settlePrecision, RoundingMode.HALF_UP);
                    }
                }
                // Tax is backed out of the tax-included total, so amount plus tax always equals
                // amountAndTax exactly.
                taxAmount = amountAndTax.divide(ONE.add(taxRate), 10, 4).multiply(taxRate).setScale(settlePrecision, RoundingMode.HALF_UP);
                amount = amountAndTax.subtract(taxAmount).setScale(settlePrecision, RoundingMode.HALF_UP);
            } else if (price != null && price.compareTo(ZERO) != 0) {
                priceAndTax = price.multiply(ONE.add(taxRate)).setScale(settlePricePrecision, RoundingMode.HALF_UP);
                // 根据折扣类型算金额
                if ("A".equals(discountType)) {
                    discountRate = discountRate.divide(hundred, 10, 4);
                    discountAmount = qty.multiply(priceAndTax).multiply(discountRate).setScale(settlePrecision, RoundingMode.HALF_UP);
                    amount = qty.multiply(price).setScale(settlePrecision, RoundingMode.HALF_UP).multiply(ONE.subtract(discountRate)).setScale(settlePrecision, RoundingMode.HALF_UP);
                } else if ("B".equals(discountType) || "C".equals(discountType)) {
                    discountAmount = qty.multiply(discountRate).multiply(ONE.add(taxRate)).setScale(settlePrecision, RoundingMode.HALF_UP);
                    amount = qty.multiply(price.subtract(discountRate)).setScale(settlePrecision, RoundingMode.HALF_UP);
                }
                taxAmount = amount.multiply(taxRate).setScale(settlePrecision, RoundingMode.HALF_UP);
                amountAndTax = amount.add(taxAmount).setScale(settlePrecision, RoundingMode.HALF_UP);
            }
        } else {
            // No discount, tax-included path. Example: qty 2, tax-included price 113 and rate 13
            // give a price of 100.0000000000, a total of 226.00, tax 26.00 and an amount of 200.00
            // at precision 2.
            if (isTax && priceAndTax != null && priceAndTax.compareTo(ZERO) != 0) {
                // 根据含税单价、数量来算金额、无税单价、税额
                price = priceAndTax.divide(ONE.add(taxRate), settlePricePrecision, RoundingMode.HALF_UP);
                amountAndTax = qty.multiply(priceAndTax).setScale(settlePrecision, RoundingMode.HALF_UP);
                taxAmount = amountAndTax.divide(ONE.add(taxRate), 10, 4).multiply(taxRate).setScale(settlePrecision, RoundingMode.HALF_UP);
                amount = amountAndTax.subtract(taxAmount).setScale(settlePrecision, RoundingMode.HALF_UP);
            } else if (price != null && price.compareTo(ZERO) != 0) {
                // No discount, tax-exclusive path: the amount is rounded first, then tax is added
                // on top of it.
                priceAndTax = price.multiply(ONE.add(taxRate)).setScale(settlePricePrecision, RoundingMode.HALF_UP);
                amount = qty.multiply(price).setScale(settlePrecision, RoundingMode.HALF_UP);
                taxAmount = amount.multiply(taxRate).setScale(settlePrecision, RoundingMode.HALF_UP);
                amountAndTax = amount.add(taxAmount).setScale(settlePrecision, RoundingMode.HALF_UP);
            }
        }
        //本位币算金额
        int currencyPrecision = 10;
        BigDecimal exChangeRate = (BigDecimal) res4P.get("exchangerate");
        DynamicObject currency = (DynamicObject) res4P.get("currency");
        String exchangeType = (String) res4P.get("exchangetype");

        BigDecimal curAmount = BigDecimal.ZERO;
        BigDecimal curTaxAmount = BigDecimal.ZERO;
        BigDecimal curAmountAndTax = BigDecimal.ZERO;
        if (currency != null) {
            currencyPrecision = currency.getInt("amtprecision");
        }

        // Local-currency amounts stay zero when there is no nonzero exchange rate. Local precision
        // is the local currency's amtprecision, or 10 when no local currency exists.
        if (exChangeRate != null && exChangeRate.compareTo(ZERO) != 0) {
            curTaxAmount = getCurAmountByRate(taxAmount, exChangeRate, currencyPrecision, exchangeType);

            // 含税时由价税合计倒算金额，否则由金额算价税合计
            if (isTax) {
                // Local tax is converted on its own and the remaining local figure is taken as a
                // difference, so the local amount plus local tax matches the local total exactly,
                // whichever side was converted.
                curAmountAndTax = getCurAmountByRate(amountAndTax, exChangeRate, currencyPrecision, exchangeType);
                curAmount = curAmountAndTax.subtract(curTaxAmount);
            } else {
                curAmount = getCurAmountByRate(amount, exChangeRate, currencyPrecision, exchangeType);
                curAmountAndTax = curAmount.add(curTaxAmount);
            }
        }
        //本位币金额
        map.put("curamount", curAmount);
        //本位币税额
        map.put("curtaxamount", curTaxAmount);
        //本位币价税合计
        map.put("curamountandtax", curAmountAndTax);

        //无税单价
        map.put("price", price);
        //含税单价
        map.put("priceandtax", priceAndTax);
        //折扣额
        map.put("discountamount", discountAmount);
        //金额
        map.put("amount", amount);
        //税额
        map.put("taxamount", taxAmount);
        //价税合计
        map.put("amountandtax", amountAndTax);

        return map;
    }

    /**
     * 根据汇率计算本位币金额
     *
     * @param amount
     * @param exChangeRate
     * @return
     */
    private BigDecimal getCurAmountByRate(BigDecimal amount, BigDecimal exChangeRate, int currencyPrecision, String exChangeType) {

        // Returns zero for a missing amount or a missing or zero rate. Exchange type "1" divides
        // the amount by the rate, and any other value multiplies. For example, 100 at rate 7 and
        // precision 2 gives 14.29 with "1" and 700.00 otherwise.
        BigDecimal curAmount = BigDecimal.ZERO;
        if (amount == null) {
            return curAmount;
        }
        if (exChangeRate == null || exChangeRate.compareTo(BigDecimal.ZERO) == 0) {
            return curAmount;
        }

        //转换计算
        if (exChangeType != null && "1".equals(exChangeType)) {
            //间接汇率
            curAmount = amount.divide(exChangeRate, currencyPrecision, RoundingMode.HALF_UP);
        } else {
            //直接汇率
            curAmount = amount.multiply(exChangeRate).setScale(currencyPrecision, RoundingMode.HALF_UP);
        }
        return curAmount;
    }


    /**
     * Used to turn percentage rates into fractions and back in the payment plan split.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * Splits the header total across the payment plan rows. With pay-by-rate on, each row's amount
     * follows from its rate. With it off, each row's rate follows from its amount. Rows whose
     * change type is "C" are skipped in both the sums and the updates.
     */
    private void calAmountPlanForDynamicObject(Map<String, String> properytMapping, DynamicObject bill) {

        if (bill == null || properytMapping == null) {
            return;
        }

        if (properytMapping == null || properytMapping.isEmpty()) {
            return;
        }

        //获取分录字段
        String amountPlanEntryKey = properytMapping.get(ENTRY_ID);

        //获取分录的属性
        String amountKey = properytMapping.get(ENTRY_AMOUNT);
        String rateKey = properytMapping.get(ENTRY_RATE);
        String settleCurrencyKey = properytMapping.get(SETTLECURRENCY);
        String isPayRateKey = properytMapping.get(ISPAYRATE);

        //获取变更版本的变更类型
        String changeTypeKey = properytMapping.get(CHANGETYPE);
        //获取总金额
        String totalAmountAndTaxKey = properytMapping.get(TOTALALLAMOUNT);

        //获取付款比例分录
        DynamicObjectCollection amountPlanEntry = bill.getDynamicObjectCollection(amountPlanEntryKey);
        if (amountPlanEntry == null || amountPlanEntry.isEmpty()) {
            return;
        }

        // A null total is treated as zero, so every row then gets a zero amount (pay-by-rate) or a
        // zero rate (otherwise). Precision comes from the header's settlement currency, defaulting
        // to 10.
        boolean isPayRate = bill.getBoolean(isPayRateKey);
        BigDecimal totalAllAmount = bill.getBigDecimal(totalAmountAndTaxKey);
        if (totalAllAmount == null) {
            totalAllAmount = BigDecimal.ZERO;
        }
        DynamicObject currency = bill.getDynamicObject(settleCurrencyKey);
        int precision = currency == null ? 10 : currency.getInt("amtprecision");
        if (isPayRate) {
            // The rate total decides whether the last row may take the remainder. Only when the
            // counted rates add up to exactly 100 does that row absorb the rounding difference.
            BigDecimal rateTotal = BigDecimal.ZERO;
            //累加比例
            for (DynamicObject entry : amountPlanEntry) {
                BigDecimal rate = (BigDecimal) entry.getBigDecimal(rateKey);
                String changeType = entry.getString(changeTypeKey);
                if (!"C".equals(changeType) && rate != null) {
                    rateTotal = rateTotal.add(rate);
                }

            }
            BigDecimal amountTotal = BigDecimal.ZERO;
            //计算价格
            for (int i = 0; i < amountPlanEntry.size(); i++) {
                DynamicObject entry = (DynamicObject) amountPlanEntry.get(i);
                BigDecimal rate = (BigDecimal) entry.getBigDecimal(rateKey);
                String changeType = entry.getString(changeTypeKey);
                // 不处理删除行的数据
                if ("C".equals(changeType)) {
                    continue;
                }

                //计算逻辑
                BigDecimal amount;
                if (rate == null || BigDecimal.ZERO.compareTo(rate) == 0) {
                    amount = BigDecimal.ZERO;
                } else {
                    //最后一行
                    if (i == (amountPlanEntry.size() - 1) && rateTotal.compareTo(HUNDRED) == 0) {
                        amount = totalAllAmount.subtract(amountTotal);
                    } else {
                        amount = totalAllAmount.multiply(rate).divide(HUNDRED, precision, RoundingMode.HALF_UP);
                    }

                }
                amountTotal = amountTotal.add(amount);
                entry.set(amountKey, amount);
            }
        } else {
            BigDecimal amountTotal = BigDecimal.ZERO;
            // 累加金额
            for (DynamicObject entry : amountPlanEntry) {
                BigDecimal amount = entry.getBigDecimal(amountKey);
                String changeType = entry.getString(changeTypeKey);
                // 不处理删除行的数据
                if ("C".equals(changeType) || amount == null) {
                    continue;
                }
                // Amounts are rounded to the currency precision before summing, so the comparison
                // with the header total below uses the rounded values.
                amount = amount.setScale(precision, RoundingMode.HALF_UP);
                amountTotal = amountTotal.add(amount);
            }

            BigDecimal rateTotal = BigDecimal.ZERO;
            for (int i = 0; i < amountPlanEntry.size(); i++) {
                DynamicObject entry = (DynamicObject) amountPlanEntry.get(i);
                BigDecimal amount = entry.getBigDecimal(amountKey);
                String changeType = entry.getString(changeTypeKey);
                // 不处理删除行的数据
                if ("C".equals(changeType)) {
                    continue;
                }

                //计算逻辑
                BigDecimal rate;
                // A row gets rate zero when its amount is missing or zero, or when the header
                // total is zero, which also avoids dividing by zero.
                if (amount == null || totalAllAmount.compareTo(BigDecimal.ZERO) == 0 || BigDecimal.ZERO.compareTo(amount) == 0) {
                    rate = BigDecimal.ZERO;
                } else {
                    //最后一行
                    if (i == (amountPlanEntry.size() - 1) && amountTotal.compareTo(totalAllAmount) == 0) {
                        rate = HUNDRED.subtract(rateTotal);
                    } else {
                        amount = amount.setScale(precision, RoundingMode.HALF_UP);
                        rate = amount.multiply(HUNDRED).divide(totalAllAmount, 2, RoundingMode.HALF_UP);
                    }
                }
                rateTotal = rateTotal.add(rate);
                entry.set(rateKey, rate);
                entry.set(amountKey, amount);
            }
        }
    }


    private static final String UNIT_PRECISION = "precision";
    /**
     * Names the unit field whose code getRoundMode maps to a rounding mode.
     */
    private static final String UNIT_PRECISIONTYPE = "precisionaccount";
    private static final String UnitConvertDir_UINV_U2ND = "A";         // 基本<=>辅单位：双向固定换算
    private static final String UnitConvertDir_U2ND_UINV = "B";         // 基本<=>辅单位：双向浮动换算
    private static final String UnitConvertDir_UINVANDU2ND = "C";         // 基本=>辅单位：单向固定换算
    private static final String UnitConvertDir_NONE = "D";         // 辅单位不换算

    /**
     * 获取转换后数量
     *
     * @param material
     * @param srcUnit
     * @param srcQty
     * @param desUnit
     * @return
     */
    private BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        // Returns the quantity unchanged when both units are the same record. It returns zero when
        // any input is missing, the quantity is zero, no conversion exists or its denominator is
        // zero. Otherwise the result is qty × numerator / denominator at the target unit's
        // precision and rounding.
        if (!(material == null || srcUnit == null || desUnit == null || srcQty == null ||
                srcQty.compareTo(BigDecimal.ZERO) == 0)) {
            if (srcUnit.getPkValue().equals(desUnit.getPkValue())) { // 同一单位不需要计算
                return srcQty;
            }
            DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long) material.getPkValue(),
                    (Long) srcUnit.getPkValue(), (Long) desUnit.getPkValue());
            if (muConv != null && muConv.getInt("denominator") != 0) {
                int precision = desUnit.getInt("precision");
                return srcQty.multiply(new BigDecimal(muConv.getInt("numerator")))
                        .divide(new BigDecimal(muConv.getInt("denominator")),
                                precision, getRoundMode(desUnit));
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * 辅数量
     *
     * @param materialInfo
     * @return
     */
    private BigDecimal getAuxQty(DynamicObject materialInfo, DynamicObject auxptyUnit, DynamicObject baseUnit, BigDecimal baseQty) {
        // Null means the auxiliary quantity is not set from a conversion. That happens with any
        // missing unit or material, and with conversion directions other than A and C. A missing
        // base quantity gives zero instead.
        if (materialInfo == null || auxptyUnit == null || baseUnit == null) {
            return null;
        }
        if (baseQty == null) {
            return BigDecimal.ZERO;
        }
        String unitConvertDir = materialInfo.getString("masterid.unitconvertdir");
        if (UnitConvertDir_NONE.equals(unitConvertDir)) {
            return null;
        } else if (UnitConvertDir_UINV_U2ND.equals(unitConvertDir)
                || UnitConvertDir_UINVANDU2ND.equals(unitConvertDir)) {
            return getDesQtyConv(materialInfo.getDynamicObject("masterid"), baseUnit, baseQty, auxptyUnit);
        } else {
            return null;
        }
    }

    /**
     * Returns legacy BigDecimal rounding constants: code "2" gives 1 (ROUND_DOWN), code "3" gives
     * 0 (ROUND_UP), and anything else gives 4 (ROUND_HALF_UP).
     */
    private int getRoundMode(DynamicObject unit) {
        String precisionaccount = unit.getString(UNIT_PRECISIONTYPE);
        int baseUnitPrecisionType = 4;
        if ("2".equals(precisionaccount)) {
            baseUnitPrecisionType = 1;
        } else if ("3".equals(precisionaccount)) {
            baseUnitPrecisionType = 0;
        }
        return baseUnitPrecisionType;
    }


    private DynamicObject getBillTypeParameter(String formId, String paramFormId, long billTypeId) {
        DynamicObject billTypeParam = (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(formId, paramFormId, billTypeId);
        return billTypeParam;
    }

    /**
     * Reads one property of the bill type parameter. The parameter form id comes from the entity's
     * bill type setup. A missing parameter or an empty value yields null.
     */
    private Object getBillTypeParameterValue(MainEntityType entity, long billTypeId, String propertyName) {
        if (!(entity instanceof BillEntityType)) {
            return null;
        } else {
            String paramFormId = ((BillEntityType) entity).getBillTypePara();
            DynamicObject billTypeParam = getBillTypeParameter(entity.getName(), paramFormId, billTypeId);
            return !isNull(billTypeParam) && !isNull(billTypeParam.get(propertyName)) ? billTypeParam.get(propertyName) : null;
        }
    }


    /**
     * 获取3p/4p
     *
     * @param bill
     * @return
     */
    private Map<String, Object> get4P(DynamicObject bill) {
        // Builds the currency context without writing to the bill. The local currency and exchange
        // rate table come from the organization's accounting info when missing. The settlement
        // currency falls back to the local currency and the date to now. The rate and exchange
        // type are looked up only when absent.
        Long orgID = (Long) bill.get("org.id");
        BigDecimal exrateRate = bill.getBigDecimal("exchangerate");
        Date exrateDate = bill.getDate("exratedate");
        DynamicObject currency = bill.getDynamicObject("currency");
        DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
        DynamicObject exratetable = bill.getDynamicObject("exratetable");
        String exchangeType = bill.getString("exchangetype");
        //本位币不存在, 通过组织带出
        if (currency == null) {
            Map<String, Long> cur = getCurrencyAndExRateTable(orgID);
            if (cur != null) {
                currency = loadSingleFromCache(cur.get("baseCurrencyID"), "bd_currency");
            }
        }

        if (exratetable == null) {
            Map<String, Long> cur = getCurrencyAndExRateTable(orgID);
            if (cur != null) {
                exratetable = loadSingleFromCache(cur.get("exchangeRateTableID"), "bd_exratetable");
            }

        }
        //结算币种可以为空
        if (settleCurrency == null) {
            // With no settlement currency of its own, the settlement currency equals the local
            // currency, so getExRate then returns a rate of 1.
            settleCurrency = currency;
        }

        if (exrateDate == null) {
            exrateDate = TimeServiceHelper.now();
        }

        // A null or zero rate is looked up. A known exchange type drives getExRate directly.
        // Otherwise the rate map supplies both the rate and the quote type, where false gives type
        // "0" and anything else, including null, gives "1".
        if (exrateRate == null || exrateRate.compareTo(BigDecimal.ZERO) == 0) {
            if (settleCurrency != null && currency != null && exratetable != null && exrateDate != null) {
                if (exchangeType != null && !"".equals(exchangeType)) {
                    exrateRate = getExRate((Long) settleCurrency.getPkValue(), (Long) currency.getPkValue(), (Long) exratetable.getPkValue(),
                            exrateDate, exchangeType);
                } else {
                    Map<String, Object> exchangeRateMap = getExchangeRateMap((Long) settleCurrency.getPkValue(),
                            (Long) currency.getPkValue(), (Long) exratetable.getPkValue(), exrateDate);
                    if (exchangeRateMap != null && exchangeRateMap.size() > 0) {
                        exrateRate = (BigDecimal) exchangeRateMap.get("exchangeRate");

                        Boolean quoteType = (Boolean) exchangeRateMap.get("quoteType");
                        if (quoteType != null && quoteType == false) {
                            exchangeType = "0";
                        } else {
                            exchangeType = "1";
                        }
                    }
                }
            }
        }
        // Covers bills that already had a rate but no exchange type, deriving the type from the
        // rate map's quote type with the same mapping.
        if (exchangeType == null || exchangeType.equals("")) {
            if (settleCurrency != null && currency != null && exratetable != null && exrateDate != null) {
                Map<String, Object> exchangeRateMap = getExchangeRateMap((Long) settleCurrency.getPkValue(),
                        (Long) currency.getPkValue(), (Long) exratetable.getPkValue(), exrateDate);
                if (exchangeRateMap != null && exchangeRateMap.size() > 0) {
                    Boolean quoteType = (Boolean) exchangeRateMap.get("quoteType");
                    if (quoteType != null && quoteType == false) {
                        exchangeType = "0";
                    } else {
                        exchangeType = "1";
                    }
                }
            }
        }

        Map<String, Object> res4P = new HashMap<String, Object>(8);
        res4P.put("currency", currency);
        res4P.put("settlecurrency", settleCurrency);
        res4P.put("exratedate", exrateDate);
        res4P.put("exchangerate", exrateRate);
        res4P.put("exratetable", exratetable);
        res4P.put("exchangetype", exchangeType);

        return res4P;
    }


    /**
     * 描述：1. 通过接口获取需求组织的核算主体
     * 2. 通过接口获取核算主体的本位币和汇率表
     *
     * @param orgId 需求组织
     * @return
     */
    private Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        // Resolves the organization to its company, then that company's accounting info, which is
        // read in get4P under the keys baseCurrencyID and exchangeRateTableID. Null is returned
        // when the id, the company or the accounting info is missing or empty.
        if (orgId != null) {
            Map<String, Object> mapOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, Boolean.valueOf(false), Boolean.valueOf(true));
            if (mapOrg == null || mapOrg.get("id") == null) {
                return null;
            } else {
                LOGGER.info(ResManager.loadKDString("通过接口获取需求组织的核算主体：", "CurrencyHelper_0", "scmc-conm-business", new Object[0]) + mapOrg);
                Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo((Long) mapOrg.get("id"));
                if (map != null && map.size() != 0) {
                    LOGGER.info(ResManager.loadKDString("通过接口获取核算主体的本位币和汇率表：", "CurrencyHelper_1", "scmc-conm-business", new Object[0]) + map);
                    return map;
                } else {
                    return null;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Uses the settlement type set on the supplier or customer record, otherwise the system's
     * default enabled settlement type. A null role goes straight to the default.
     */
    private DynamicObject getSettletype(DynamicObject role) {

        if (role != null && role.getDynamicObject("settlementtypeid") != null) {
            return role.getDynamicObject("settlementtypeid");
        }

        QFilter isdefault = new QFilter("isdefault", "=", true);
        QFilter isenable = new QFilter("enable", "=", "1");
        return BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype",
                new QFilter[]{isdefault, isenable});

    }

    /**
     * 根据汇率表与币别获取汇率（形参）
     *
     * @param srcCurId
     * @param tarCurId
     * @param exRateTableId
     * @param date
     * @param exchangeType
     * @return
     */
    private BigDecimal getExRate(Long srcCurId, Long tarCurId, Long exRateTableId, Date date, String exchangeType) {

        // Returns zero when any input is missing, and exactly 1 when both currencies are the same
        // record. Otherwise the rate comes from the platform lookup, with exchange type "1"
        // requesting the indirect quote.
        BigDecimal exchangeRate = BigDecimal.ZERO;
        if (srcCurId == null || tarCurId == null || exRateTableId == null || date == null || exchangeType == null) {
            return exchangeRate;
        }
        if (srcCurId.equals(tarCurId)) {
            exchangeRate = BigDecimal.ONE;
        } else {
            boolean isIndirect = false;
            if ("1".equals(exchangeType)) {
                isIndirect = true;
            }
            exchangeRate = BaseDataServiceHelper.getExchangeRateByQuoteType(exRateTableId, srcCurId, tarCurId, date, isIndirect);

        }

        return exchangeRate;
    }

    /**
     * 根据汇率表与币别获取汇率Map
     *
     * @param settleCurrency 结算币别
     * @param currency       本位币
     * @param exRateTable    汇率表ID
     * @param bizTime        汇率日期
     * @return Map 返回结果包括直接汇率或汇率,汇率使用间接汇率或直接汇率标志
     */
    private Map<String, Object> getExchangeRateMap(Long settleCurrency, Long currency, Long exRateTable, Date bizTime) {
        // Returns null when any id is missing. The date is not checked here and is passed through
        // as given.
        if (settleCurrency == null || currency == null || exRateTable == null) {
            return null;
        }

        return BaseDataServiceHelper.getExchangeRateMap(
                settleCurrency, currency, exRateTable, bizTime);
    }

    /**
     * 联系人规则：缺省联系人>首个有效联系人
     *
     * @param supplier
     * @return
     */
    private DynamicObject getLinkmanObject(DynamicObject supplier) {

        // Loads the full supplier through the per-batch cache to read its linkman entries. A valid
        // default linkman wins at once. Otherwise the first valid entry is kept. The chosen
        // entry's primary key is then used to load the bd_supplierlinkman record.
        DynamicObject supplierLinkMans = loadSingleFromCache(supplier.getPkValue(), "bd_supplier");
        if (supplierLinkMans == null)
            return null;
        DynamicObjectCollection linkmans = supplierLinkMans.getDynamicObjectCollection("entry_linkman");
        DynamicObject supplierLinkmanId = null;
        for (DynamicObject linkman : linkmans) {
            boolean isDefault = linkman.getBoolean("isdefault_linkman");
            boolean invalid = linkman.getBoolean("invalid");
            if (isDefault && !invalid) {
                supplierLinkmanId = linkman;
                break;
            } else if (supplierLinkmanId == null && !invalid) {
                supplierLinkmanId = linkman;
            }
        }

        DynamicObject linkmanObject = null;
        if (supplierLinkmanId != null)
            linkmanObject = loadSingleFromCache(supplierLinkmanId.getPkValue(), "bd_supplierlinkman");
        return linkmanObject;
    }

    /**
     * 获取供应商地址
     * 获取供应商地址管理的默认地址字段
     * 地址管理无数据取供应商基本页签地址
     *
     * @param supplier
     * @return
     */
    private String getAddress(DynamicObject supplier) {
        if (supplier == null) {
            return null;
        }
        QFilter f1 = new QFilter("supplierid", "=", supplier.getPkValue().toString());
        QFilter f2 = new QFilter("invalid", "=", false);
        // Searches address records of the supplier that are not marked invalid. A default address
        // returns at once. Otherwise the first non-empty detail address met while iterating is
        // kept.
        Map<Object, DynamicObject> bd_address = BusinessDataServiceHelper.loadFromCache("bd_address", new QFilter[]{f1, f2});

        if (bd_address != null && bd_address.size() > 0) {
            String validAddr = StringUtils.getEmpty();
            for (Map.Entry<Object, DynamicObject> e : bd_address.entrySet()) {
                DynamicObject addr = bd_address.get(e.getKey());
                if (addr.getBoolean("default")) {
                    return addr.getString("detailaddress");
                } else if (StringUtils.isEmpty(validAddr)) {
                    validAddr = addr.getString("detailaddress");
                }
            }
            // The supplier's own address is used only when address records exist but none has a
            // detail address. With no address records at all, an empty string is returned instead.
            if (StringUtils.isEmpty(validAddr)) {
                return supplier.getString("bizpartner_address");
            } else {
                return validAddr;
            }
        } else {
            return StringUtils.getEmpty();
        }
    }


    /**
     * Returns the linked supplier stored in the named field of the supplier record, such as its
     * delivery, invoice or receiving supplier, or null when the supplier is null.
     */
    private DynamicObject getSupplierOriginal(DynamicObject supplier, String otherSupplier) {
        if (supplier == null) {
            return null;
        }
        DynamicObject dynamicObject = supplier.getDynamicObject(otherSupplier);
        return dynamicObject;
    }

}
