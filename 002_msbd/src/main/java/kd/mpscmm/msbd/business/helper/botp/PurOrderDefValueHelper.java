/*
 * Fills empty fields on purchase-order bills, held as DynamicObjects, with default values, and
 * returns the bills it could process. For each bill it first completes the head: operator and
 * operator group, department, business type, settlement and payment orgs, supplier-related fields,
 * currency, exchange-rate table, rate and type. It then completes each "billentry" row: line type,
 * orgs, master material, owner, quantities and receipt tolerances, receipt days, discount type,
 * amounts and local-currency amounts. Finally it writes the head totals and builds or rebalances
 * the "purbillentry_pay" payment plan. The static entry point creates a new instance per call, so
 * the cache maps below only live for one batch. Order matters: currency and rate are set before
 * rows are converted, and totals are written before the plan splits them.
 */
package kd.mpscmm.msbd.business.helper.botp;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;

/**
 * Stateful helper whose instance fields are per-batch lookup caches. Instances come only from
 * batchSetPurOrderDefValue, because the constructor is private.
 */
public class PurOrderDefValueHelper {
    private static final Log log = LogFactory.getLog(PurOrderDefValueHelper.class);
    /**
     * Put into the plan field mapping under the key "appid".
     */
    private static final String PMAPPID = "/JJVO8XV9MVB";
    /**
     * View type passed as the "from" view when the default settlement org is looked up, and also
     * stored as "viewtype" in the plan field mapping.
     */
    private static final String PMVIEWTYPE = "02";
    // 单次批量处理内的查询缓存
    private Map<String, DynamicObject> bizSettleOrg4PurMap = new HashMap<>();
    /**
     * Default payment org per settlement org, keyed "<settleOrgId>PayOrg". Misses are stored as
     * null, and isCached checks containsKey, so an org with no payment org is not queried again
     * within the batch.
     */
    private Map<String, Object> payOrgDefault4PurMap = new HashMap<>();
    /**
     * Accounting org (company) of a requesting org, keyed "<reqOrgId>&settleorg4org". Stores 0L
     * when the company lookup gives no id, so the lookup is not repeated.
     */
    private Map<String, Long> bizSettleOrgMap = new HashMap<>();
    /**
     * Owner org per requesting/receiving org pair, keyed "<reqOrgId>&<recOrgId>&owner". A null
     * value records that no owner could be found for that pair.
     */
    private Map<String, DynamicObject> bizOwnerMap = new HashMap<>();
    /**
     * Records loaded by entity and primary key, keyed "<entity>_<pk>" (for example "bos_org_100").
     * Null results are kept too, because lookups test the key set and not the value.
     */
    private Map<String, DynamicObject> cacheDymMap = new HashMap<>(10);
    /**
     * Unit conversion factors keyed "<materialId>_<srcUnitId>_<desUnitId>". A factor is stored
     * only when the platform returns a conversion record.
     */
    private Map<String, Object> cacheUnitConvertFactor = new HashMap<>(10);
    /**
     * Default address text per supplier id. An empty string is stored when a supplier has no
     * address, so the query is not repeated for that supplier.
     */
    private Map<Long, String> cacheSupplierDefAddressMap = new HashMap<>(10);
    /**
     * Main org id (used as department) per business user id, filled by initDept.
     */
    private Map<Long, Long> cacheBizUserDeptMap = new HashMap<>(10);
    /**
     * Default operator and operator group per "<orgId>_<userId>" key. The value holds the keys
     * "operator" and "operatorgroup", or is an empty map when nothing was found.
     */
    private Map<String, Map<String, DynamicObject>> cacheDefOperatorAndGroupMap = new HashMap<>(10);

    /**
     * Number of places div100 moves the decimal point, so a percentage such as 13 becomes 0.13.
     */
    private static final int POINT_MOVE = 2;
    private static final String BIZ_FUNCTION_KEY = "bizfunction";
    /**
     * Field names on the supplier record that point to the delivering, invoicing and receiving
     * suppliers. getOtherSupplierObj checks each one against a business-function code.
     */
    private static final String DELIVER_SUPPLIER_KEY = "deliversupplierid";
    private static final String INVOICE_SUPPLIER_KEY = "invoicesupplierid";
    private static final String RECEIVING_SUPPLIER_KEY = "receivingsupplierid";
    /**
     * Field names on currency records that give the amount and price precision.
     */
    private static final String CUR_AMTPRECISION = "amtprecision";
    private static final String CUR_PRICEPRECISION = "priceprecision";
    /**
     * The constants from here to PLANTYPE are keys of the map built by getPlanCommonFieldMapping,
     * not bill fields. The map turns them into purchase-order field names, for example "amount"
     * into "payamount" and "entrynum" into "purbillentry_pay".
     */
    private static final String ENTRY_ID = "entrynum";
    private static final String TOTALALLAMOUNT = "totalallamount";
    private static final String BIZTIME = "biztime";
    private static final String AMOUNTCONDITION = "amountcondition";
    private static final String ISPAYRATE = "ispayrate";
    private static final String SETTLECURRENCY = "settlecurrency";
    private static final String ENTRY_ITEMNAME = "itemname";
    private static final String ENTRY_AMOUNT = "amount";
    private static final String ENTRY_RATE = "rate";
    private static final String ENTRY_ISPREPAY = "isprepay";
    private static final String ENTRY_AMOUNTDATE = "amountdate";// 收付款单计划付款日期(不含预付)/应收款日期
    private static final String CHANGETYPE = "changetype";
    private static final String PLANTYPE = "plantype";

    /**
     * Private so that every batch goes through the static entry point and starts with empty
     * caches.
     */
    private PurOrderDefValueHelper() {
    }

    /**
     * Returns a null or empty input as it is. Otherwise the bills are changed in place, and the
     * returned list is a new list that leaves out bills with no org or no bill type.
     */
    public static List<DynamicObject> batchSetPurOrderDefValue(List<DynamicObject> bills) {
        if (bills == null || bills.size() == 0) {
            return bills;
        }
        PurOrderDefValueHelper helper = new PurOrderDefValueHelper();
        return helper.batchSetDefValue(bills);
    }

    /**
     * Works through the bills in order. Head defaults are filled first, then each entry row, then
     * the totals and the payment plan. Every lookup goes through the instance caches, so bills
     * sharing an org, user, material or supplier query the platform only once.
     */
    private List<DynamicObject> batchSetDefValue(List<DynamicObject> bills) {
        List<DynamicObject> result = new ArrayList<>(10);
        // Gives the property names that calcAmount uses as keys of its result map, so the same
        // instance is used below to read that map back.
        AmountPropertyKey amountPropertyKey = AmountPropertyKey.getInstance();
        // Reached only on a direct call. Here an empty or null input gives null, while the static
        // wrapper returns its input.
        if (bills == null || bills.size() == 0) {
            return null;
        }
        // 当前用户
        long userId = UserServiceHelper.getCurrentUserId();

        for (DynamicObject bill : bills) {
            DynamicObject org = bill.getDynamicObject("org");

            // A bill without an org is left unchanged and is not added to the result.
            if (org == null) {
                log.info("主业务组织为空");
                continue;
            }
            Long orgId = (Long) org.getPkValue();
            // 业务员
            DynamicObject operator = bill.getDynamicObject("operator");
            DynamicObject operatorGroup = bill.getDynamicObject("operatorgroup");
            // The lookup runs when either field is empty, and initOperatorGroup fills only the
            // empty one.
            if (operator == null || operatorGroup == null) {// 只要有一个为空就对为空的业务员或业务员组赋值
                if (0L != userId) {
                    initOperatorGroup(orgId, operator, userId, operatorGroup, bill);
                }
            }
            // 部门
            DynamicObject dept = bill.getDynamicObject("dept");
            // Runs after operator defaulting, so an operator set just above can supply the
            // department.
            if (dept == null) {
                initDept(bill);
            }

            // 单据类型
            DynamicObject billType = bill.getDynamicObject("billtype");
            // A bill without a bill type is dropped from the result here, but its operator and
            // department may already have been set.
            if (billType == null) {
                log.info("单据类型为空");
                continue;
            }
            // 业务类型
            DynamicObject bizType = bill.getDynamicObject("biztype");
            // The default business type comes from the bill type's parameter settings. It may stay
            // null, and later steps such as line type and owner handle a null business type.
            if (bizType == null) {
                bizType = getDefaultBizType(billType);
                bill.set("biztype", bizType);
            }
            // 结算组织
            DynamicObject settleOrg = initSettleOrg(orgId, bill, bizSettleOrg4PurMap);
            // 付款组织
            DynamicObject payOrg = getPayOrgDefault(settleOrg, payOrgDefault4PurMap);

            // 供应商
            DynamicObject supplier = bill.getDynamicObject("supplier");
            // 供应商相关字段
            setDefaultSupplier(bill);

            // 单头货币
            DynamicObject currency = bill.getDynamicObject("currency");
            // 结算币别
            DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");

            // 汇率表
            DynamicObject exRateTable = bill.getDynamicObject("exratetable");
            // 汇率
            BigDecimal exchangeRate = bill.getBigDecimal("exchangerate");
            // 汇率时间
            Date exRateTime = bill.getDate("exratedate");
            // 汇率类型
            String exchangeType = bill.getString("exchangetype");

            // When no head currency is given, the base currency of the org's accounting org is
            // used.
            if (currency == null) {
                currency = getCurrency(orgId);
                bill.set("currency", currency);
            }
            // settlecurrency was read after setDefaultSupplier, which may already have copied it
            // from the supplier. Only when it is still empty does it fall back to the head
            // currency.
            if (settleCurrency == null) {
                settleCurrency = currency;
                bill.set("settlecurrency", currency);
            }

            // The exchange-rate table also comes from the org's accounting information and may
            // stay null.
            if (exRateTable == null) {
                exRateTable = getExRateTable(orgId);
                bill.set("exratetable", exRateTable);
            }
            // Both values must be present. settleCurrency is not null here, because it falls back
            // to currency just above.
            if (currency != null && exRateTable != null) {
                BigDecimal exRate = null;
                // With no rate type on the bill, one query gives both the rate and its type, and
                // the type is written back. If the table query cannot run (for example with no
                // rate date), the map holds a zero rate and type "0".
                if (StringUtils.isEmpty(exchangeType)) {
                    Map<String, Object> exRateMap = getExRateMap((Long) settleCurrency.getPkValue(), (Long) currency.getPkValue(), (Long) exRateTable.getPkValue(), exRateTime);
                    exRate = (BigDecimal) exRateMap.get("exchangerate");
                    exchangeType = (String) exRateMap.get("exchangetype");
                    bill.set("exchangetype", exchangeType);
                }
                // isBlank treats zero like null, so a rate of 0 is replaced. The rate from the
                // query above is reused if there was one. Otherwise getExRate uses the type
                // already on the bill, for example "1" for an indirect quote.
                if (isBlank(exchangeRate)) {
                    if (exRate != null) {
                        exchangeRate = exRate;
                    } else {
                        exchangeRate = getExRate((Long) settleCurrency.getPkValue(), (Long) currency.getPkValue(), (Long) exRateTable.getPkValue(), exRateTime, exchangeType);
                    }
                    bill.set("exchangerate", exchangeRate);
                }
            }

            // 含税标记
            boolean isTax = bill.getBoolean("istax");
            // 行金额合计
            BigDecimal totalAmount = BigDecimal.ZERO;
            // 行税额合计
            BigDecimal totalTaxAmount = BigDecimal.ZERO;
            // 行价税合计
            BigDecimal totalAmountAndTax = BigDecimal.ZERO;
            // 采购订单分录
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("billentry");
            // 默认行类型，同一单据内只取一次
            DynamicObject defLineType = null;
            // Iterates by index because calcAmount takes the row index, not the row.
            for (int i = 0; i < entries.size(); i++) {
                DynamicObject entry = entries.get(i);

                //行类型
                if (bizType != null && entry.get("linetype") == null) {
                    // The default line type is resolved at most once per bill and reused for every
                    // row that lacks one. If it resolves to nothing, the lookup is retried on the
                    // next row without a line type.
                    if (null == defLineType) {
                        Long lineTypeId = getDefaultLineType((Long) bizType.getPkValue());
                        if (lineTypeId != null) {
                            defLineType = loadSingleFromCache(lineTypeId, "bd_linetype");
                        }
                    }
                    if (null != defLineType) {
                        entry.set("linetype", defLineType);
                    }
                }

                //结算组织
                if (entry.get("entrysettleorg") == null) {
                    // Rows without their own settlement or payment org take the head values found
                    // above. These may be null.
                    entry.set("entrysettleorg", settleOrg);
                }
                //分录付款组织
                if (entry.get("entrypayorg") == null) {
                    entry.set("entrypayorg", payOrg);
                }

                // 主物料及所有者
                DynamicObject material = entry.getDynamicObject("material");
                DynamicObject masterMaterial = entry.getDynamicObject("materialmasterid");
                // The master material is taken from the material's "masterid" when the row does
                // not carry one.
                if (masterMaterial == null && material != null) {
                    masterMaterial = material.getDynamicObject("masterid");
                    if (masterMaterial != null) {
                        entry.set("materialmasterid", masterMaterial);
                    }
                }
                // Owner defaulting needs the head supplier and the business type. The two maps
                // passed in are the instance caches, so results are shared across bills.
                initOwner(orgId, bizType, supplier, entry, bizSettleOrgMap, bizOwnerMap);

                // 数量 交货数量上下限
                initQty(entry);

                //物料收货日期控制
                initMaterialControlDay(entry);

                // "NULL" is the text marker that getAmount treats as "no discount", like an empty
                // type.
                if (StringUtils.isEmpty(entry.getString("discounttype"))) {
                    entry.set("discounttype", "NULL");
                }

                // 关键字段为空则自动计算价税合计、税额、金额
                BigDecimal amount = entry.getBigDecimal("amount");
                BigDecimal amountAndTax = entry.getBigDecimal("amountandtax");
                BigDecimal taxAmount = entry.getBigDecimal("taxamount");
                BigDecimal qty = entry.getBigDecimal("qty");
                // Amounts are recalculated only when the amount or the tax-inclusive total is
                // blank and a quantity exists. calcAmount writes prices and amounts onto the row.
                // For rows with change type "C" it returns an empty map, so the totals below add
                // the values read before the calculation.
                if ((isBlank(amount) || isBlank(amountAndTax)) && !isBlank(qty)) {
                    Map<String, BigDecimal> entryAmountMap = calcAmount(bill, amountPropertyKey, i);
                    if (!entryAmountMap.isEmpty()) {
                        amount = entryAmountMap.get(amountPropertyKey.getAmount());
                        taxAmount = entryAmountMap.get(amountPropertyKey.getTaxAmount());
                        amountAndTax = entryAmountMap.get(amountPropertyKey.getAmountAndTax());
                    }
                }

                // Null parts are skipped, so rows without amounts add nothing. For example, rows
                // with amounts 100 and 50 give totalAmount 150.
                if (amount != null) {
                    totalAmount = totalAmount.add(amount);
                }
                if (taxAmount != null) {
                    totalTaxAmount = totalTaxAmount.add(taxAmount);
                }
                if (amountAndTax != null) {
                    totalAmountAndTax = totalAmountAndTax.add(amountAndTax);
                }
                // 计算本位币
                BigDecimal curAmountAndTax = entry.getBigDecimal("curamountandtax");
                BigDecimal curAmount = entry.getBigDecimal("curamount");
                BigDecimal curTaxAmount = entry.getBigDecimal("curtaxamount");

                // 有汇率，且缺少本位币金额时计算
                if (!isBlank(exchangeRate) && (isBlank(curAmountAndTax) || isBlank(curAmount) || isBlank(curTaxAmount))) {

                    // Without a head currency, the results are scaled to 10 decimals.
                    int currencyAmtPrecision = currency == null ? 10 : currency.getInt(CUR_AMTPRECISION);
                    boolean indirectRate = isIndirectRate(exchangeType);
                    curTaxAmount = convertByExRate(taxAmount, exchangeRate, indirectRate, currencyAmtPrecision, RoundingMode.HALF_UP);
                    // One value is converted and the other is derived from it, so curAmount plus
                    // curTaxAmount always equals curAmountAndTax. Example: tax-inclusive 113, tax
                    // 13, direct rate 7, precision 2 gives curTaxAmount 91.00, curAmountAndTax
                    // 791.00 and curAmount 700.00.
                    if (isTax) {
                        curAmountAndTax = convertByExRate(amountAndTax, exchangeRate, indirectRate, currencyAmtPrecision, RoundingMode.HALF_UP);
                        curAmount = curAmountAndTax.subtract(curTaxAmount);
                    } else {
                        curAmount = convertByExRate(amount, exchangeRate, indirectRate, currencyAmtPrecision, RoundingMode.HALF_UP);
                        curAmountAndTax = curAmount.add(curTaxAmount);
                    }
                    entry.set("curamountandtax", curAmountAndTax);
                    entry.set("curamount", curAmount);
                    entry.set("curtaxamount", curTaxAmount);
                }
            }

            // The head totals are replaced with the sums from the rows, even when the bill already
            // had totals. This must happen before the payment plan, which splits totalallamount.
            bill.set("totalamount", totalAmount);
            bill.set("totaltaxamount", totalTaxAmount);
            bill.set("totalallamount", totalAmountAndTax);

            // 收付款计划
            changeAmountConditionForDynamicObject(getPlanCommonFieldMapping(), bill);
            // 非预付的付款计划行清空预付时间点
            DynamicObjectCollection payEntrys = bill.getDynamicObjectCollection("purbillentry_pay");
            // Runs after the plan is built or rebalanced. Plan rows whose isprepay is false get an
            // empty pretimepoint.
            for (DynamicObject entry : payEntrys) {
                Boolean isPreRec= entry.getBoolean("isprepay");
                if(isPreRec!=null&&!isPreRec){
                    entry.set("pretimepoint","");
                }
            }
            // The same bill object that was changed in place is added to the result.
            result.add(bill);
        }
        return result;
    }

    /**
     * 根据业务员对应用户的主组织设置部门
     */
    private void initDept(DynamicObject bill) {
        // The department comes from the main org of the operator's linked user ("operatorid").
        // Without an operator or user, dept stays empty.
        DynamicObject operator = bill.getDynamicObject("operator");
        if (operator != null) {
            DynamicObject bizUser = operator.getDynamicObject("operatorid");
            if (bizUser != null) {
                Long bizUserPkValue = (Long) bizUser.getPkValue();
                // Each user's main org id is fetched once per batch through cacheBizUserDeptMap.
                Long deptId = cacheBizUserDeptMap.get(bizUserPkValue);
                if (deptId == null) {
                    deptId = UserServiceHelper.getUserMainOrgId(bizUserPkValue);
                    cacheBizUserDeptMap.put(bizUserPkValue, deptId);
                }

                // The department is set to the bos_org record of the user's main org. When no main
                // org id is found, dept is left unchanged.
                if (deptId != null) {
                    DynamicObject deptDefault = loadSingleFromCache(deptId, "bos_org");
                    bill.set("dept", deptDefault);
                }
            }
        }
    }

    /**
     * Per-batch wrapper around the platform's cached single load. It returns null for a null or
     * empty id or entity name, as judged by isNull.
     */
    private DynamicObject loadSingleFromCache(Object pkId, String entityNo) {
        if (isNull(entityNo) || isNull(pkId)) {
            return null;
        }
        // The map is created when it is declared. This check keeps the method working if the field
        // has been set to null.
        if (cacheDymMap == null) {
            cacheDymMap = new HashMap<>(8);
        }

        String key = entityNo.concat("_").concat(pkId.toString());
        Set<String> uniqueKeys = cacheDymMap.keySet();

        // The key set is tested, not the value, so a record that failed to load (null) is returned
        // from the cache and not requested again.
        if (uniqueKeys.contains(key)) {
            DynamicObject dymObj = cacheDymMap.get(key);
            return dymObj;
        }


        DynamicObject dym = BusinessDataServiceHelper.loadSingleFromCache(pkId, entityNo);
        cacheDymMap.put(key, dym);
        return dym;
    }

    /**
     * 根据当前业务组织及当前用户自动获取业务员组和业务员
     *
     * @param orgId         当前组织
     * @param operator      业务员
     * @param userId        当前用户
     * @param operatorGroup 当前业务员组
     * @param bill          单据
     */
    private void initOperatorGroup(Long orgId, DynamicObject operator, long userId, DynamicObject operatorGroup, DynamicObject bill) {
        // Cache key is "<orgId>_<userId>", for example org 100 and user 5 give "100_5".
        StringBuilder sb = new StringBuilder();
        StringBuilder defOperatorKey = sb.append(orgId).append('_').append(userId);
        Map<String, DynamicObject> operatorAndGroup = cacheDefOperatorAndGroupMap.get(defOperatorKey.toString());
        if (operatorAndGroup == null) {
            // Looks up operator groups of type "CGZ" for the org. An empty map is cached when
            // nothing matches, so the same org and user are not queried again in this batch.
            operatorAndGroup = getDefaultOperatorAndGroupByOrg(orgId, userId, "CGZ");
            if (operatorAndGroup == null) {
                operatorAndGroup = new HashMap<>(3);
            }
            cacheDefOperatorAndGroupMap.put(defOperatorKey.toString(), operatorAndGroup);
        }

        // With no operator record for this user in the org, both fields stay as they were.
        if (operatorAndGroup.isEmpty()) {
            return;
        }

        // 不为空时不作处理
        if (operator == null) {
            // Only the empty field is filled. An operator or group the bill already has is kept,
            // even if it does not match the looked-up pair.
            bill.set("operator", operatorAndGroup.get("operator"));
        }
        // 不为空时不作处理
        if (operatorGroup == null) {
            bill.set("operatorgroup", operatorAndGroup.get("operatorgroup"));
        }
    }


    /**
     * 根据单据类型参数获取默认业务类型
     */
    private DynamicObject getDefaultBizType(DynamicObject billType) {
        // Reads the default business type from the bill-type parameters of "pm_purorderbill"
        // (parameter form "pm_billtypeparameter"), then loads the record through the batch cache.
        DynamicObject bizType = null;
        Long bizTypeId = getDefaultBizType("pm_purorderbill", (Long) billType.getPkValue(), "pm_billtypeparameter");
        if (bizTypeId != null) {
            bizType = loadSingleFromCache(bizTypeId, "bd_biztype");
        }
        return bizType;
    }

    /**
     * 设置分录所有者：业务类型为130/1301时为供应商，否则按需求组织和收货组织取组织
     */
    private void initOwner(Long orgId, DynamicObject bizType, DynamicObject supplier, DynamicObject entry, Map<String, Long> bizSettleOrgMap, Map<String, DynamicObject> bizOwnerMap) {
        // Only rows without an owner are touched. Business type number "130" or "1301" makes the
        // head supplier the owner. Any other type, or no business type, makes an org the owner.
        if (entry.get("owner") == null) {
            if (bizType == null || (!"130".equals(bizType.getString("number")) && !"1301".equals(bizType.getString("number")))) {
                // The owner type is set to "bos_org" even when no owner org is found below.
                entry.set("ownertype", "bos_org");
                DynamicObject entryReqOrg = (DynamicObject) entry.get("entryreqorg");
                DynamicObject entryRecOrg = (DynamicObject) entry.get("entryrecorg");
                // Both the requesting and the receiving org, with ids, are needed to derive an
                // owner. Otherwise the owner stays empty.
                if (entryReqOrg == null || entryRecOrg == null || entryReqOrg.getPkValue() == null || entryRecOrg.getPkValue() == null) {
                    return;
                }
                Long entryReqOrgId = (Long) entryReqOrg.getPkValue();
                Long entryRecOrgId = (Long) entryRecOrg.getPkValue();
                // 根据需求组织和收货组织得到所有者
                String ownerCacheKey = entryReqOrgId + "&" + entryRecOrgId + "&owner";
                Set<String> bizOwnerKeySet = bizOwnerMap.keySet();
                // containsKey also matches a cached null, in which case the owner is set to null
                // and the lookup is skipped.
                if (bizOwnerKeySet.contains(ownerCacheKey)) {
                    entry.set("owner", bizOwnerMap.get(ownerCacheKey));
                    return;
                }

                Long ownerId = null;
                // 需求结算组织
                String settleCacheKey = entryReqOrgId + "&settleorg4org";
                // The requesting org's accounting org is searched upward (isBizUnit false). A
                // value from the cache may be 0L, which stands for "none found".
                Long reqSettleId = bizSettleOrgMap.get(settleCacheKey);
                if (reqSettleId == null) {
                    Map<String, Object> reqSettleMap = getCompanyByOrg(entryReqOrgId, Boolean.FALSE, Boolean.TRUE);
                    if (reqSettleMap != null) {
                        reqSettleId = (Long) reqSettleMap.get("id");
                        if (reqSettleId == null) {
                            bizSettleOrgMap.put(settleCacheKey, 0L);
                        } else {
                            bizSettleOrgMap.put(settleCacheKey, reqSettleId);
                        }
                    } else {
                        bizSettleOrgMap.put(settleCacheKey, 0L);
                    }
                }
                // Asks for the upstream ("fromorg") orgs of the receiving org between views "10"
                // and "05". The result gives a list of ids under "orgId" and detail rows under
                // "data", each with an "isDefault" flag.
                Map<String, Object> orgRelation = getOrgRelation(entryRecOrgId, "10", "05", "fromorg");
                if (orgRelation != null) {
                    List<Long> settleOrg4Rec = (List<Long>) orgRelation.get("orgId");
                    if (reqSettleId != null && settleOrg4Rec != null && settleOrg4Rec.contains(reqSettleId)) {// 需求结算组织属于收货组织的上游组织时作为所有者
                        ownerId = reqSettleId;
                    } else {
                        // 否则取默认的上游组织
                        List<Map<String, Object>> detailList = (List<Map<String, Object>>) orgRelation.get("data");
                        // Takes the first detail row flagged as default. A row without the flag is
                        // skipped.
                        if (detailList != null) {
                            for (Map<String, Object> detailMap : detailList) {
                                Boolean isDefault = (Boolean) detailMap.get("isDefault");
                                if (isDefault != null && isDefault) {
                                    ownerId = (Long) detailMap.get("orgId");
                                    break;
                                }
                            }
                        }
                    }
                }
                // A missing owner is cached as null and the row's owner is left unset. A found
                // owner is cached as its bos_org record and set on the row.
                if (ownerId == null) {
                    bizOwnerMap.put(ownerCacheKey, null);
                } else {
                    DynamicObject owner = loadSingleFromCache(ownerId, "bos_org");
                    bizOwnerMap.put(ownerCacheKey, owner);
                    entry.set("owner", owner);
                }
            } else {
                // Supplier owner. The head supplier may be null, which leaves the owner empty.
                entry.set("ownertype", "bd_supplier");
                entry.set("owner", supplier);
            }
        }
    }

    /**
     * 初始化数量及收货数量上下限
     */
    private void initQty(DynamicObject entry) {
        // Needs the material and its master, because unit conversion is keyed by the master
        // material id.
        DynamicObject material = entry.getDynamicObject("material");
        if (material == null) {
            log.info("物料为空");
            return;
        }

        DynamicObject master = material.getDynamicObject("masterid");
        if (master == null) {
            log.info("主物料为空");
            return;
        }

        // 单位、数量
        DynamicObject unit = entry.getDynamicObject("unit");
        BigDecimal qty = entry.getBigDecimal("qty");
        DynamicObject baseUnit = entry.getDynamicObject("baseunit");
        BigDecimal baseQty = entry.getBigDecimal("baseqty");
        // At least one of qty and baseqty must be non-zero, since the other is derived from it.
        if (isBlank(qty) && isBlank(baseQty)) {
            log.info("数量都没值");
            return;
        }

        // A missing base unit comes from the master material, and a missing unit comes from the
        // material's purchase unit. Both are written back to the row.
        if (baseUnit == null) {
            baseUnit = master.getDynamicObject("baseunit");
            entry.set("baseunit", baseUnit);
        }
        if (unit == null) {
            unit = material.getDynamicObject("purchaseunit");
            entry.set("unit", unit);
        }

        if (unit == null || baseUnit == null) {
            log.info("单位没值");
            return;
        }

        // Exactly one side is filled by conversion. For example, baseQty 24 with a factor of
        // numerator 1 and denominator 12 gives qty 2. When both are set, neither is changed.
        if (isBlank(qty) && !isBlank(baseQty)) {
            qty = getDesQtyConv((Long) master.getPkValue(), baseUnit, baseQty, unit);
            entry.set("qty", qty);
        } else if (isBlank(baseQty) && !isBlank(qty)) {
            baseQty = getDesQtyConv((Long) master.getPkValue(), unit, qty, baseUnit);
            entry.set("baseqty", baseQty);
        }

        BigDecimal receiveqtyup = entry.getBigDecimal("receiveqtyup");
        BigDecimal receiveqtydown = entry.getBigDecimal("receiveqtydown");
        BigDecimal receivebaseqtyup = entry.getBigDecimal("receivebaseqtyup");
        BigDecimal receivebaseqtydown = entry.getBigDecimal("receivebaseqtydown");
        // 上下限都有值时不处理
        if (!(isBlank(receiveqtyup) || isBlank(receiveqtydown) || isBlank(receivebaseqtyup) || isBlank(receivebaseqtydown))) {
            return;
        }

        BigDecimal receiveRateUp = entry.getBigDecimal("receiverateup");
        BigDecimal receiveRateDown = entry.getBigDecimal("receiveratedown");
        boolean iscontrolqty = entry.getBoolean("iscontrolqty");
        // The fallback paths run when the row has no rates at all, or when either quantity is
        // blank (for example, a conversion that returned zero).
        if ((isBlank(receiveRateUp) && isBlank(receiveRateDown)) || isBlank(qty) || isBlank(baseQty)) {
            // A row that does not control quantity and has no rates takes the material's
            // tolerance. This applies only when the material controls quantity and has both rates.
            if (!iscontrolqty && isBlank(receiveRateUp) && isBlank(receiveRateDown) && !isBlank(qty) && !isBlank(baseQty)) {
                boolean isControlQty = material.getBoolean("iscontrolqty");
                if (isControlQty) {// 物料启用数量控制时，按物料的收货比例计算上下限
                    receiveRateUp = material.getBigDecimal("receiverateup");
                    receiveRateDown = material.getBigDecimal("receiveratedown");
                    if (receiveRateUp != null && receiveRateDown != null) {
                        // Limits are qty × (1 + rate/100) and qty × (1 − rate/100), scaled with
                        // each unit's precision and rounding mode. For example, qty 100 with up 10
                        // and down 5 gives 110 and 95.
                        BigDecimal receiveQtyUp = getByGrowRate(qty, div100(receiveRateUp)).setScale(getPrecision(unit), getUnitRoundingMode(unit));
                        BigDecimal receiveQtyDown = getByReduceRate(qty, div100(receiveRateDown)).setScale(getPrecision(unit), getUnitRoundingMode(unit));
                        BigDecimal receiveBaseQtyUp = getByGrowRate(baseQty, div100(receiveRateUp)).setScale(getPrecision(baseUnit), getUnitRoundingMode(baseUnit));
                        BigDecimal receiveBaseQtyDown = getByReduceRate(baseQty, div100(receiveRateDown)).setScale(getPrecision(baseUnit), getUnitRoundingMode(baseUnit));
                        // Marks the row as quantity-controlled and copies the material's rates, so
                        // the row shows where the limits came from.
                        entry.set("iscontrolqty", true);
                        entry.set("receiverateup", receiveRateUp);
                        entry.set("receiveratedown", receiveRateDown);
                        entry.set("receiveqtyup", receiveQtyUp);
                        entry.set("receiveqtydown", receiveQtyDown);
                        entry.set("receivebaseqtyup", receiveBaseQtyUp);
                        entry.set("receivebaseqtydown", receiveBaseQtyDown);
                        return;
                    }
                }
            }

            // Otherwise there is no tolerance: both limits equal the quantity. This path is also
            // taken when a quantity is zero.
            entry.set("receiveqtyup", qty);
            entry.set("receiveqtydown", qty);
            entry.set("receivebaseqtyup", baseQty);
            entry.set("receivebaseqtydown", baseQty);
            return;
        }

        // The row's own rates apply when it has at least one rate and both quantities.
        BigDecimal receiveQtyUp = getByGrowRate(qty, div100(receiveRateUp)).setScale(getPrecision(unit), getUnitRoundingMode(unit));
        BigDecimal receiveQtyDown = getByReduceRate(qty, div100(receiveRateDown)).setScale(getPrecision(unit), getUnitRoundingMode(unit));
        BigDecimal receiveBaseQtyUp = getByGrowRate(baseQty, div100(receiveRateUp)).setScale(getPrecision(baseUnit), getUnitRoundingMode(baseUnit));
        BigDecimal receiveBaseQtyDown = getByReduceRate(baseQty, div100(receiveRateDown)).setScale(getPrecision(baseUnit), getUnitRoundingMode(baseUnit));
        entry.set("receiveqtyup", receiveQtyUp);
        entry.set("receiveqtydown", receiveQtyDown);
        entry.set("receivebaseqtyup", receiveBaseQtyUp);
        entry.set("receivebaseqtydown", receiveBaseQtyDown);
    }

    private static void initMaterialControlDay(DynamicObject entry) {
        DynamicObject material = entry.getDynamicObject("material");
        if (material == null) {
            log.info("物料为空");
            return;
        }
        // getInt gives 0 for an empty value. If either day limit is 0 and the material controls
        // receipt days, both are replaced by the material's values, even a limit that was already
        // set.
        int receiveDayUp = entry.getInt("receivedayup");
        int receiveDayDown = entry.getInt("receivedaydown");
        if (receiveDayUp == 0 || receiveDayDown == 0) {
            boolean isControlDay = material.getBoolean("iscontrolday");
            if (isControlDay) {
                receiveDayUp = material.getInt("receivedayup");
                receiveDayDown = material.getInt("receivedaydown");
                entry.set("receivedayup", receiveDayUp);
                entry.set("receivedaydown", receiveDayDown);
                entry.set("iscontrolday", isControlDay);
            }
        }
    }

    private DynamicObject initSettleOrg(Long orgId, DynamicObject bill, Map<String, DynamicObject> bizSettleOrg4PurMap) {
        DynamicObject settleOrg = bill.getDynamicObject("settleorg");
        // Only an empty head settlement org is derived. An existing one is returned unchanged.
        if (orgId != null && settleOrg == null) {
            // Cache key "<orgId>&settleorg4pur". containsKey also returns a cached null, in which
            // case the head field is set to null.
            String settleCacheKey = orgId + "&settleorg4pur";
            Set<String> bizSettleOrg4PurKeySet = bizSettleOrg4PurMap.keySet();
            if (bizSettleOrg4PurKeySet.contains(settleCacheKey)) {
                DynamicObject load = bizSettleOrg4PurMap.get(settleCacheKey);
                bill.set("settleorg", load);
                return load;
            }
            // Default settlement org: the "toorg" of the purchasing org from view PMVIEWTYPE to
            // view "10".
            Long settleOrgId = getOrgForFormDefValue(orgId, PMVIEWTYPE, "10", "toorg");
            // A result of 0 or null means no default. Null is cached and the bill keeps an empty
            // settlement org.
            if (null != settleOrgId && 0 != settleOrgId) {
                DynamicObject load = loadSingleFromCache(settleOrgId, "bos_org");
                bizSettleOrg4PurMap.put(settleCacheKey, load);
                bill.set("settleorg", load);
                return load;
            } else {
                bizSettleOrg4PurMap.put(settleCacheKey, null);
                return null;
            }
        } else {
            return settleOrg;
        }
    }

    private DynamicObject getPayOrgDefault(DynamicObject settleOrg, Map<String, Object> payOrgDefault4PurMap) {
        if (settleOrg == null) {
            return null;
        }
        Object settleOrgID = settleOrg.getPkValue();
        if (settleOrgID == null) {
            return null;
        }
        // Key is the settlement org id plus "PayOrg", for example "100PayOrg".
        String settleOrgKey = settleOrgID + "PayOrg";
        if (isCached(payOrgDefault4PurMap, settleOrgKey)) {
            return (DynamicObject) payOrgDefault4PurMap.get(settleOrgKey);
        }
        // The default payment org is the "toorg" of the settlement org from view "10" to view
        // "08".
        DynamicObject payOrg = getOrgForFormDefObjValue((Long) settleOrgID, "10", "08", "toorg");
        if (payOrg == null) {
            payOrgDefault4PurMap.put(settleOrgKey, null);
            return null;
        } else {
            payOrgDefault4PurMap.put(settleOrgKey, payOrg);
            return payOrg;
        }
    }

    private DynamicObject getExRateTable(Long orgId) {
        if (orgId != null) {
            Map<String, Long> map = getCurrencyAndExRateTable(orgId);
            // The table id comes from the accounting info under "exchangeRateTableID" and is
            // loaded through the batch cache.
            if (map != null && map.get(EXRATETABLE) != null) {
                return loadSingleFromCache(map.get(EXRATETABLE), EXRATETABLE_DT);
            }
        }
        return null;
    }


    // 收付款计划使用的字段映射
    private Map<String, String> getPlanCommonFieldMapping() {
        // Builds a new map on each call. Keys are the generic plan names used by the plan methods,
        // and values are the purchase-order field names they stand for.
        Map<String, String> properytMapping = new HashMap<>();
        properytMapping.put("appid", PMAPPID);
        properytMapping.put("viewtype", PMVIEWTYPE);
        properytMapping.put("plantype", "purchase");// 计划类型 采购 purchase 销售 sales
        properytMapping.put("totalallamount", "totalallamount");// 单头价税合计
        properytMapping.put("amountcondition", "paycondition");// 单头付款条件
        properytMapping.put("settlecurrency", "settlecurrency");// 单头结算币别
        properytMapping.put("ispayrate", "ispayrate");// 单头是否按比例付款
        properytMapping.put("biztime", "biztime");// 单头业务日期
        properytMapping.put("entrynum", "purbillentry_pay");// 付款计划分录
        properytMapping.put("amount", "payamount");// 付款金额
        properytMapping.put("changetype", "payentrychangetype");// 计划变更类型
        properytMapping.put("rate", "payrate");// 付款比例
        properytMapping.put("itemname", "payname");// 付款项目
        properytMapping.put("isprepay", "isprepay");// 是否预付
        properytMapping.put("amountdate", "paydate");// 付款日期
        return properytMapping;
    }


    /**
     * 得到其它单位的数量
     *
     * @param materialId 主物料
     * @param srcUnit    源单位
     * @param srcQty     源数量
     * @param desUnit    目标单位
     * @return 目标单位数量
     */
    private BigDecimal getDesQtyConv(Long materialId, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        // Returns zero when the material, either unit or the quantity is missing.
        BigDecimal desQty = ZERO;
        if (materialId == null || srcUnit == null || desUnit == null || srcQty == null) {
            return desQty;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(materialId).append("_").append(srcUnit.getPkValue()).append("_").append(desUnit.getPkValue());
        String uniquekey = sb.toString();
        // Same unit: the quantity is returned unchanged and not rescaled.
        if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
            desQty = srcQty;
        } else if (isCached(cacheUnitConvertFactor, uniquekey)) {
            Object conv = cacheUnitConvertFactor.get(uniquekey);
            if (conv != null) {
                ConversionFactor factor = (ConversionFactor) conv;
                int denominator = factor.getDenominator();
                int numerator = factor.getNumerator();
                // A zero denominator leaves the result at zero. Otherwise result = srcQty ×
                // numerator / denominator, rounded to the target unit's precision and rounding
                // mode. For example, 3 × 12 / 1 at precision 0 gives 36.
                if (denominator != 0) {
                    int unitPrecision = desUnit.getInt(UNIT_PRECISION);
                    RoundingMode unitPrecisionType = getUnitRoundingMode(desUnit);
                    desQty = srcQty.multiply(new BigDecimal(numerator))
                            .divide(new BigDecimal(denominator), unitPrecision, unitPrecisionType);
                }
            }
        } else {
            // On a cache miss the platform conversion record is read and its factor is cached.
            // When there is no record, nothing is cached, zero is returned, and the next call
            // queries again.
            DynamicObject muConv = BaseDataServiceHelper
                    .getMUConv(materialId, (Long) srcUnit.getPkValue(), (Long) desUnit.getPkValue());
            if (muConv != null) {
                int numerator = muConv.getInt(CONV_NUMERATOR);
                int denominator = muConv.getInt(CONV_DENOMINATOR);
                cacheUnitConvertFactor.put(uniquekey, new ConversionFactor(numerator, denominator));
                if (denominator != 0) {
                    int unitPrecision = desUnit.getInt(UNIT_PRECISION);
                    RoundingMode unitPrecisionType = getUnitRoundingMode(desUnit);
                    desQty = srcQty.multiply(new BigDecimal(numerator))
                            .divide(new BigDecimal(denominator), unitPrecision, unitPrecisionType);
                }
            }
        }
        return desQty;
    }

    /**
     * Uses containsKey, so a key stored with a null value counts as cached.
     */
    private boolean isCached(Map<String, Object> map, String key) {
        return map.containsKey(key);
    }

    /**
     * Only the text "1" means an indirect quote. Null, "0" or any non-String gives a direct quote.
     */
    private boolean isIndirectRate(Object value) {
        if (value instanceof String) {
            return "1".equals(value);
        }
        return false;
    }

    private Map<String, DynamicObject> getDefaultOperatorAndGroupByOrg(Long orgId, Long userId, String operatorGrpType) {
        // Candidate groups are the enabled groups of the given type that the org may use, keyed by
        // group id.
        Map<Object, DynamicObject> operatorGroupDynamicObjectMap = getOperatorGroupDynamicObjectMap(orgId, operatorGrpType);
        Map<String, DynamicObject> defaultOperatorAndGroup = new HashMap<>(4);
        if (operatorGroupDynamicObjectMap != null && operatorGroupDynamicObjectMap.size() != 0) {
            // Operator rows of the current user, within those groups and of the same group type,
            // that are not marked invalid.
            QFilter qFilter01 = new QFilter("operatorgrpid", "in", operatorGroupDynamicObjectMap.keySet());
            QFilter qFilter02 = new QFilter("opergrptype", "=", operatorGrpType);
            QFilter qFilter03 = new QFilter("operatorid", "=", userId);
            QFilter qFilter04 = new QFilter("invalid", "=", false);
            Map<Object, DynamicObject> operatorMap = BusinessDataServiceHelper.loadFromCache("bd_operator", "operatorid,operatornumber,operatorname,operatorgrpid,opergrpnumber,opergrpname,opergrptype,invalid", new QFilter[]{qFilter01, qFilter02, qFilter03, qFilter04});
            if (operatorMap == null || operatorMap.isEmpty()) {
                // 该业务组织下该用户未设置业务员信息
                return defaultOperatorAndGroup;
            }
            // Takes the first non-null operator the iteration returns, together with its group.
            // Other matches are ignored.
            for (DynamicObject operator : operatorMap.values()) {
                if (operator == null) {
                    continue;
                }
                defaultOperatorAndGroup.put("operator", operator);
                // The group is looked up in the group map by the operator's "operatorgrpid" value.
                defaultOperatorAndGroup.put("operatorgroup", operatorGroupDynamicObjectMap.get(operator.get("operatorgrpid")));
                break;
            }
        }
        return defaultOperatorAndGroup;
    }

    private Map<Object, DynamicObject> getOperatorGroupDynamicObjectMap(Long orgId, String operatorGrpType) {
        // The platform's base-data filter limits the groups to those visible to the org.
        QFilter qFilter1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);
        QFilter qFilter2 = new QFilter("operatorgrouptype", "=", operatorGrpType);
        QFilter qFilter3 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        return BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", new QFilter[]{qFilter1, qFilter2, qFilter3});
    }


    /**
     * True for null or any value numerically equal to zero. compareTo ignores scale, so 0.00
     * counts as blank.
     */
    private static boolean isBlank(BigDecimal num) {
        if (num == null) {
            return true;
        }
        return isZero(num);
    }

    /**
     * Null is not zero here, unlike isBlank.
     */
    private static boolean isZero(BigDecimal num) {
        if (num == null) {
            return false;
        }
        return (BigDecimal.ZERO.compareTo(num) == 0);
    }

    /**
     * Exact shift of two decimal places, for example 15 becomes 0.15 with the scale raised by two.
     */
    private static BigDecimal div100(BigDecimal num) {
        return num.movePointLeft(POINT_MOVE);
    }

    /**
     * num × (1 + rate), for example 100 and 0.10 give 110.00.
     */
    private BigDecimal getByGrowRate(BigDecimal num, BigDecimal growRate) {
        return num.add(num.multiply(growRate));
    }

    /**
     * num × (1 − rate), for example 100 and 0.05 give 95.00.
     */
    private BigDecimal getByReduceRate(BigDecimal num, BigDecimal reduceRate) {
        return num.subtract(num.multiply(reduceRate));
    }

    /**
     * 供应商相关字段
     *
     * @param bill
     */
    protected void setDefaultSupplier(DynamicObject bill) {
        // Every step depends on the head supplier. Without one, no supplier-related field is
        // touched.
        DynamicObject supplier = bill.getDynamicObject("supplier");
        if (supplier != null) {
            // Only empty linkman and address fields are filled, from the supplier's default
            // contact and default address.
            if (bill.getDynamicObject("linkman") == null) {
                bill.set("linkman", getDefaultLinkManObj(supplier));
            }
            if (StringUtils.isBlank(bill.getString("address"))) {
                bill.set("address", getDefaultAddressString(supplier));
            }

            // 发货供应商
            DynamicObject providerSupplier = bill.getDynamicObject("providersupplier");
            // The delivering supplier is the one linked on the supplier record, and only if its
            // business functions include "4".
            if (providerSupplier == null) {
                // 取供应商中具有发货职能的发货供应商
                providerSupplier = getOtherSupplierObj(supplier, DELIVER_SUPPLIER_KEY, "4");
                bill.set("providersupplier", providerSupplier);
            }
            // The delivering supplier's own contact and address fill the provider fields when they
            // are empty.
            if (providerSupplier != null) {
                DynamicObject providerLinkman = bill.getDynamicObject("providerlinkman");
                String providerAddress = bill.getString("provideraddress");
                if (providerLinkman == null || StringUtils.isBlank(providerAddress)) {
                    if (providerLinkman == null) {
                        bill.set("providerlinkman", getDefaultLinkManObj(providerSupplier));
                    }
                    if (StringUtils.isBlank(providerAddress)) {
                        bill.set("provideraddress", getDefaultAddressString(providerSupplier));
                    }
                }
            }
            // 开票供应商
            if (bill.get("invoicesupplier") == null) {
                // The invoicing supplier needs business function "2", and the receiving supplier
                // below needs "3". Either may end up null.
                bill.set("invoicesupplier", getOtherSupplierObj(supplier, INVOICE_SUPPLIER_KEY, "2"));
            }
            // 收票供应商
            if (bill.get("receivesupplier") == null) {
                bill.set("receivesupplier", getOtherSupplierObj(supplier, RECEIVING_SUPPLIER_KEY, "3"));
            }
            if (bill.getDynamicObject("paycondition") == null) {
                DynamicObject payCond = supplier.getDynamicObject("paycond");
                if (payCond != null) {
                    // The payment condition is reloaded with its "orderbill" flag. It is copied to
                    // the bill only when that flag is true, so other conditions leave paycondition
                    // empty.
                    payCond = BusinessDataServiceHelper.loadSingleFromCache(payCond.getPkValue(),
                            "bd_paycondition", "id,orderbill");
                    if (Boolean.TRUE.equals(payCond.getBoolean("orderbill"))) {
                        bill.set("paycondition", payCond);
                    }
                }
            }
            // 结算方式
            if (bill.getDynamicObject("settletype") == null) {
                // The supplier's settlement type is used, or else the enabled default settlement
                // type.
                bill.set("settletype", getDefaultSettleTypeObj(supplier));
            }
            // 结算币别取供应商的结算币别
            if (bill.getDynamicObject("settlecurrency") == null) {
                // Runs before batchSetDefValue reads settlecurrency, so the supplier's currency
                // takes priority over the head currency there.
                DynamicObject settlementCurrency = supplier.getDynamicObject("settlementcyid");
                bill.set("settlecurrency", settlementCurrency);
            }
            // 发票业务类型
            if (bill.getDynamicObject("invoicebiztype") == null) {
                // Looked up for app "pm" from the supplier's invoice category.
                bill.set("invoicebiztype", getInvoiceType(supplier, "pm"));
            }
        }
    }

    /**
     * 获取默认结算方式
     *
     * @param supplier
     * @return
     */
    private DynamicObject getDefaultSettleTypeObj(DynamicObject supplier) {
        // 优先取供应商的结算方式
        if (supplier != null) {
            DynamicObject settleType = supplier.getDynamicObject("settlementtypeid");
            if (settleType != null) {
                return settleType;
            }
        }
        // 否则取启用的默认结算方式
        QFilter isDefault = new QFilter("isdefault", "=", true);
        // Fallback when the supplier has none: a settlement type that is marked default and
        // enabled, loaded as one record.
        QFilter isEnable = new QFilter("enable", "=", "1");
        QFilter filter = isDefault.and(isEnable);
        return BusinessDataServiceHelper.loadSingleFromCache("bd_settlementtype", "id,isdefault,enable", filter.toArray());
    }

    /**
     * 获取发票业务类型
     *
     * @param supplier
     * @param appNmuber
     * @return
     */
    private DynamicObject getInvoiceType(DynamicObject supplier, String appNmuber) {
        if (supplier != null) {
            // A supplier without an invoice category passes id 0L, which makes getInvoiceBizType
            // use its fixed fallback type.
            Object invoicetype = supplier.get("invoicecategory");

            Long invoicetypeId = 0L;
            if (invoicetype != null) {
                invoicetypeId = (Long) ((DynamicObject) invoicetype).getPkValue();
            }
            return getInvoiceBizType(invoicetypeId, appNmuber);
        }
        return null;
    }

    private DynamicObject getDefaultLinkManObj(DynamicObject supplier) {
        // The linkman's id is loaded as a "bd_supplierlinkman" record through the batch cache. A
        // supplier with no valid linkman gives null.
        Long defaultLinkManId = getDefaultLinkManId(supplier);
        if (defaultLinkManId == null) {
            return null;
        } else {
            return loadSingleFromCache(defaultLinkManId, "bd_supplierlinkman");

        }
    }

    /**
     * 返回供应商有效的默认联系人，没有时返回第一个有效联系人，都没有时返回null
     *
     * @param supplier
     * @return
     */
    private Long getDefaultLinkManId(DynamicObject supplier) {
        if (supplier == null) {
            return null;
        }

        Long defaultLinkManId = null;
        // A valid default contact is returned at once. Otherwise the first valid contact is
        // remembered. For example, rows [invalid default, valid A, valid default B] give B, and
        // rows [invalid, valid A] give A.
        DynamicObjectCollection linkmans = supplier.getDynamicObjectCollection("entry_linkman");
        for (DynamicObject linkman : linkmans) {
            boolean isDefault = linkman.getBoolean("isdefault_linkman");
            boolean invalid = linkman.getBoolean("invalid");
            if (isDefault && !invalid) {
                return (Long) linkman.getPkValue();
            }
            if (defaultLinkManId == null && !invalid) {
                defaultLinkManId = (Long) linkman.getPkValue();
            }
        }

        return defaultLinkManId;
    }

    private String getDefaultAddressString(DynamicObject supplier) {
        if (supplier == null) {
            return null;
        }
        Long supplierId = (Long) supplier.getPkValue();
        // A cached empty string stands for "no address". It is returned as is, so the bill address
        // becomes empty text.
        String defAddressStr = cacheSupplierDefAddressMap.get(supplierId);
        if (defAddressStr == null) {
            ILocaleString defaultAddress = getDefaultAddressLocaleString(supplier);
            if (defaultAddress != null) {
                defAddressStr = defaultAddress.toString();
            } else {
                defAddressStr = "";
            }
            cacheSupplierDefAddressMap.put(supplierId, defAddressStr);
        }
        return defAddressStr;
    }

    private ILocaleString getDefaultAddressLocaleString(DynamicObject supplier) {
        // The address record's "detailaddress" locale string, or null when the supplier has no
        // usable address.
        return getDetailAddress(getDefaultAddressObj(supplier));
    }

    private static ILocaleString getDetailAddress(DynamicObject address) {
        if (address == null) {
            return null;
        }
        return address.getLocaleString("detailaddress");
    }

    private DynamicObject getDefaultAddressObj(DynamicObject supplier) {
        // Field list needed to filter by validity, sort by the default flag and read the detail
        // text.
        return getDefaultAddress(supplier, "id,default,invalid,detailaddress");
    }

    /**
     * 获取供应商的有效地址，默认地址优先
     */
    private DynamicObject getDefaultAddress(DynamicObject supplier, String selectProperties) {
        // Queries the supplier's addresses that are not invalid, sorted by "default" descending,
        // and keeps the first one. A default address is preferred, and any valid address is used
        // otherwise.
        if (supplier != null && StringUtils.isNotBlank(supplier.getPkValue())) {
            QFilter supplierId = new QFilter("supplierid", "=", supplier.getPkValue().toString());
            QFilter invalid = new QFilter("invalid", "=", false);
            // 按默认标记降序，取第一条地址
            DynamicObject[] load = BusinessDataServiceHelper.load("bd_address", selectProperties, new QFilter[]{supplierId, invalid}, "default desc", 1);

            if (load != null && load.length > 0) {
                return load[0];
            }
        }
        return null;
    }

    private DynamicObject getOtherSupplierObj(DynamicObject supplier, String otherSupplierKey, String function) {
        // The linked supplier is reloaded with its business function and linkman flags. It is
        // returned only when it has the required function code. Without a linked supplier the
        // result is null.
        DynamicObject otherCus = supplier.getDynamicObject(otherSupplierKey);
        if (otherCus != null) {
            otherCus = BusinessDataServiceHelper.loadSingleFromCache(otherCus.getPkValue(), "bd_supplier", "id,bizfunction,entry_linkman.isdefault_linkman, entry_linkman.invalid");
            if (validBizFunction(otherCus, function)) {
                return otherCus;
            }
        } else {
            if (validBizFunction(otherCus, function)) {
                return otherCus;
            }
        }

        return null;
    }

    private boolean validBizFunction(DynamicObject supplier, String function) {
        if (supplier == null) {
            return false;
        }
        // The business function is reloaded when the record passed in has no such property.
        if (!checkProperty(supplier, BIZ_FUNCTION_KEY)) {
            supplier = BusinessDataServiceHelper.loadSingleFromCache(supplier.getPkValue(), "bd_supplier", "id,bizfunction");
        }
        String bizFunction = getBizFunction(supplier);
        if (bizFunction == null) {
            return false;
        }
        // A substring test, so the code passes when it appears anywhere in the stored function
        // text. A null code gives false.
        return function == null ? false : bizFunction.contains(function);
    }

    private static String getBizFunction(DynamicObject supplier) {
        return supplier.getString(BIZ_FUNCTION_KEY);
    }

    /**
     * 根据业务类型获取其默认行类型
     *
     * @param bizTypeId 业务类型标识
     * @return java.lang.Long
     */
    private Long getDefaultLineType(Long bizTypeId) {
        if (isNull(bizTypeId)) {
            return null;
        }

        Long lineTypeId = null;

        // Reads the business type's "linetypeentry" rows and takes the first one flagged
        // isdefault. Its line type id is kept only if that line type is enabled, or else the
        // result is null.
        DynamicObject bizType = loadSingleFromCache(bizTypeId, "bd_biztype");
        if (!isNull(bizType) &&
                !isNull(bizType.getDynamicObjectCollection("linetypeentry"))) {
            Optional<DynamicObject> optionalLineType = bizType.getDynamicObjectCollection("linetypeentry")
                    .stream()
                    .filter(dym -> dym.getBoolean("isdefault"))
                    .findFirst();
            if (optionalLineType.isPresent()) {
                lineTypeId = optionalLineType.get().getLong("linetypeid.id");
                List<Long> linetype = getEnableBaseDataIds("bd_linetype", Collections.singletonList(lineTypeId));
                lineTypeId = linetype.size() > 0 ? linetype.get(0) : null;
            }
        }

        return lineTypeId;
    }

    /**
     * 得到默认业务类型
     *
     * @param formId      需直接相关的表单标识
     * @param billTypeId  单据类型标识
     * @param paramFormId 单据类型参数设置标识
     * @return java.lang.Long
     */
    private Long getDefaultBizType(String formId, Long billTypeId, String paramFormId) {
        if (isNull(formId) || isNull(billTypeId) || isNull(paramFormId)) {
            return null;
        }

        // The bill-type parameter's "entryentity" rows flagged isdefault supply candidate business
        // type ids.
        Object bizTypes = getBillTypeParameter(formId, billTypeId, paramFormId, "entryentity");
        List<Long> bizTypeList = new ArrayList<>();
        if (!isNull(bizTypes) && bizTypes instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) bizTypes).stream().forEach(dym -> {
                if (dym.getBoolean("isdefault")) {
                    bizTypeList.add(dym.getLong("biztypenumber.id"));
                }
            });
        }

        // Only enabled types are kept, and the first id the returned map gives is used. An empty
        // candidate list leads to null.
        List<Long> enableBizTypeIds = getEnableBaseDataIds("bd_biztype", bizTypeList);
        return enableBizTypeIds.size() > 0 ? enableBizTypeIds.get(0) : null;
    }

    /**
     * 得到启用的基础资料标识List
     *
     * @param entityNo 基础资料实体编号
     * @param pks      基础资料标识列表
     * @return java.util.List<java.lang.Long>
     */
    private static List<Long> getEnableBaseDataIds(String entityNo, List<Long> pks) {
        // Loads the records that are enabled ("1") and whose id is in the list, and returns their
        // ids.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter pkFilter = new QFilter("id", "in", pks);

        List<Long> baseIDs = new ArrayList<>(16);
        Map<Object, DynamicObject> enableBaseDatas = BusinessDataServiceHelper
                .loadFromCache(entityNo, new QFilter[]{enableFilter, pkFilter});
        if (enableBaseDatas != null) {
            enableBaseDatas.keySet().forEach(id -> baseIDs.add((Long) id));
        }
        return baseIDs;
    }


    /**
     * 计算指定分录行的金额、税额、价税合计等并回写到该行，
     * 变更类型不为C时返回该行的金额、税额和价税合计
     *
     * @param bill         业务单据
     * @param propertyKey  业务单据中属性配置
     * @param entryRowIdx1 参与计算的行索引
     * @return java.util.Map<java.lang.String, java.math.BigDecimal>
     */
    private Map<String, BigDecimal> calcAmount(DynamicObject bill, AmountPropertyKey propertyKey, int entryRowIdx1) {
        // Works on one row and returns an empty map for a null bill, an out-of-range index,
        // missing properties or a "C" change type. The row is written in every case except the
        // first three.
        Map<String, BigDecimal> totalAmountMap = new HashMap<>(8);
        if (bill == null) {
            return totalAmountMap;
        }
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("billentry");
        // For example, with 3 rows, index 3 fails this test because 3 − 1 < 3.
        if (entry == null || entry.size() - 1 < entryRowIdx1) {
            return totalAmountMap;
        }

        if (propertyKey == null) {
            propertyKey = AmountPropertyKey.getInstance();
        }
        DynamicObject row = entry.get(entryRowIdx1);

        //1.获取含有属性key的属性值；
        Map<String, DynamicProperty> headPropertyMap = getAmountProperties(bill, propertyKey.getHeadPropertyKeyArray());
        Map<String, DynamicProperty> entryPropertyMap = getAmountProperties(row, propertyKey.getEntryPropertyKeyArray());

        if (headPropertyMap.isEmpty() || entryPropertyMap.isEmpty()) {
            return totalAmountMap;
        }

        // Values are read through the resolved properties. A property missing from the type yields
        // null, and getAmount then keeps its default for it.
        Boolean isTax = (Boolean) getValueFast(bill, headPropertyMap.get(propertyKey.getIsTax())); // 含税
        BigDecimal exRate = (BigDecimal) getValueFast(bill, headPropertyMap.get(propertyKey.getExChangeRate()));// 汇率

        DynamicObject settleCurrency = (DynamicObject) getValueFast(bill, headPropertyMap.get(propertyKey.getSettleCurrency()));// 结算币别
        // Settlement-currency precisions apply to document amounts, and base-currency precision
        // applies to local amounts. A null currency leaves both unset.
        Integer settleAmtPrecision = settleCurrency == null ? null : settleCurrency.getInt(CUR_AMTPRECISION);
        Integer settlePricePrecision = settleCurrency == null ? null : settleCurrency.getInt(CUR_PRICEPRECISION);

        //本位币精度处理
        DynamicObject currency = (DynamicObject) getValueFast(bill, headPropertyMap.get(propertyKey.getCurrency()));// 本位币
        Integer currencyAmtPrecision = currency == null ? null : currency.getInt(CUR_AMTPRECISION);

        String exchangeType = (String) getValueFast(bill, headPropertyMap.get(propertyKey.getExchangeType()));// 汇率类型
        // Holds the isIndirectRate result and is passed as getAmount's isIndirectExRate argument.
        boolean isDirectRate = isIndirectRate(exchangeType);

        BigDecimal qty = (BigDecimal) getValueFast(row, entryPropertyMap.get(propertyKey.getQty()));
        BigDecimal price = (BigDecimal) getValueFast(row, entryPropertyMap.get(propertyKey.getPrice()));
        BigDecimal priceAndTax = (BigDecimal) getValueFast(row, entryPropertyMap.get(propertyKey.getPriceAndTax()));
        BigDecimal taxRate = (BigDecimal) getValueFast(row, entryPropertyMap.get(propertyKey.getTaxRate()));
        String discountType = (String) getValueFast(row, entryPropertyMap.get(propertyKey.getDiscountType()));
        BigDecimal discountRate = (BigDecimal) getValueFast(row, entryPropertyMap.get(propertyKey.getDiscountRate()));

        // 设置金额、税额、价税合计、折扣金额、本币价税合计
        POAmountInfo amountInfo = getAmount(isTax, qty, price, priceAndTax, taxRate, discountType, discountRate, exRate, settlePricePrecision, settleAmtPrecision, currencyAmtPrecision, isDirectRate, propertyKey);
        // Writes every computed key onto the row. Keys with no matching property are skipped by
        // batchSetAmountValue.
        batchSetAmountValue(row, entryPropertyMap, amountInfo.getAmountKV());

        String changeType = (String) getValueFast(row, entryPropertyMap.get(propertyKey.getChangeType()));
        // Rows with change type "C" are still recalculated, but their amounts are not returned for
        // the head totals.
        if (!"C".equals(changeType)) {
            mapPutNotNull(totalAmountMap, propertyKey.getAmount(), amountInfo.getAmount());
            mapPutNotNull(totalAmountMap, propertyKey.getTaxAmount(), amountInfo.getTaxAmount());
            mapPutNotNull(totalAmountMap, propertyKey.getAmountAndTax(), amountInfo.getAmountAndTax());
        }

        return totalAmountMap;

    }

    /**
     * Maps each requested key to its property on the object's type. Keys the type does not define
     * are left out.
     */
    private static Map<String, DynamicProperty> getAmountProperties(DynamicObject dynamicObject, String[] propertyKeys) {
        Map<String, DynamicProperty> propertyMap = new HashMap<>(16);
        DynamicObjectType dynamicObjectType = dynamicObject.getDynamicObjectType();
        for (String propertyKey : propertyKeys) {
            mapPutNotNull(propertyMap, propertyKey, dynamicObjectType.getProperty(propertyKey));
        }
        return propertyMap;
    }

    /**
     * Keys with no resolved property are ignored, because setValueFast skips a null property.
     */
    private static void batchSetAmountValue(DynamicObject dynamicObject, Map<String, DynamicProperty> propertyMap, Map<String, Object> amountKV) {
        if (amountKV == null || amountKV.isEmpty()) {
            return;
        }
        for (Map.Entry<String, Object> entry : amountKV.entrySet()) {
            setValueFast(dynamicObject, propertyMap.get(entry.getKey()), entry.getValue());
        }
    }

    private static void setValueFast(DynamicObject dynamicObject, DynamicProperty property, Object value) {
        if (property == null) {
            return;
        }
        property.setValueFast(dynamicObject, value);
    }

    private static Object getValueFast(DynamicObject dynamicObject, DynamicProperty property) {
        if (property == null) {
            return null;
        }
        return property.getValueFast(dynamicObject);
    }

    /**
     * Skips null keys and values, so result maps never hold null entries.
     */
    private static <T> void mapPutNotNull(Map<String, T> map, String key, T value) {
        if (key == null || value == null) {
            return;
        }
        map.put(key, value);
    }

    /**
     * Copies the non-null arguments into a POAmountInfo. Null arguments leave the fields as
     * POAmountInfo sets them, and the overload below does the calculation.
     */
    private POAmountInfo getAmount(Boolean isTax, BigDecimal qty, BigDecimal price, BigDecimal priceAndTax, BigDecimal taxRate, String discountType, BigDecimal discountRate, BigDecimal exRate, Integer settlePricePrecision, Integer settleAmtPrecision, Integer currencyAmtPrecision, Boolean isIndirectExRate, AmountPropertyKey propertyKey) {

        POAmountInfo amountInfo = new POAmountInfo();
        // 含税
        if (isTax != null) {
            amountInfo.setTax(isTax);
        }
        // 数量
        if (qty != null) {
            amountInfo.setQty(qty);
        }
        // 价格
        if (price != null) {
            amountInfo.setPrice(price);
        }
        // 含税单价
        if (priceAndTax != null) {
            amountInfo.setPriceAndTax(priceAndTax);
        }
        if (taxRate != null) {
            amountInfo.setTaxRate(taxRate);
        }
        // 折扣
        if (!StringUtils.isEmpty(discountType)) {
            amountInfo.setDiscountType(discountType);
        }
        if (discountRate != null) {
            amountInfo.setDiscountRate(discountRate);
        }
        // 汇率
        if (exRate != null) {
            amountInfo.setExChangeRate(exRate);
        }
        // 金额等精度
        if (settlePricePrecision != null) {
            amountInfo.setSettlePricePrecision(settlePricePrecision);
        }

        if (settleAmtPrecision != null) {
            amountInfo.setSettleAmtPrecision(settleAmtPrecision);
        }

        if (currencyAmtPrecision != null) {
            amountInfo.setCurrencyAmtPrecision(currencyAmtPrecision);
        }
        // 汇率模式
        if (isIndirectExRate != null) {
            amountInfo.setIndirectExRate(isIndirectExRate);
        }

        if (propertyKey != null) {
            amountInfo.setPropertyKey(propertyKey);
        }
        return getAmount(amountInfo);
    }

    /**
     * Derives prices, amounts, discount, tax and local amounts from quantity, price and tax rate.
     * The results go into both the typed fields and the put map that calcAmount writes back to the
     * row.
     */
    private POAmountInfo getAmount(POAmountInfo amountInfo) {
        boolean isTax = amountInfo.isTax();
        BigDecimal qty = amountInfo.getQty();
        BigDecimal price = amountInfo.getPrice();
        BigDecimal priceAndTax = amountInfo.getPriceAndTax();
        // The tax rate is stored as a percentage, so 13 becomes 0.13.
        BigDecimal taxRate = div100(amountInfo.getTaxRate());
        String discountType = amountInfo.getDiscountType();
        BigDecimal discountRate = amountInfo.getDiscountRate();
        int settleAmtPrecision = amountInfo.getSettleAmtPrecision();
        // Unit prices are scaled to 10 decimals here, not to the settlement currency's price
        // precision.
        int settlePricePrecision = 10;
        AmountPropertyKey propertyKey = amountInfo.getPropertyKey();
        if (propertyKey == null) {
            propertyKey = AmountPropertyKey.getInstance();
        }

        BigDecimal amount = ZERO;
        BigDecimal taxAmount = ZERO;
        BigDecimal discountAmount = ZERO;
        BigDecimal amountAndTax = ZERO;

        // 如果数量不为0，完整地处理单价、金额、本币金额；
        // 否则，仅处理单价
        if (!isBlank(qty)) {
            // 含税时处理含税价与相关
            if (isTax && !isBlank(priceAndTax)) {
                // Tax-inclusive path: the net price is the gross price divided by (1 + taxRate).
                // For example, 11.3 at 13% gives 10.0000000000. A discount type other than NULL,
                // A, B or C leaves amountAndTax at zero.
                price = priceAndTax.divide(ONE.add(taxRate), settlePricePrecision, RoundingMode.HALF_UP);

                // No discount: amountAndTax = qty × priceAndTax, for example 10 × 11.3 = 113.00.
                if (isBlank(discountRate) || StringUtils.isBlank(discountType) || "NULL".equals(discountType)) {
                    // 无折扣：没有折扣金额
                    amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                } else if ("A".equals(discountType)) {
                    // Type "A" is a percentage of the gross line value. For qty 10, price 11.3 and
                    // discount 10, the discount is 11.30 and amountAndTax is 101.70.
                    discountRate = div100(discountRate);
                    discountAmount = qty.multiply(priceAndTax).multiply(discountRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                    // For a 100% discount the gross value is rounded before subtracting, so the
                    // total comes out at zero.
                    if (ONE.compareTo(discountRate) == 0) {
                        // 折扣100%：没有价税合计
                        amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, RoundingMode.HALF_UP).subtract(discountAmount);
                    } else {
                        amountAndTax = qty.multiply(priceAndTax).subtract(discountAmount).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                    }
                } else if ("B".equals(discountType) || "C".equals(discountType)) {
                    // 固定金额
                    discountAmount = qty.multiply(discountRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                    // Types "B" and "C" are a fixed discount per unit, at the tax-inclusive level.
                    // For qty 10 and discount 1.3 the discount is 13.00, so 113.00 becomes 100.00.
                    if (priceAndTax.compareTo(discountRate) == 0) {
                        // 折扣额=含税价时：没有价税合计
                        amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, RoundingMode.HALF_UP).subtract(discountAmount);
                    } else {
                        amountAndTax = qty.multiply(priceAndTax).subtract(discountAmount).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                    }
                }

                // Tax is backed out of the gross total. For example, 101.70 / 1.13 = 90 and 90 ×
                // 0.13 = 11.70, so the amount is 90.00.
                taxAmount = amountAndTax.divide(ONE.add(taxRate), 10, RoundingMode.HALF_UP)
                        .multiply(taxRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                amount = amountAndTax.subtract(taxAmount).setScale(settleAmtPrecision, RoundingMode.HALF_UP);

            } else if (!isTax && !isBlank(price)) {
                // 不含税时处理不含税价、含税价和金额相关
                priceAndTax = price.multiply(ONE.add(taxRate)).setScale(settlePricePrecision, RoundingMode.HALF_UP);

                // Tax-exclusive path without discount: amount = qty × price, for example 10 × 10 =
                // 100.00.
                if (isBlank(discountRate) || StringUtils.isBlank(discountType) || "NULL".equals(discountType)) {
                    // 无折扣
                    amount = qty.multiply(price).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                } else if ("A".equals(discountType)) {
                    // Type "A": the discount is measured on the tax-inclusive price, while the
                    // amount is reduced on the net price. For qty 10, price 10, tax 13% and
                    // discount 10, the discount is 11.30 and the amount is 90.00.
                    discountRate = div100(discountRate);
                    discountAmount = qty.multiply(priceAndTax).multiply(discountRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                    amount = qty.multiply(price).multiply(ONE.subtract(discountRate)).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                } else if ("B".equals(discountType) || "C".equals(discountType)) {
                    // 固定金额
                    discountAmount = qty.multiply(discountRate).multiply(ONE.add(taxRate)).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                    // Fixed per-unit discount taken off the net price. The recorded discount is
                    // grossed up with tax. For qty 10, price 10 and discount 1, the amount is
                    // 90.00 and the discount 11.30.
                    amount = qty.multiply(price.subtract(discountRate)).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                }
                // Tax is computed on the net amount and added, for example 90.00 × 0.13 = 11.70,
                // which gives 101.70.
                taxAmount = amount.multiply(taxRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
                amountAndTax = amount.add(taxAmount);
                amountAndTax = amountAndTax.setScale(settleAmtPrecision, RoundingMode.HALF_UP);
            } else {
                // 含税价/不含税价为空时，不计算
                priceAndTax = ZERO;
                // With no usable price for the tax mode, both prices are zeroed and all amounts
                // stay zero.
                price = ZERO;
            }

            // 汇率不为0时计算本币金额
            setCurrencyAmount(isTax, amount, taxAmount, amountAndTax, amountInfo, propertyKey);

        } else {
            // 数量为空或0时处理
            if (isTax && !isBlank(priceAndTax)) {
                // 含税时处理含税价
                priceAndTax = priceAndTax.setScale(settlePricePrecision, RoundingMode.HALF_UP);
                // Zero-quantity path: only the prices are normalised to 10 decimals, and every
                // amount is zero.
                price = priceAndTax.divide(ONE.add(taxRate), settlePricePrecision, RoundingMode.HALF_UP);
            } else if (!isTax && !isBlank(price)) {
                // 不含税时处理不含税价、含税价
                price = price.setScale(settlePricePrecision, RoundingMode.HALF_UP);
                priceAndTax = price.multiply(ONE.add(taxRate)).setScale(settlePricePrecision, RoundingMode.HALF_UP);
            } else {
                // 含税价为空时，不计算含税价
                priceAndTax = ZERO;
                price = ZERO;
            }

            // Local amounts are forced to zero when there is no quantity.
            amountInfo.put(propertyKey.getCurAmount(), ZERO);
            amountInfo.put(propertyKey.getCurTaxAmount(), ZERO);
            amountInfo.put(propertyKey.getCurAmountAndTax(), ZERO);
        }

        amountInfo.setPrice(price);
        amountInfo.setPriceAndTax(priceAndTax);
        amountInfo.setAmount(amount);
        amountInfo.setDiscountAmount(discountAmount);
        amountInfo.setTaxAmount(taxAmount);
        amountInfo.setAmountAndTax(amountAndTax);

        // Only the derived price is returned for writing: the net price when tax-inclusive, the
        // gross price otherwise. The price that was entered is not rewritten.
        if (isTax) {
            amountInfo.put(propertyKey.getPrice(), price);
        } else {
            amountInfo.put(propertyKey.getPriceAndTax(), priceAndTax);
        }

        amountInfo.put(propertyKey.getAmount(), amount);
        amountInfo.put(propertyKey.getDiscountAmount(), discountAmount);
        amountInfo.put(propertyKey.getTaxAmount(), taxAmount);
        amountInfo.put(propertyKey.getAmountAndTax(), amountAndTax);

        return amountInfo;
    }

    private void setCurrencyAmount(boolean isTax, BigDecimal amount, BigDecimal taxAmount, BigDecimal amountAndTax, POAmountInfo amountInfo, AmountPropertyKey propertyKey) {
        // With a blank rate the three local amounts are put as zero, and the typed local fields
        // are left unset.
        BigDecimal exChangeRate = amountInfo.getExChangeRate();
        BigDecimal curAmount = BigDecimal.ZERO;
        BigDecimal curAmountAndTax = BigDecimal.ZERO;
        BigDecimal curTaxAmount = BigDecimal.ZERO;

        if (!isBlank(exChangeRate)) {
            int currencyAmtPrecision = amountInfo.getCurrencyAmtPrecision();
            boolean indirectRate = amountInfo.getIndirectExRate();
            curTaxAmount = convertByExRate(taxAmount, exChangeRate, indirectRate, currencyAmtPrecision);
            // Same rule as in the batch loop: one value is converted and the other is derived, so
            // the three local amounts stay consistent.
            if (isTax) {
                curAmountAndTax = convertByExRate(amountAndTax, exChangeRate, indirectRate, currencyAmtPrecision);
                curAmount = curAmountAndTax.subtract(curTaxAmount);
            } else {
                curAmount = convertByExRate(amount, exChangeRate, indirectRate, currencyAmtPrecision);
                curAmountAndTax = curAmount.add(curTaxAmount);
            }
            amountInfo.setCurAmount(curAmount);
            amountInfo.setCurTaxAmount(curTaxAmount);
            amountInfo.setCurAmountAndTax(curAmountAndTax);
        }
        amountInfo.put(propertyKey.getCurAmount(), curAmount);
        amountInfo.put(propertyKey.getCurTaxAmount(), curTaxAmount);
        amountInfo.put(propertyKey.getCurAmountAndTax(), curAmountAndTax);
    }

    /**
     * Shortcut that rounds half-up.
     */
    private BigDecimal convertByExRate(BigDecimal money, BigDecimal exRate, boolean isIndirectRate, int amtPrecision) {
        return convertByExRate(money, exRate, isIndirectRate, amtPrecision, RoundingMode.HALF_UP);
    }

    /**
     * Indirect quotes divide and direct quotes multiply. For example, 700 at indirect rate 7 gives
     * 100, and 100 at direct rate 7 gives 700, both scaled to amtPrecision.
     */
    private BigDecimal convertByExRate(BigDecimal money, BigDecimal exRate, boolean isIndirectRate, int amtPrecision, RoundingMode roundingMode) {
        // 根据汇率得到结算币折本位币的金额和税额
        if (isZero(exRate)) {
            // 汇率为0时不做除法
            isIndirectRate = false;
        }
        // Because a zero rate is forced to direct above, a zero rate gives zero instead of
        // dividing.
        if (isIndirectRate) {
            return money.divide(exRate, amtPrecision, roundingMode);
        }
        return money.multiply(exRate).setScale(amtPrecision, roundingMode);
    }

    // 收付款计划相关
    private static final BigDecimal HUNDRED = new BigDecimal(100);
    /**
     * Fixed id of the invoice business type used when no better match is found.
     */
    private static final long INVOICEBIZTYPEID = 1533341968170710016L;
    private static final String ENTITYNAME = "bd_invoicebiztype";

    private void changeAmountConditionForDynamicObject(Map<String, String> properytMapping, DynamicObject bill) {
        if (bill == null) {
            return;
        }
        // Every field name is resolved through the mapping, so this code reads only generic plan
        // keys.
        String entryNoKey = properytMapping.get(ENTRY_ID);// 付款计划
        String amountConditionKey = properytMapping.get(AMOUNTCONDITION);// 单头-付款条件
        String itemNameKey = properytMapping.get(ENTRY_ITEMNAME);// 项目名称
        String isPrePayKey = properytMapping.get(ENTRY_ISPREPAY);// 是否预付
        String rateKey = properytMapping.get(ENTRY_RATE);// 付款比例/收款比例
        String amountKey = properytMapping.get(ENTRY_AMOUNT);// 付款金额/应收款金额
        String amountDateKey = properytMapping.get(ENTRY_AMOUNTDATE);// 付款日期/应收款日期

        DynamicObjectCollection amountPlanEntrys = bill.getDynamicObjectCollection(entryNoKey);// 付款计划
        // 如果付款计划有值则直接根据付款计划同步比例和金额，否则同步付款条件到计划

        if (amountPlanEntrys == null || amountPlanEntrys.isEmpty()) {
            // 付款条件为空，退出
            DynamicObject amountCondition = (DynamicObject) bill.get(amountConditionKey);
            // With no plan rows and no payment condition there is nothing to build, and the plan
            // stays empty.
            if (amountCondition == null) {
                return;
            }

            // The condition is expanded into plan rows, and the bill's ispayrate flag is set as a
            // side effect.
            List<Map<String, Object>> amountConditinoEntrys = getAmountConditinoEntryInfo(properytMapping, bill); // 付款条件分录
            if (amountConditinoEntrys == null || amountConditinoEntrys.size() == 0 || amountPlanEntrys == null) {
                return;
            }
            // 付款条件结构与付款计划一致，直接赋值
            for (Map<String, Object> amountConditionEntry : amountConditinoEntrys) {
                // One plan row per condition row, copying item, prepay flag, rate and amount. A
                // date is copied only when the condition row has one.
                DynamicObject amountPlanentry = amountPlanEntrys.addNew();
                amountPlanentry.set(itemNameKey, amountConditionEntry.get("itemname"));
                amountPlanentry.set(isPrePayKey, amountConditionEntry.get("ispre"));
                amountPlanentry.set(rateKey, amountConditionEntry.get("rate"));
                amountPlanentry.set(amountKey, amountConditionEntry.get("amount"));
                Date date = (Date) amountConditionEntry.get("date");
                if (date != null) {
                    amountPlanentry.set(amountDateKey, date);
                }
            }
        }

        // Existing rows and newly built rows alike are rebalanced against the current
        // totalallamount.
        calAmountPlanForDynamicObject(properytMapping, bill);
    }

    private static void calAmountPlanForDynamicObject(Map<String, String> properytMapping, DynamicObject bill) {
        if (bill == null) {
            return;
        }
        if (properytMapping == null || properytMapping.isEmpty()) {
            return;
        }
        // Field names come from the mapping, so the same code can serve any bill whose mapping
        // provides these keys.
        String amountPlanEntryKey = properytMapping.get(ENTRY_ID);
        String amountKey = properytMapping.get(ENTRY_AMOUNT);
        String rateKey = properytMapping.get(ENTRY_RATE);
        String settleCurrencyKey = properytMapping.get("settlecurrency");
        String isPayRateKey = properytMapping.get("ispayrate");
        String changeTypeKey = properytMapping.get(CHANGETYPE);
        String totalAmountAndTaxKey = properytMapping.get("totalallamount");

        DynamicObjectCollection amountPlanEntry = bill.getDynamicObjectCollection(amountPlanEntryKey);// 付款计划
        if (amountPlanEntry == null || amountPlanEntry.isEmpty()) {
            return;
        }
        // ispayrate decides the direction: by rate, amounts are derived from rates; otherwise
        // rates are derived from amounts.
        boolean isPayRate = bill.getBoolean(isPayRateKey);
        BigDecimal totalAllAmount = bill.getBigDecimal(totalAmountAndTaxKey);
        if (totalAllAmount == null) {
            totalAllAmount = BigDecimal.ZERO;
        }
        DynamicObject currency = bill.getDynamicObject(settleCurrencyKey);
        // Amounts use the settlement currency's amount precision, or 10 decimals without a
        // currency.
        int precision = currency == null ? 10 : currency.getInt(CUR_AMTPRECISION);

        if (isPayRate) {
            // 按付款比例

            // 遍历获取比例总数
            BigDecimal rateTotal = BigDecimal.ZERO;
            // Sums the rates of rows whose change type is not "C". The last row only takes the
            // remainder when this sum is exactly 100.
            for (DynamicObject entry : amountPlanEntry) {
                BigDecimal rate = entry.getBigDecimal(rateKey);
                String changeType = entry.getString(changeTypeKey);
                if (!"C".equals(changeType) && rate != null) {// 变更类型为C的行不参与比例计算
                    rateTotal = rateTotal.add(rate);
                }
            }

            // 逐行计算金额（比例合计为100时最后一行取剩余金额）
            BigDecimal amountTotal = BigDecimal.ZERO;
            for (int i = 0; i < amountPlanEntry.size(); i++) {
                DynamicObject entry = (DynamicObject) amountPlanEntry.get(i);
                BigDecimal rate = entry.getBigDecimal(rateKey);
                String changeType = entry.getString(changeTypeKey);
                if ("C".equals(changeType)) {// 变更类型为C的行不参与计算
                    continue;
                }
                BigDecimal amount;
                if (rate == null || BigDecimal.ZERO.compareTo(rate) == 0) {
                    amount = BigDecimal.ZERO;
                } else if (i == amountPlanEntry.size() - 1 && rateTotal.compareTo(HUNDRED) == 0) {
                    // The last row gets whatever is left, so rounding differences land there. For
                    // a total of 10.00 and rates 33, 33 and 34: 3.30, 3.30, then 10.00 − 6.60 =
                    // 3.40. Only the last row by position can take the remainder, and it does not
                    // when that row is "C".
                    amount = totalAllAmount.subtract(amountTotal);
                } else {
                    // amount = total × rate / 100, rounded half-up to the precision, for example
                    // 10.00 × 33 / 100 = 3.30.
                    amount = totalAllAmount.multiply(rate).divide(HUNDRED, precision, RoundingMode.HALF_UP);
                }

                amountTotal = amountTotal.add(amount);

                entry.set(amountKey, amount);
            }
        } else {
            // 按金额

            // 遍历获取金额总数
            BigDecimal amountTotal = BigDecimal.ZERO;
            // Sums the rounded amounts of rows that are not "C". This sum decides whether the last
            // row takes the remaining rate.
            for (DynamicObject entry : amountPlanEntry) {
                BigDecimal amount = entry.getBigDecimal(amountKey);
                String changeType = entry.getString(changeTypeKey);
                if ("C".equals(changeType)) {// 变更类型为C的行不参与计算
                    continue;
                }
                if (amount != null) {
                    amount = amount.setScale(precision, RoundingMode.HALF_UP);
                    amountTotal = amountTotal.add(amount);
                }
            }

            // 逐行计算比例（金额合计等于价税合计时最后一行取剩余比例）
            BigDecimal rateTotal = BigDecimal.ZERO;
            for (int i = 0; i < amountPlanEntry.size(); i++) {
                DynamicObject entry = (DynamicObject) amountPlanEntry.get(i);
                BigDecimal amount = entry.getBigDecimal(amountKey);
                String changeType = entry.getString(changeTypeKey);
                if ("C".equals(changeType)) {// 变更类型为C的行不参与计算
                    continue;
                }

                // 比例=本行金额/总价税合计*100
                BigDecimal rate;
                // A missing or zero amount, or a zero total, gives rate 0. When the amounts add up
                // to the total, the last row gets 100 minus the rates so far. Otherwise rate =
                // amount × 100 / total at 2 decimals. For a total of 300 and amounts 100, 100, 100
                // the rates are 33.33, 33.33 and 34.34? No: 100 − 66.66 = 33.34.
                if (amount == null || totalAllAmount.compareTo(BigDecimal.ZERO) == 0 || BigDecimal.ZERO.compareTo(amount) == 0) {
                    rate = BigDecimal.ZERO;
                } else if (i == amountPlanEntry.size() - 1 && amountTotal.compareTo(totalAllAmount) == 0) {
                    // 当多行是最后一行时
                    rate = HUNDRED.subtract(rateTotal);
                } else {
                    amount = amount.setScale(precision, RoundingMode.HALF_UP);
                    rate = amount.multiply(HUNDRED).divide(totalAllAmount, 2, RoundingMode.HALF_UP);
                }
                rateTotal = rateTotal.add(rate);

                entry.set(rateKey, rate);
                // The amount is rounded only on the division path. Zero and remainder rows keep
                // the amount as read.
                entry.set(amountKey, amount);
            }
        }
    }

    private List<Map<String, Object>> getAmountConditinoEntryInfo(Map<String, String> properytMapping, DynamicObject bill) {
        // Builds the condition rows as maps with "itemname", "ispre", "rate", "amount" and, for
        // purchase, "date". It returns null when there is no condition or no row.
        if (bill == null) {
            return null;
        }
        String amountConditionKey = properytMapping.get(AMOUNTCONDITION);// 单头-付款条件
        String totalAmountAndTaxKey = properytMapping.get(TOTALALLAMOUNT);// 价税合计
        String bizTimeKey = properytMapping.get(BIZTIME);// 业务日期
        String planType = properytMapping.get(PLANTYPE);// 计划类型 采购 purchase 销售 sales
        String isPayRateKey = properytMapping.get(ISPAYRATE);// 单头-是否按比例收付款
        List<Map<String, Object>> amountConditionEntrys = new ArrayList<>(10);

        DynamicObject amountCondition = (DynamicObject) bill.getDynamicObject(amountConditionKey);//付款条件

        if (amountCondition == null) {
            return null;
        }
        Long amountConditionId = (Long) amountCondition.getPkValue();
        if ("purchase".equals(planType)) {
            BigDecimal totalAllAmount = bill.getBigDecimal(totalAmountAndTaxKey);
            Date bizTime = (Date) bill.get(bizTimeKey);
            // The payment condition is reloaded through the batch cache. This record is also what
            // the "basis" check at the end reads.
            amountCondition = loadSingleFromCache(amountConditionId, "bd_paycondition");
            if (amountCondition == null) {
                return null;
            }
            //根据付款条件获取付款条件分录信息
            amountConditionEntrys = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("bd", "sbd", "PayConditionService", "getPayPlanData",
                    new Object[]{amountConditionId, bizTime, null, null, null, totalAllAmount});
            // The rows come from the "getPayPlanData" business service, called with the condition
            // id, business date and total. An empty answer ends with null, and ispayrate is then
            // not set.
            if (amountConditionEntrys == null || amountConditionEntrys.size() == 0) {
                return null;
            }
            //将付款项目标识替换为对应的DynamicObject
            Set<Long> itemNamePks = new HashSet<>();
            // The item ids are gathered so that their assistant-data records can be loaded in one
            // query.
            for (Map<String, Object> oneEntry : amountConditionEntrys) {
                if (oneEntry.get("itemname") != null) {
                    itemNamePks.add((Long) oneEntry.get("itemname"));
                }
            }
            Map<Object, DynamicObject> itemNameMap = new HashMap<>(16);
            if (itemNamePks.size() != 0) {
                itemNameMap = BusinessDataServiceHelper.loadFromCache("bos_assistantdata_detail", new QFilter[]{new QFilter("id", "in", itemNamePks.toArray())});
            }

            // Rows without a date take the business date. Item ids are replaced by their loaded
            // records, or by null when an id was not found.
            for (Map<String, Object> oneAmountConditionEntry : amountConditionEntrys) {
                Date date = (Date) oneAmountConditionEntry.get("date");
                Long itemname = (Long) oneAmountConditionEntry.get("itemname");
                if (date == null) {
                    date = bizTime;
                    oneAmountConditionEntry.put("date", date);
                }
                if (itemname != null) {
                    oneAmountConditionEntry.put("itemname", itemNameMap.get(itemname));
                }
            }
        } else if ("sales".equals(planType)) {
            // Receivable conditions, used when the plan type is "sales". The mapping built in this
            // file sets "purchase".
            amountCondition = loadSingleFromCache(amountConditionId, "bd_reccondition");
            if (amountCondition == null) {
                return null;
            }
            DynamicObjectCollection entitys = amountCondition.getDynamicObjectCollection("entry");// 收款条件分录
            String basis = amountCondition.getString("basis");
            if (entitys == null || entitys.size() == 0) {
                return null;
            }
            for (int i = 0; i < entitys.size(); i++) {
                DynamicObject row = (DynamicObject) entitys.get(i);

                Map<String, Object> map = new HashMap<>();
                DynamicObject itemName = (DynamicObject) row.get("itemname");
                boolean ispre = (boolean) row.getBoolean("ispre");
                map.put("ispre", ispre);
                map.put("itemname",
                        itemName == null ? null : itemName);
                // Basis "B" conditions give fixed amounts with rate 0. Other bases give rates with
                // amount 0.
                if ("B".equals(basis)) {
                    BigDecimal amount = row.getBigDecimal("amount");
                    map.put("amount", amount);
                    map.put("rate", BigDecimal.ZERO);
                } else {
                    BigDecimal rate = row.getBigDecimal("rate");
                    map.put("rate", rate);
                    map.put("amount", BigDecimal.ZERO);
                }
                amountConditionEntrys.add(map);
            }
        }

        // The bill is marked as paying by rate unless the condition's basis is "B".
        bill.set(isPayRateKey, !"B".equals(amountCondition.get("basis"))); // 是否按比例收付款
        return amountConditionEntrys;
    }

    /**
     * 获取单据类型参数中指定属性的值
     *
     * @param formId       表单ID
     * @param billType     单据类型ID
     * @param appNo        单据类型参数设置标识
     * @param propertyName 属性名
     * @return Object
     */
    private Object getBillTypeParameter(String formId, long billType, String appNo,
                                        String propertyName) {
        // Returns null for missing identifiers or when the platform has no parameter record for
        // this bill type.
        if (isNull(formId) || isNull(billType) || isNull(appNo) || isNull(propertyName)) {
            return null;
        } else {
            DynamicObject billTypeParam = (DynamicObject) SystemParamServiceHelper
                    .getBillTypeParameter(formId, appNo, billType);

            if (!isNull(billTypeParam)) {
                return billTypeParam.get(propertyName);
            } else {
                return null;
            }
        }
    }

    /**
     * 按发票类别和应用获取发票业务类型，取不到时取默认发票业务类型
     */
    private DynamicObject getInvoiceBizType(Long invoicetypeId, String appNmuber) {
        DynamicObject invoicebiztype = null;

        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        // Without an invoice category or an app number, the fixed fallback type is used, but only
        // if it is enabled.
        if (null == invoicetypeId || 0 == invoicetypeId || isNull(appNmuber) || null == appNmuber) {
            QFilter qFilter1 = new QFilter("id", "=", INVOICEBIZTYPEID);
            invoicebiztype = BusinessDataServiceHelper.loadSingleFromCache(ENTITYNAME, new QFilter[]{qFilter1.and(qFilterEnable)});
            return invoicebiztype;
        }
        // The business type is matched by the app's cloud id, together with the supplier's invoice
        // category master id.
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNmuber);
        String bizCloudId = appInfo.getCloudId();

        QFilter qFilter = new QFilter("mulinvoicetype.fbasedataid.masterid", "=", invoicetypeId);
        QFilter qFilterNmuber = new QFilter("mulbiz.fbasedataid.id", "=", bizCloudId);
        invoicebiztype = BusinessDataServiceHelper.loadSingleFromCache(ENTITYNAME, new QFilter[]{qFilter.and(qFilterNmuber).and(qFilterEnable)});

        // When nothing enabled matches both, it falls back to the fixed type.
        if (invoicebiztype == null) {
            QFilter qFilter1 = new QFilter("id", "=", INVOICEBIZTYPEID);
            invoicebiztype = BusinessDataServiceHelper.loadSingleFromCache(ENTITYNAME, new QFilter[]{qFilter1.and(qFilterEnable)});
        }
        return invoicebiztype;
    }

    /**
     * 判断对象是否为null或空
     */
    private boolean isNull(Object o) {
        // Null and empty strings, string buffers, collections, arrays and maps count as "null".
        // Any other value, including the number 0, does not.
        if (o == null) {
            return true;
        } else if (o instanceof String) {
            if (((String) o).length() == 0) {
                return true;
            }
        } else if (o instanceof StringBuffer) {
            if (((StringBuffer) o).length() == 0) {
                return true;
            }
        } else if (o instanceof List) {
            if (((List<?>) o).isEmpty()) {
                return true;
            }
        } else if (o instanceof Collection) {
            if (((Collection<?>) o).isEmpty()) {
                return true;
            }
        } else if (o instanceof Object[]) {
            if (((Object[]) o).length == 0) {
                return true;
            }
        } else if (o instanceof Map) {
            if (((Map<?, ?>) o).size() == 0) {
                return true;
            }
        }
        return false;
    }

    private static final BigDecimal ZERO = BigDecimal.ZERO;
    private static final BigDecimal ONE = BigDecimal.ONE;
    private static final String UNIT_PRECISION = "precision";// 数量精度
    private static final String UNIT_PRECISIONTYPE = "precisionaccount";// 数量精度类型
    private static final String CONV_NUMERATOR = "numerator";
    private static final String CONV_DENOMINATOR = "denominator";
    /**
     * Entity names for currency and exchange-rate table records.
     */
    private static final String CURRENCY_DT = "bd_currency";
    private static final String EXRATETABLE_DT = "bd_exratetable";
    /**
     * Keys of the map returned by getBaseAccountingInfo.
     */
    private static final String BASECURRRENCY = "baseCurrencyID";
    private static final String EXRATETABLE = "exchangeRateTableID";

    /**
     * 得到数量精度
     *
     * @param unit 基础单位对象
     * @return int
     */
    private int getPrecision(DynamicObject unit) {
        // Quantity precision of the unit, or 10 decimals when there is no unit.
        int precision = 10;
        if (unit != null) {
            precision = unit.getInt(UNIT_PRECISION);
        }
        return precision;
    }

    /**
     * 得到单位精度类型对应的取整方式
     *
     * @param unit 基础单位对象
     * @return 取整方式
     */
    private int getPrecisionType(DynamicObject unit) {
        // 默认为四舍五入
        int precisionType = BigDecimal.ROUND_HALF_UP; // 4;
        // Maps unit rounding code "1" to half-up, "2" to round down and "3" to round up. Other or
        // empty codes give half-up.
        if (unit != null && StringUtils.isNotBlank(unit.get(UNIT_PRECISIONTYPE))) {
            String precisionAccount = unit.getString(UNIT_PRECISIONTYPE);
            switch (precisionAccount) {
                case "1":
                    precisionType = BigDecimal.ROUND_HALF_UP; // 4;
                    break;
                case "2":
                    precisionType = BigDecimal.ROUND_DOWN; // 1;
                    break;
                case "3":
                    precisionType = BigDecimal.ROUND_UP; // 0;
                    break;
                default:
                    break;
            }
        }
        return precisionType;
    }

    /**
     * 得到单位精度类型对应的取整方式
     *
     * @param unit 基础单位对象
     * @return 取整方式
     */
    private RoundingMode getUnitRoundingMode(DynamicObject unit) {
        //默认为四舍五入
        RoundingMode roundingMode;
        // Same codes as getPrecisionType, as RoundingMode values. For example, at precision 0 the
        // value 2.5 becomes 3 with code "1", 2 with "2" and 3 with "3".
        if (unit != null && !StringUtils.isBlank(unit.get(UNIT_PRECISIONTYPE))) {
            String precisionAccount = unit.getString(UNIT_PRECISIONTYPE);
            switch (precisionAccount) {
                case "2":
                    roundingMode = RoundingMode.DOWN;
                    break;
                case "3":
                    roundingMode = RoundingMode.UP;
                    break;
                case "1":
                default:
                    roundingMode = RoundingMode.HALF_UP;
                    break;
            }
            return roundingMode;
        }
        return RoundingMode.HALF_UP;
    }

    /**
     * 从汇率表中得到汇率值及汇率类型
     * <ul>
     * <li> 如果没有源币或目标币种，或者汇率表ID、日期为空，则汇率为0
     * <li> 查询得到的汇率值为空时汇率为0
     * </ul>
     *
     * @param srcCurId      来源币别标识
     * @param tarCurId      目标币别标识
     * @param exRateTableId 汇率表标识
     * @param date          日期
     */
    private Map<String, Object> getExRateMap(Long srcCurId, Long tarCurId, Long exRateTableId, Date date) {
        // Defaults to rate 0 and type "0" (direct). They are returned unchanged when any input,
        // including the date, is missing.
        BigDecimal exchangeRate = BigDecimal.ZERO;
        //默认为直接汇率
        String exchangeType = "0";

        Map<String, Object> exRateMap = new HashMap<>(4);
        if (srcCurId == null || tarCurId == null || exRateTableId == null || date == null) {
            exRateMap.put("exchangerate", exchangeRate);
            exRateMap.put("exchangetype", exchangeType);
            return exRateMap;
        }

        // 调用基础资料提供的汇率表查询汇率值(结算币别转本位币)
        Map<String, Object> exchangeRateMap = BaseDataServiceHelper.getExchangeRateMap(srcCurId, tarCurId, exRateTableId, date);
        // A true "quoteType" from the platform makes the rate indirect, type "1".
        Boolean isIndirectRate = (Boolean) exchangeRateMap.get("quoteType");
        if (isIndirectRate != null && isIndirectRate) {
            exchangeType = "1";
        }
        // A missing rate in the answer keeps the rate at 0.
        BigDecimal exRate = (BigDecimal) exchangeRateMap.get("exchangeRate");
        if (exRate != null) {
            exchangeRate = exRate;
        }
        exRateMap.put("exchangerate", exchangeRate);
        exRateMap.put("exchangetype", exchangeType);
        return exRateMap;
    }

    private BigDecimal getExRate(Long srcCurId, Long tarCurId, Long exRateTableId, Date date, String exchangeType) {
        BigDecimal exchangeRate = BigDecimal.ZERO;
        // Returns 0 when any argument, including the rate type, is missing.
        if (srcCurId == null || tarCurId == null || exRateTableId == null || date == null || exchangeType == null) {
            return exchangeRate;
        }

        // Identical currencies give rate 1 without a query.
        if (srcCurId.equals(tarCurId)) {
            exchangeRate = ONE;
        } else {
            boolean isIndirect = isIndirectRate(exchangeType);
            // Otherwise the table is asked for the rate in the quote direction that matches the
            // bill's rate type.
            exchangeRate = BaseDataServiceHelper.getExchangeRateByQuoteType(exRateTableId, srcCurId, tarCurId, date, isIndirect);
        }
        return exchangeRate;
    }

    /**
     * 获取本位币对象
     * <p>
     * 先获取核算主体，再由核算主体获取本位币对象
     *
     * @param orgId 业务组织
     * @return DynamicObject
     */
    private DynamicObject getCurrency(Long orgId) {
        // Org id 0 gives no currency.
        if (orgId == 0L) {
            return null;
        }

        // The currency id is read from the accounting info under "baseCurrencyID", and 0 means
        // none.
        Map<String, Long> map = getCurrencyAndExRateTable(orgId);
        if (map != null) {
            Long currencyId = map.get(BASECURRRENCY);
            if (currencyId != null && currencyId != 0) {
                return loadSingleFromCache(currencyId, CURRENCY_DT);
            }
        }
        return null;
    }

    /**
     * 获取本位币和汇率表
     *
     * @param orgId 组织
     * @return java.util.Map<java.lang.String, java.lang.Long>
     */
    private Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
        if (orgId == null) {
            return null;
        }
        // Finds the org's accounting org (company) by searching upward, and returns null when none
        // is found.
        Map<String, Object> mapOrg = getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
        if (mapOrg == null || mapOrg.get("id") == null) {
            return null;
        }

        log.info("通过接口获取需求组织的核算主体：" + mapOrg);
        // The platform gives the accounting org's base currency and exchange-rate table ids, read
        // via the BASECURRRENCY and EXRATETABLE keys.
        Map<String, Long> map = BaseDataServiceHelper.getBaseAccountingInfo((Long) mapOrg.get("id"));

        if (map == null || map.size() == 0) {
            return null;
        }
        log.info("通过接口获取核算主体的本位币和汇率表：" + map);
        return map;
    }

    private Map<String, Object> getCompanyByOrg(Long orgId, Boolean isBizUnit, Boolean isSerrchUpward) {
        // Thin pass-through to the platform org service.
        Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(orgId, isBizUnit, isSerrchUpward);

        return map;
    }

    /**
     * 组织间的上下游关系
     *
     * @param orgId              参数组织（上游或者下游组织）
     * @param fromViewType       参数组织所属的组织视图
     * @param toViewType         查询组织所属的组织视图
     * @param getDirectOrgType   "fromorg" 取上游组织，"toorg" 取下游组织
     * @return Map
     */
    private Map<String, Object> getOrgRelation(Long orgId, String fromViewType, String toViewType, String getDirectOrgType) {
        if (null == orgId) {
            return null;
        }
        // Returns the platform's raw relation map, which initOwner reads under "orgId" and "data".
        OrgRelationParam orgRelationParam = buildOrgRelationParam(orgId, fromViewType, toViewType, getDirectOrgType);
        Map<String, Object> orgRelation = OrgUnitServiceHelper.getOrgRelation(orgRelationParam);
        return orgRelation;
    }

    /**
     * 构建组织关系参数
     *
     * @param orgId              组织
     * @param fromViewType       获取哪个视图的组织关系
     * @param toViewType         设置关系的目标视图
     * @param getDirectOrgType   "fromorg" 取上游组织，"toorg" 取下游组织
     * @return OrgRelationParam
     */
    private OrgRelationParam buildOrgRelationParam(Long orgId, String fromViewType, String toViewType, String getDirectOrgType) {
        // Packs the org id, both view types and the direction ("fromorg" or "toorg") for the org
        // relation calls.
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(orgId);
        param.setFromViewType(fromViewType);
        param.setToViewType(toViewType);
        param.setDirectViewType(getDirectOrgType);
        return param;
    }

    private Long getOrgForFormDefValue(Long orgId, String fromViewType, String toViewType, String getDirectOrgType) {
        if (null == orgId) {
            return null;
        }
        OrgRelationParam orgRelationParam = buildOrgRelationParam(orgId, fromViewType, toViewType, getDirectOrgType);
        // Returns the platform's default org id as a long. Callers treat 0 as "no default".
        long defaultOrgId = OrgUnitServiceHelper.getOrgForFormDefValue(orgRelationParam);
        return defaultOrgId;
    }

    private boolean checkProperty(DynamicObject data, String propertyName) {
        boolean isExistProperty = false;
        // True only when the object's type defines the named property.
        DynamicObjectType dynamicObjectType = data.getDynamicObjectType();
        if (null != dynamicObjectType) {
            DynamicProperty property = dynamicObjectType.getProperty(propertyName);
            if (null != property) {
                isExistProperty = true;
            }
        }
        return isExistProperty;
    }

    private DynamicObject getOrgForFormDefObjValue(Long orgId, String fromViewType, String toViewType, String getDirectOrgType) {
        if (null == orgId) {
            return null;
        }
        OrgRelationParam orgRelationParam = buildOrgRelationParam(orgId, fromViewType, toViewType, getDirectOrgType);
        // Null or 0 means no default org. Otherwise the org is loaded through the platform cache,
        // not through the batch cache.
        Long defaultOrgId = OrgUnitServiceHelper.getOrgForFormDefValue(orgRelationParam);
        if (null != defaultOrgId && !defaultOrgId.equals(0L)) {
            return BusinessDataServiceHelper.loadSingleFromCache(defaultOrgId, "bos_org");
        } else {
            return null;
        }
    }

    /**
     * 辅助类，缓存每个物料的单位换算系数
     *
     */
    static class ConversionFactor {
        /**
         * 分子
         *
         */
        int numerator;
        /**
         * 分母
         *
         */
        int denominator;

        /**
         * Cached factor of a unit conversion record. Quantities convert as srcQty × numerator /
         * denominator.
         */
        public ConversionFactor(int numerator, int denominator) {
            this.numerator = numerator;
            this.denominator = denominator;
        }

        public int getNumerator() {
            return numerator;
        }

        public int getDenominator() {
            return denominator;
        }

    }


}
