/*
 * Fills in missing default values on sales order bills built by a push conversion and, on request,
 * recomputes their line and header amounts. The static entry point creates a fresh helper for each
 * batch, so the org, owner and loaded-record caches held in its fields are shared only across the
 * bills of one call. For each bill, header defaults (business type, settlement type,
 * customer-derived fields, operator, department) are set before the row loop because later steps
 * read them. Row defaults and quantity tolerances follow, then the optional amount calculation,
 * and finally the receipt plan, which reads the computed total and settlement currency.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginCall;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.scmc.sm.extpoint.IAmountCalculateCasePlugin;

/**
 * 销售订单默认值处理
 */
public class SalOrderDefValueHelper {

  private static final Log log = LogFactory.getLog(SalOrderDefValueHelper.class);
  /**
   * 销售单单据参数FormID
   */
  private static final String SM_BILLTYPEPARAMETER = "sm_billtypeparam";

  //金额条件取值方案appid
  private static final String APPID = "/JJVQ13HQZAJ";
  /**
   * Per-batch caches keyed by main org id (stock and settlement org) or by stock org id (owner),
   * so rows sharing an org trigger the org-relation lookup once; a stock or settlement org is
   * stored only when the lookup returned a non-zero id.
   */
  private Map<Long, DynamicObject> stockOrgMap = new HashMap<>(10);
  private Map<Long, DynamicObject> settleOrgMap = new HashMap<>(10);
  private Map<Long, DynamicObject> ownerMap = new HashMap<>(10);
  /**
   * Records loaded through loadSingleFromCache, keyed as entity number, underscore, primary key,
   * so a repeated lookup of the same record within the batch skips the platform call.
   */
  private Map<String, DynamicObject> cacheDymMap = new HashMap<>(10);
  //金额计划常量
  //金额计划分录entrynum
  private static final String ENTRY_ID = "entrynum";
  //累计金额
  private static final String TOTALALLAMOUNT = "totalallamount";
  //日期
  private static final String BIZTIME = "biztime";
  //金额条件
  private static final String AMOUNTCONDITION = "amountcondition";
  //是否比例
  private static final String ISPAYRATE = "ispayrate";
  //结算币
  private static final String SETTLECURRENCY = "settlecurrency";
  //金额计划分录-款项类别
  private static final String ENTRY_ITEMNAME = "itemname";
  //金额计划分录-金额
  private static final String ENTRY_AMOUNT = "amount";
  //金额计划分录-比例
  private static final String ENTRY_RATE = "rate";
  //金额计划分录-是否预收预付
  private static final String ENTRY_ISPREPAY = "isprepay";
  //金额计划分录-日期
  private static final String ENTRY_AMOUNTDATE = "amountdate";
  //金额计划分录-变更类型
  private static final String CHANGETYPE = "changetype";
  //计划类型
  private static final String PLANTYPE = "plantype";
  /**
   * Percentage base used when rates are derived from plan amounts; getAmount declares its own
   * local constant of the same value.
   */
  private static final BigDecimal HUNDRED = new BigDecimal(100);
  /**
   * Keys read from the map returned by BaseDataServiceHelper.getBaseAccountingInfo to get the
   * accounting entity's base currency id and exchange rate table id.
   */
  private static String BASECURRRENCY = "baseCurrencyID";
  private static String EXRATETABLE = "exchangeRateTableID";

  /**
   * Entity numbers used to load the exchange rate table and currency records by id.
   */
  private static String EXRATETABLE_DT = "bd_exratetable";
  private static String CURRENCY_DT = "bd_currency";

  /**
   * Instances are created only through batchSetSalOrdeDefValue, which keeps the caches scoped to a
   * single batch.
   */
  private SalOrderDefValueHelper() {
  }

  /**
   * A null or empty list is returned as is without creating a helper; otherwise the bills are
   * updated in place and the same list is returned. The second flag enables the paying, settlement
   * and receiving customer defaults in processCustomer; the third enables the currency, rate and
   * amount recalculation.
   */
  public static List<DynamicObject> batchSetSalOrdeDefValue(List<DynamicObject> bills,
      Boolean isProcessOtherCustome, Boolean isCaculateAmount) {
    if (bills == null || bills.isEmpty()) {
      return bills;
    } else {
      SalOrderDefValueHelper helper = new SalOrderDefValueHelper();
      return helper.batchSetDefValue(bills, isProcessOtherCustome, isCaculateAmount);
    }
  }

  /**
   * 下推时设置单据默认值
   *
   * @param bills 目标单据集合
   * @return 处理完的单据集合
   */
  private List<DynamicObject> batchSetDefValue(List<DynamicObject> bills,
      Boolean isProcessOtherCustome, Boolean isCaculateAmount) {

    // Bills are processed one at a time; null bills and bills without a bill type are skipped
    // entirely, since the default business type is looked up by bill type.
    for (DynamicObject bill : bills) {

      if (bill == null) {
        continue;
      }

      DynamicObject billType = bill.getDynamicObject("billtype");
      if (billType == null) {
        continue;
      }

      DynamicObject org = bill.getDynamicObject("org");

      // 如业务类型为空，则取销售单默认值
      DynamicObject bizType = bill.getDynamicObject("biztype");
      // The default business type comes from the bill type parameters of sm_salorder and is set on
      // the bill before setLineTypeDefaultValue, which derives the default line type from it.
      if (bizType == null) {
        bizType = getDefaultBizTypeObject("sm_salorder", (Long) billType.getPkValue(),
            SM_BILLTYPEPARAMETER);
        bill.set("biztype", bizType);
      }

      // Settlement type is resolved from the customer before processCustomer; neither step changes
      // the customer on the bill.
      setDefaultCustomerValue(bill, "customer");
      processCustomer(bill, isProcessOtherCustome);

      // The operator must be resolved before the department, because setDefaultDept derives the
      // department from the operator's user.
      setDefaultOperatorGroup(bill);
      setDefaultDept(bill);

      DynamicObjectCollection entrycols = bill.getDynamicObjectCollection("billentry");

      // All row-level defaults and quantity calculations are skipped when the bill has no rows;
      // the amount and receipt plan steps below still run.
      if (entrycols.size() > 0) {

        // 设置默认的行类型
        setLineTypeDefaultValue(entrycols, bizType);

        for (int i = 0; i < entrycols.size(); i++) {

          DynamicObject entry = entrycols.get(i);
          DynamicObject material = entry.getDynamicObject("material");

          // 设置物料主数据
          if (material != null) {
            // Only a missing material master is filled from the material's masterid; an existing
            // value is kept.
            DynamicObject masterMaterial = entry.getDynamicObject("materialmasterid");
            if (masterMaterial == null && material != null) {
              //获取物料主数据
              masterMaterial = material.getDynamicObject("masterid");
              if (masterMaterial != null) {
                entry.set("materialmasterid", masterMaterial);
              }
            }
            // The product line is copied from the material master, read again through masterid
            // rather than from the value stored just above.
            if (entry.get("productline") == null) {
              //获取默认产品线
              entry.set("productline",
                  material.getDynamicObject("masterid").getDynamicObject("productline"));
            }
          }

          // Stock org, settlement org and owner are defaulted per row from the bill's main org,
          // reusing the per-batch org caches.
          processBotpOrg(org, entry);

          // Quantities are recomputed from qty and the units only when either the base or the
          // auxiliary quantity is null or zero, so converted values already carried by the row are
          // kept.
          if (entry.getBigDecimal("baseqty") == null || entry.getBigDecimal("auxqty") == null
              || BigDecimal.ZERO.compareTo(entry.getBigDecimal("baseqty")) == 0
              || BigDecimal.ZERO.compareTo(entry.getBigDecimal("auxqty")) == 0) {
            calcBaseQtyAndAuxQty(bill, i);
          }

          //如果折扣方式为空，则设为NULL
          if (StringUtils.isEmpty(entry.getString("discounttype"))) {
            // The literal NULL marks a row without discount; getAmount treats it the same as a
            // blank discount type.
            entry.set("discounttype", "NULL");
          }
        }

        // 计算上下交货数量
        calculateDeliverUpAndDownQty(bill);

        //交货日提前提迟设值
        processControlDay(bill);
        // Tolerance quantities and the minimum order base quantity are computed after the row loop
        // so they use the recalculated qty and baseqty of every row.
        calcMinOrderBaseQty(bill);
      }
      //按需计算金额
      if (isCaculateAmount) {
        // Runs before the receipt plan step, whose amounts are derived from the totalallamount and
        // settlement currency filled here; the plan step then uses a new mapping from getParaMap
        // for each bill.
        processAmount4BotpConvert(bill);
      }

      //完善默认金额计划
      changeAmountConditionForDynamicObject(getParaMap(), bill);
    }

    return bills;
  }

  /**
   * Returns null for a null or empty key or entity number; otherwise the record is looked up in
   * cacheDymMap and loaded through the platform cache on a miss, then stored under the composed
   * key.
   */
  private DynamicObject loadSingleFromCache(Object pkId, String entityNo) {

    if (isNull(entityNo) || isNull(pkId)) {
      return null;
    }

    if (this.cacheDymMap == null) {
      this.cacheDymMap = new HashMap<String, DynamicObject>(8);
    }

    // Example: entity bd_customer with key 1001 gives the key bd_customer_1001, so the same id
    // under different entities never collides.
    String key = entityNo.concat("_").concat(pkId.toString());
    DynamicObject dymObj = this.cacheDymMap.get(key);
    if (dymObj == null) {
      DynamicObject dym = BusinessDataServiceHelper.loadSingleFromCache(pkId, entityNo);
      cacheDymMap.put(key, dym);
      return dym;
    }

    return dymObj;
  }

  /**
   * Maps each generic amount-plan key to the sales order field or value it stands for, for example
   * entrynum to recplanentry, biztime to bizdate and amountcondition to reccondition; plantype
   * sales makes getAmountConditinoEntryInfo read receiving conditions.
   */
  private Map getParaMap() {
    Map<String, String> paraMap = new HashMap<String, String>(32);
    paraMap.put("appid", APPID);
    paraMap.put("viewtype", "03");
    paraMap.put("entrynum", "recplanentry");
    paraMap.put("totalallamount", "totalallamount");
    paraMap.put("biztime", "bizdate");
    paraMap.put("amountcondition", "reccondition");
    paraMap.put("ispayrate", "ispayrate");
    paraMap.put("settlecurrency", "settlecurrency");
    paraMap.put("itemname", "r_itemname");
    paraMap.put("amount", "r_recadvanceamount");
    paraMap.put("rate", "r_recadvancerate");
    paraMap.put("isprepay", "r_needrecadvance");
    paraMap.put("amountdate", "r_duedate");
    paraMap.put("changetype", "recentrychangetype");
    paraMap.put("plantype", "sales");
    return paraMap;
  }

  // 根据客户设置地址、结算币、联系人、收款条件等默认值
  private void processCustomer(DynamicObject obj, Boolean isProcessOtherCustome) {

    // Nothing is defaulted when the bill has no customer. Each field is filled only when empty on
    // the bill, so values brought by the conversion take precedence over customer master data.
    String address = obj.getString("address");
    DynamicObject customer = obj.getDynamicObject("customer");
    if (customer == null) {
      return;
    }
    // The address is the customer's default valid address, else the first valid one met, else an
    // empty string.
    if (StringUtils.isEmpty(address)) {
      obj.set("address", getAddress(customer));
    }

    //如果结算币为空，则设置为客户结算货币
    DynamicObject customerSettleCurrency = customer.getDynamicObject("settlementcyid");
    Object settlecurrency = obj.get("settlecurrency");
    if (settlecurrency == null && customerSettleCurrency != null) {
      obj.set("settlecurrency", customerSettleCurrency);
    }

    // 查找客户的联系人,存储客户联系人数据包
    DynamicObject linkman = obj.getDynamicObject("linkman");
    // The contact is the customer's default valid contact, else its first valid one; with no valid
    // contact the field stays empty.
    if (linkman == null) {
      Long linkmanpk = getLinkman(customer);
      if (linkmanpk != null) {
        DynamicObject lmDy = loadSingleFromCache(linkmanpk, "bd_customerlinkman");
        obj.set("linkman", lmDy);
      }
    }

    //如果收款条件为空，则取默认
    if (obj.getDynamicObject("reccondition") == null) {
      //收款条件
      DynamicObject reccondition = customer.getDynamicObject("receivingcondid");
      // The customer's receiving condition is reloaded as a full bd_reccondition record, since
      // getAmountConditinoEntryInfo later reads its entry rows and basis.
      if (reccondition != null) {
        reccondition = this.loadSingleFromCache(reccondition.getPkValue(), "bd_reccondition");
        obj.set("reccondition", reccondition);
      } else {
        obj.set("reccondition", null);
      }
    }

    //如果需要设置其他来源值的时候执行
    if (isProcessOtherCustome) {

      // 付款客户
      if (obj.get("payingcustomer") == null) {
        // Paying and settlement customers are taken as they stand from the customer's
        // paymentcustomerid and invoicecustomerid references; a missing reference leaves the field
        // null.
        obj.set("payingcustomer",
            getCustomerValueOriginal(customer, "paymentcustomerid"));
      }
      // 结算客户
      if (obj.get("settlecustomer") == null) {
        obj.set("settlecustomer",
            getCustomerValueOriginal(customer, "invoicecustomerid"));
      }

      // 若收货客户为空，带默认值：1）交货客户≠客户 取交货客户；2）否则，取客户的交货客户。
      DynamicObject recCustomer = obj.getDynamicObject("reccustomer");
      // Receiving customer, contact and address defaults are computed only when the bill has no
      // receiving customer.
      if (customer != null && recCustomer == null) {
        // 收货联系人
        DynamicObject recLinkman = null;
        // 收货地址
        String recAddress = null;
        // When the customer names a different delivery customer, that customer is reloaded as a
        // full bd_customer record and its own contact and address are used. Otherwise the delivery
        // reference itself, which here is null or the same customer, supplies them without a
        // reload.
        if (customer.getDynamicObject("delivercustomerid") != null && (customer
            .getLong("id") != customer.getDynamicObject("delivercustomerid").getLong("id"))
        ) {
          // 取交货客户

          recCustomer = getCustomerValueOriginal(customer, "delivercustomerid");
          if (recCustomer != null) {
            recCustomer = this.loadSingleFromCache(recCustomer.getPkValue(), "bd_customer");

            // 获取联系人数据包
            Long linkmanpk = getLinkman(recCustomer);
            if (linkmanpk != null) {
              recLinkman = this.loadSingleFromCache(linkmanpk, "bd_customerlinkman");
            }

            // 获取地址
            recAddress = getAddress(recCustomer);
          }
        } else {
          // 取客户
          recCustomer = getCustomerValueOriginal(customer, "delivercustomerid");
          if (recCustomer != null) {

            // 获取联系人数据包
            Long linkmanpk = getLinkman(recCustomer);
            if (linkmanpk != null) {
              recLinkman = loadSingleFromCache(linkmanpk, "bd_customerlinkman");
            }

            // 获取地址
            recAddress = getAddress(recCustomer);
          }
        }

        if (obj.get("reccustomer") == null) {
          obj.set("reccustomer", recCustomer);
        }

        // 如果收货联系人信息为空，则设默认值
        if (obj.get("reclinkman") == null) {
          // Receiving contact and address are written only when empty, so a computed null can only
          // land in a field that was already empty.
          obj.set("reclinkman", recLinkman);
        }

        // 如果收货地址信息为空，则设默认值
        if (StringUtils.isEmpty(obj.getString("receiveaddress"))) {
          obj.set("receiveaddress", recAddress);
        }
      }
    }
  }

  /**
   * Returns the customer referenced under the given field, or null when the customer or the
   * reference is missing.
   */
  private DynamicObject getCustomerValueOriginal(DynamicObject customer, String otherCustomer) {
    if (customer == null) {
      return null;
    }
    DynamicObject dynamicObject = customer.getDynamicObject(otherCustomer);
    if (dynamicObject != null) {
      return dynamicObject;
    } else {
      return null;
    }
  }

  /**
   * 行类型为空的时候，取业务类型中的默认
   *
   * @param entrycols 分录动态对象列表
   * @param bizType 业务类型动态对象
   */
  private void setLineTypeDefaultValue(DynamicObjectCollection entrycols, DynamicObject bizType) {
    // Without a business type or an enabled default line type nothing is set. The line type is
    // loaded once and assigned to every row whose linetype is empty; rows with a line type keep
    // it.
    if (bizType == null) {
      return;
    }
    Long lineTypeID = getDefaultLineType((Long) bizType.getPkValue());
    if (lineTypeID == null) {
      return;
    }
    DynamicObject lineType = loadSingleFromCache(lineTypeID, "bd_linetype");
    if (lineType != null) {
      entrycols.forEach(entry -> {
        if (entry.get("linetype") == null) {
          entry.set("linetype", lineType);
        }
      });
    }
  }

  /**
   * 交货提前/延迟天数默认值设置
   */
  private void processControlDay(DynamicObject bill) {
    // Rows without material are skipped. Advance and delay days are copied from the material only
    // when both are zero on the row and the material has day control on; example: row 0 and 0 with
    // material days 3 and 2 gets 3 and 2, while a row with any non-zero day keeps both values.
    DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
    for (DynamicObject entry : billentry) {
      int receiveDayUp;
      int receiveDayDown;
      DynamicObject material = entry.getDynamicObject("material");
      if (material == null) {
        continue;
      }
      receiveDayUp = entry.getInt("deliveradvdays");
      receiveDayDown = entry.getInt("deliverdelaydays");

      if (receiveDayUp == 0 && receiveDayDown == 0) {
        boolean isControlDay = (boolean) material.getBoolean("iscontrolday");
        if (isControlDay) {
          receiveDayUp = (int) material.getInt("deliveradvdays");
          receiveDayDown = (int) material.getInt("deliverdelaydays");
          entry.set("deliveradvdays", receiveDayUp);
          entry.set("deliverdelaydays", receiveDayDown);
          entry.set("iscontrolday", isControlDay);
        }
      }
    }
  }

  /**
   * Nothing happens when no user is logged in (id 0) or when the bill has neither org nor
   * operator. Without an operator, the current user's operator record in the org's enabled groups
   * of type XSZ supplies operator and group, and an existing group is kept. With an operator but
   * no group, the group referenced by the operator is loaded.
   */
  private void setDefaultOperatorGroup(DynamicObject bill) {
    DynamicObject org = bill.getDynamicObject("org");
    DynamicObject operator = bill.getDynamicObject("operator");
    DynamicObject operatorGroup = bill.getDynamicObject("operatorgroup");

    long userId = UserServiceHelper.getCurrentUserId();
    if (0L == userId || (null == org && null == operator)) {
      return;
    }

    if (null == operator) {
      Map<String, DynamicObject> operatorAndGroup = getDefaultOperatorAndGroupByOrg((Long) org.getPkValue(),
          userId, "XSZ");
      if (!operatorAndGroup.isEmpty()) {
        bill.set("operator", operatorAndGroup.get("operator"));
        if (null == operatorGroup) {
          bill.set("operatorgroup", operatorAndGroup.get("operatorgroup"));
        }
      }
    } else if (operatorGroup == null) {
      operatorGroup = loadSingleFromCache(operator.get("operatorgrpid"), "bd_operatorgroup");
      bill.set("operatorgroup", operatorGroup);
    }
  }

  /**
   * The department is set only when it is empty and the operator has a user; the user's main org
   * id is loaded as a bos_org record.
   */
  private void setDefaultDept(DynamicObject bill) {
    // 设置默认的销售部门dept
    DynamicObject dept = bill.getDynamicObject("dept");
    DynamicObject operator = bill.getDynamicObject("operator");
    if (dept == null && operator != null) {
      DynamicObject user = operator.getDynamicObject("operatorid");
      if (user != null) {
        Long deptID = UserServiceHelper.getUserMainOrgId((Long) user.getPkValue());
        dept = loadSingleFromCache(deptID, "bos_org");
        bill.set("dept", dept);
      }
    }
  }

  /**
   * Treats null, empty strings, empty StringBuffers, empty collections, empty object arrays and
   * empty maps as null; any other value, including a zero number, counts as present.
   */
  private boolean isNull(Object o) {
    if (o == null) {
      return true;
    }
    if (o instanceof String && ((String) o).length() == 0) {
      return true;
    }
    if (o instanceof StringBuffer && ((StringBuffer) o).length() == 0) {
      return true;
    }
    if (o instanceof List && ((List) o).isEmpty()) {
      return true;
    }
    if (o instanceof Collection && ((Collection) o).isEmpty()) {
      return true;
    }
    if (o instanceof Object[] && ((Object[]) o).length == 0) {
      return true;
    }
    if (o instanceof Map && ((Map) o).size() == 0) {
      return true;
    }
    return false;
  }

  /**
   * Reads the entryentity rows of the bill type parameter, collects the business types of rows
   * flagged isdefault, keeps only those enabled in bd_biztype and returns the first of them, or
   * null. A null or empty argument returns null at once.
   */
  private DynamicObject getDefaultBizTypeObject(String formId, Long billTypeId, String paramFormId) {
    if (isNull(formId) || isNull(billTypeId) || isNull(paramFormId)) {
      return null;
    }
    //获取参数
    Object bizTypes = getBillTypeParameter(formId, billTypeId, paramFormId, "entryentity");
    List<DynamicObject> bizTypeList = new ArrayList<>();
    if (!isNull(bizTypes) && bizTypes instanceof DynamicObjectCollection) {
      // 获取业务类型字段表体数据
      ((DynamicObjectCollection) bizTypes).stream().forEach(dym -> {
        //判断是否默认
        if (dym.getBoolean("isdefault")) {
          bizTypeList.add(dym.getDynamicObject("biztypenumber"));
        }
      });
    }
    // When several default rows survive the enable filter, which one comes first depends on the
    // order of the map returned by loadFromCache.
    List<DynamicObject> enableList = getEnableBaseDataObjects("bd_biztype", bizTypeList);
    return enableList.size() > 0 ? enableList.get(0) : null;
  }

  /**
   * Loads the given records of an entity restricted to enabled ones and returns them as a list; a
   * null result gives an empty list.
   */
  private List<DynamicObject> getEnableBaseDataObjects(String entityNo, List<DynamicObject> dyms) {
    List<Long> pks = dyms.stream().map(dym -> (Long) dym.getPkValue()).collect(Collectors.toList());
    QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
    QFilter pkFilter = new QFilter("id", QCP.in, pks);
    List<DynamicObject> baseDatas = new ArrayList<>(16);
    Map<Object, DynamicObject> enableBaseDatas = BusinessDataServiceHelper
        .loadFromCache(entityNo, new QFilter[]{enableFilter, pkFilter});
    if (enableBaseDatas != null) {
      enableBaseDatas.values().forEach(value -> baseDatas.add(value));
    }
    return baseDatas;
  }

  /**
   * Takes the first linetypeentry row flagged isdefault on the cached business type and returns
   * its line type id only if that line type is enabled; otherwise null.
   */
  private Long getDefaultLineType(Long bizTypeId) {
    if (isNull(bizTypeId)) {
      return null;
    }
    Long lineTypeId = null;
    DynamicObject bizType = loadSingleFromCache(bizTypeId, "bd_biztype");
    if (!isNull(bizType) && !isNull(bizType.getDynamicObjectCollection("linetypeentry"))) {
      Optional<DynamicObject> optionalLineType = bizType.getDynamicObjectCollection("linetypeentry")
          .stream().filter(dym -> dym.getBoolean("isdefault")).findFirst();
      if (optionalLineType.isPresent()) {
        lineTypeId = optionalLineType.get().getLong("linetypeid.id");
        List<Long> linetype = getEnableBaseDataIds("bd_linetype",
            Collections.singletonList(lineTypeId));
        lineTypeId = linetype.size() > 0 ? linetype.get(0) : null;
      }
    }
    return lineTypeId;
  }

  /**
   * Uses the same enabled filter as getEnableBaseDataObjects but returns only the primary keys of
   * the loaded map.
   */
  private List<Long> getEnableBaseDataIds(String entityNo, List<Long> pks) {

    QFilter enableFilter = new QFilter("enable", QCP.equals, "1");
    QFilter pkFilter = new QFilter("id", QCP.in, pks);
    List<Long> baseIDs = new ArrayList<>(16);
    Map<Object, DynamicObject> enableBaseDatas = BusinessDataServiceHelper
        .loadFromCache(entityNo, new QFilter[]{enableFilter, pkFilter});
    if (enableBaseDatas != null) {
      enableBaseDatas.keySet().forEach(id -> baseIDs.add((Long) id));
    }
    return baseIDs;
  }

  /**
   * 获取单据类型参数
   *
   * @param formId 业务实体
   * @param billTypeId 单据类型id
   * @param paramFormId 单据类型参数表单标识
   * @param propertyName 单据类型表单元数据标识
   */
  private Object getBillTypeParameter(String formId, long billTypeId, String paramFormId,
      String propertyName) {
    // billTypeId is a primitive long boxed for this check, so only formId, paramFormId and
    // propertyName can make it return null early.
    if (isNull(formId) || isNull(billTypeId) || isNull(paramFormId) || isNull(propertyName)) {
      return null;
    }
    DynamicObject billTypeParam = (DynamicObject) SystemParamServiceHelper
        .getBillTypeParameter(formId, paramFormId, billTypeId);
    if (!isNull(billTypeParam)) {
      return billTypeParam.get(propertyName);
    }
    return null;
  }

  /**
   * 设置默认结算方式
   */
  private void setDefaultCustomerValue(DynamicObject bill, String roleType) {

    if (bill == null) {
      return;
    }

    // Acts only when the bill's entity type has both a settletype field and the role field;
    // entities lacking either are left untouched.
    IDataEntityType dataEntityType = bill.getDataEntityType();
    boolean existSettletype = isExistField(dataEntityType, "settletype");
    boolean existCusSup = isExistField(dataEntityType, roleType);

    if (existSettletype && existCusSup) {
      // An existing settlement type is never overwritten.
      if (bill.getDynamicObject("settletype") != null) {
        return;
      }
      DynamicObject role = bill.getDynamicObject(roleType);
      // The fallback is the enabled settlement type flagged default; it is loaded even when the
      // role carries its own type.
      QFilter isdefault = new QFilter("isdefault", QCP.equals, Boolean.TRUE);
      QFilter isenable = new QFilter("enable", QCP.equals, "1");
      QFilter filter = isdefault.and(isenable);
      DynamicObject defaultSettlementType = BusinessDataServiceHelper
          .loadSingleFromCache("bd_settlementtype", new QFilter[]{filter});
      // With a role, its settlementtypeid is used and the default otherwise, even when no default
      // exists; without a role, the field is set only when a default was found.
      if (role != null) {
        DynamicObject settlementtypeid = role.getDynamicObject("settlementtypeid");
        if (settlementtypeid == null) {
          bill.set("settletype", defaultSettlementType);
        } else {
          bill.set("settletype", settlementtypeid);
        }
      } else {
        if (defaultSettlementType != null) {
          bill.set("settletype", defaultSettlementType);
        }
      }
    }
  }

  /**
   * The entity type is cast to EntityType; findProperty returning null means the field is absent.
   */
  private boolean isExistField(IDataEntityType entityType, String fieldName) {
    if (entityType == null) {
      return false;
    }
    boolean isExist = false;
    IDataEntityProperty dataEntiryProperty = ((EntityType) entityType).findProperty(fieldName);
    if (dataEntiryProperty != null) {
      isExist = true;
    }
    return isExist;
  }

  /**
   * 获取编制组织的默认操作组和操作员
   *
   * @return 获取编制组织的默认操作组和操作员集合
   */
  private Map<String, DynamicObject> getDefaultOperatorAndGroupByOrg(Long orgId, Long userId, String operatorGrpType) {
    // Loads the org's enabled operator groups of the requested type, then the user's non-invalid
    // operator records in those groups. The first non-null operator in iteration order is returned
    // with the group it points to; any empty step yields an empty map, which the caller treats as
    // no default.
    Map<Object, DynamicObject> operatorGroupDynamicObjectMap = getOperatorGroupDynamicObjectMap(orgId,
        operatorGrpType);
    Map<String, DynamicObject> defaultOperatorAndGroup = new HashMap<>(4);
    if (operatorGroupDynamicObjectMap != null && operatorGroupDynamicObjectMap.size() != 0) {
      QFilter qFilter01 = new QFilter("operatorgrpid", QCP.in, operatorGroupDynamicObjectMap.keySet());
      QFilter qFilter02 = new QFilter("opergrptype", QCP.equals, operatorGrpType);
      QFilter qFilter03 = new QFilter("operatorid", QCP.equals, userId);
      QFilter qFilter04 = new QFilter("invalid", QCP.equals, Boolean.FALSE);
      Map<Object, DynamicObject> operatorMap = BusinessDataServiceHelper.loadFromCache("bd_operator",
          "operatorid,operatornumber,operatorname,operatorgrpid,opergrpnumber,opergrpname,opergrptype,invalid",
          new QFilter[] {qFilter01, qFilter02, qFilter03, qFilter04});
      if (operatorMap == null || operatorMap.isEmpty()) {
        return defaultOperatorAndGroup;
      } else {
        Iterator iterator = operatorMap.values().iterator();

        DynamicObject operator;
        do {
          if (!iterator.hasNext()) {
            return defaultOperatorAndGroup;
          }

          operator = (DynamicObject) iterator.next();
        } while(operator == null);

        defaultOperatorAndGroup.put("operator", operator);
        defaultOperatorAndGroup.put("operatorgroup", operatorGroupDynamicObjectMap.get(operator.get("operatorgrpid")));
        return defaultOperatorAndGroup;
      }
    } else {
      return defaultOperatorAndGroup;
    }
  }

  /**
   * 获取符合条件的操作组对象的Map集合
   *
   * @param orgId 组织id
   * @param operatorGrpType 操作组类型
   * @return 符合条件的操作组对象的Map集合
   */
  private Map<Object, DynamicObject> getOperatorGroupDynamicObjectMap(Long orgId, String operatorGrpType) {
    // Groups are restricted by the org through the platform's base data filter, then by group type
    // and enabled status.
    QFilter qFilter1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgId);
    QFilter qFilter2 = new QFilter("operatorgrouptype", QCP.equals, operatorGrpType);
    QFilter qFilter3 = new QFilter("enable", QCP.equals, "1");
    return BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", new QFilter[] {qFilter1, qFilter2, qFilter3});
  }

  private String getAddress(DynamicObject customer) {

    // Returns the customer's default non-invalid address if one exists, else the first address met
    // while iterating the map, else an empty string; the detailaddress text is returned, not the
    // record.
    if (customer == null) {
      return "";
    }
    // The customer's primary key is passed as a string to an in filter on customerid.
    QFilter id1 = new QFilter("customerid", QCP.in, customer.getPkValue().toString());
    QFilter id2 = new QFilter("invalid", QCP.equals, "0");

    Map<Object, DynamicObject> bd_address = BusinessDataServiceHelper
        .loadFromCache("bd_address", new QFilter[]{id1.and(id2)});

    String validAddress = "";
    if (bd_address.size() > 0) {
      for (Map.Entry<Object, DynamicObject> entry : bd_address.entrySet()) {
        DynamicObject add = entry.getValue();

        //默认地址优先
        boolean isDefault = add.getBoolean("default");

        if (isDefault) {
          return add.getString("detailaddress");
        }

        if ("".equalsIgnoreCase(validAddress)) {
          validAddress = add.getString("detailaddress");
        }
      }
    }

    return validAddress;
  }

  /**
   * 获取客户下有效联系人的主键，优先取默认联系人，若无默认联系人，则取第一个
   */
  private Long getLinkman(DynamicObject customer) {
    // Reloads the customer as bd_customer to read its entry_linkman rows. A valid row flagged
    // default returns at once; otherwise the first valid row is kept, and invalid rows are never
    // chosen. Example: rows A invalid and default, B valid, C valid and default give C; without C
    // the result is B.
    if (customer == null) {
      return null;
    }

    DynamicObject customerLinkMans = this.loadSingleFromCache(customer.getPkValue(), "bd_customer");
    if (customerLinkMans == null) {
      return null;
    }
    DynamicObjectCollection linkmans = customerLinkMans.getDynamicObjectCollection("entry_linkman");
    Long customerLinkmanId = null;

    for (DynamicObject linkman : linkmans) {
      boolean isDefault = linkman.getBoolean("isdefault_linkman");
      boolean invalid = linkman.getBoolean("invalid");
      if (isDefault && !invalid) {
        return (Long) linkman.getPkValue();
      }

      if (customerLinkmanId == null && !invalid) {
        customerLinkmanId = (Long) linkman.getPkValue();
      }
    }
    return customerLinkmanId;
  }

  /**
   * Without a main org no row org is defaulted. Each of stock org, settlement org and owner is
   * filled only when empty on the row.
   */
  private void processBotpOrg(DynamicObject org, DynamicObject entry) {
    if (org == null) {
      return;
    }
    // 发货组织（库存组织）e_stockorg：主业务组织的销售业务单元默认库存组织（03,05,toorg）
    if (entry.get("e_stockorg") == null) {

      // The stock org is looked up in the per-batch map first; on a miss the org relation from
      // view 03 to 05 in toorg direction is queried.
      DynamicObject stockOrg = stockOrgMap.get(org.getPkValue());
      if (stockOrg == null) {
        Long stockOrgPK = getOrgDefaultValue((Long) org.getPkValue(), "03", "05", "toorg");
        if (stockOrgPK != 0) {
          stockOrg = loadSingleFromCache(stockOrgPK, "bos_org");
          entry.set("e_stockorg", stockOrg);
          stockOrgMap.put((Long) org.getPkValue(), stockOrg);
        }
      } else {
        entry.set("e_stockorg", stockOrg);
      }
    }

    // 结算组织（entrysettleorg）： 销售业务单元默认结算组织（03,10,toorg）
    if (entry.get("entrysettleorg") == null) {

      // Same pattern for the settlement org, using the 03 to 10 relation.
      DynamicObject settleOrg = settleOrgMap.get(org.getPkValue());
      if (settleOrg == null) {
        Long settleOrgPK = getOrgDefaultValue((Long) org.getPkValue(), "03", "10", "toorg");
        if (settleOrgPK != 0) {
          settleOrg = loadSingleFromCache(settleOrgPK, "bos_org");
          entry.set("entrysettleorg", settleOrg);
          settleOrgMap.put((Long) org.getPkValue(), settleOrg);
        }
      } else {
        entry.set("entrysettleorg", settleOrg);
      }
    }

    // 货主（owner）：根据库存组织取默认货主
    if (entry.get("owner") == null) {
      // The owner depends on the row's stock org, which may have just been filled above; rows with
      // no stock org get no owner. The owner cache is keyed by stock org id, not by main org.
      DynamicObject stockOrg = entry.getDynamicObject("e_stockorg");
      if (stockOrg != null) {
        if (ownerMap.get(stockOrg.getPkValue()) != null) {
          entry.set("owner", ownerMap.get(stockOrg.getPkValue()));
        } else {
          // The main org id is passed as well because getOwnerDefaultValue prefers the main org's
          // accounting org when the stock org's relation lists it.
          Long ownerPK = getOwnerDefaultValue((Long) org.getPkValue(), (Long) stockOrg.getPkValue());
          if (ownerPK != 0) {
            DynamicObject owner = loadSingleFromCache(ownerPK, "bos_org");
            entry.set("owner", owner);
            ownerMap.putIfAbsent((Long) stockOrg.getPkValue(), owner);
          }
        }
      }
    }
  }

  /**
   * Returns 0 for a null org; otherwise asks the org service for the form default org of the
   * described relation.
   */
  private Long getOrgDefaultValue(Long org, String fromViewType, String toViewType, String directViewType) {

    OrgRelationParam param = null;
    if (org == null) {
      return 0L;
    }
    param = getOrgRelationParam(org, fromViewType, toViewType, directViewType);
    return OrgUnitServiceHelper.getOrgForFormDefValue(param);
  }

  /**
   * The direction is set only for fromorg or toorg; any other value leaves it unset on the param.
   */
  private OrgRelationParam getOrgRelationParam(Long org, String fromViewType, String toViewType,
      String directViewType) {
    OrgRelationParam param = new OrgRelationParam();
    param.setOrgId(org);
    // 资料发布组织对应的组织视图类型，参见OrgViewType
    param.setFromViewType(fromViewType);

    // 资料使用组织对应的组织视图类型，参见OrgViewType
    param.setToViewType(toViewType);

    if ("fromorg".equals(directViewType)) {
      param.setDirectViewType("fromorg");
    } else if ("toorg".equals(directViewType)) {
      param.setDirectViewType("toorg");
    }
    return param;
  }

  private Long getOrgRelationDefaultValue(Long org, String fromViewType, String toViewType,
      String directViewType) {

    Map<String, Object> allToOrg = getOrgRelationMap(org, fromViewType, toViewType, directViewType);

    if (allToOrg != null) {
      List<Map<String, Object>> detailList = (List<Map<String, Object>>) allToOrg
          .get("data");
      for (Map<String, Object> detailMap : detailList) {
        Boolean isDefault = (Boolean) detailMap.get("isDefault");
        if (isDefault) {
          return (Long) detailMap.get("orgId");
        }
      }
    }
    return 0L;
  }

  private Map<String, Object> getOrgRelationMap(Long org, String fromViewType, String toViewType,
      String directViewType) {

    OrgRelationParam param = null;
    if (org == null) {
      return null;
    }
    param = getOrgRelationParam(org, fromViewType, toViewType, directViewType);
    return OrgUnitServiceHelper.getOrgRelation(param);
  }

  /**
   * Returns the accounting org of the bill's main org when it appears in the orgId list of the
   * stock org's 10 to 05 relation in fromorg direction; otherwise the first relation row flagged
   * isDefault; 0 when none applies. Example: accounting org 200 with relation orgIds 200 and 300
   * gives 200.
   */
  private Long getOwnerDefaultValue(Long OrgId, Long stockOrgId) {
    // 获取组织的核算体
    Long accountingOrg = getAcccountOrg4Org(OrgId);
    // 获取当前发货组织的所有使用组织
    Map<String, Object> allToOrg = getOrgRelationMap(stockOrgId, "10", "05", "fromorg");
    if (allToOrg != null && !allToOrg.isEmpty()) {
      // 所有可使用的业务单元id
      List<Long> orgIds = (List<Long>) allToOrg.get("orgId");
      if (orgIds.contains(accountingOrg)) {
        return accountingOrg;
      }
      // 获取默认的业务单元
      List<Map<String, Object>> detailList = (List<Map<String, Object>>) allToOrg
          .get("data");
      for (Map<String, Object> detailMap : detailList) {
        Boolean isDefault = (Boolean) detailMap.get("isDefault");
        if (isDefault) {
          return (Long) detailMap.get("orgId");
        }
      }
    }
    return 0L;
  }

  /**
   * Resolves the org's company, searching upward and not limited to business units; 0 is returned
   * for a null org or an empty result.
   */
  private Long getAcccountOrg4Org(Long OrgId) {
    if (OrgId == null) {
      return 0L;
    }
    Long acccountOrgPK = 0L;
    Map<String, Object> orgMap = getCompanyByOrg(OrgId, false, true);
    if (!isNull(orgMap)) {
      acccountOrgPK = (Long) orgMap.get("id");
    }
    return acccountOrgPK;
  }

  private Map<String, Object> getCompanyByOrg(Long orgId, Boolean isBizUnit, Boolean isSerrchUpward) {
    return OrgUnitServiceHelper.getCompanyByOrg(orgId, isBizUnit, isSerrchUpward);
  }

  /**
   * 设置默认的金额条件
   */
  private void changeAmountConditionForDynamicObject(Map<String, String> properytMapping, DynamicObject bill) {
    // When the receipt plan already has rows they are only recalculated. Otherwise, with a
    // receiving condition set, plan rows are built from the condition entries and then
    // recalculated. A bill without a condition or without condition entries keeps an empty plan.
    if (bill == null) {
      return;
    }
    //金额计划分录entrynum
    String entryNoKey = properytMapping.get(ENTRY_ID);
    //金额条件
    String amountConditionKey = properytMapping.get(AMOUNTCONDITION);
    //款项类型
    String itemNameKey = properytMapping.get(ENTRY_ITEMNAME);
    //是否预收
    String isPrePayKey = properytMapping.get(ENTRY_ISPREPAY);
    //比例
    String rateKey = properytMapping.get(ENTRY_RATE);
    //金额
    String amountKey = properytMapping.get(ENTRY_AMOUNT);
    //日期
    String amountDateKey = properytMapping.get(ENTRY_AMOUNTDATE);
    //金额计划分录
    DynamicObjectCollection amountPlanEntrys = bill.getDynamicObjectCollection(entryNoKey);
    //金额计划有预设值时，通过金额计划度量值计算金额/比例
    if (amountPlanEntrys != null && !amountPlanEntrys.isEmpty()) {
      calAmountPlanForDynamicObject(properytMapping, bill);
      return;
    }
    //金额条件为空，直接返回
    DynamicObject amountCondition = (DynamicObject) bill.get(amountConditionKey);
    if (amountCondition == null) {
      return;
    }
    //金额条件entry的Map集合
    List<Map<String, Object>> amountConditinoEntryInfos = getAmountConditinoEntryInfo(properytMapping, bill);
    // entry集合为空，直接返回
    if (amountConditinoEntryInfos == null || amountConditinoEntryInfos.size() == 0) {
      return;
    }
    if (amountPlanEntrys == null) {
      return;
    }
    for (Map<String, Object> amountConditionEntry : amountConditinoEntryInfos) {
      // One plan row per condition entry, with item, prepay flag, rate, amount and, when present,
      // date; getAmountConditinoEntryInfo has already set ispayrate from the condition basis,
      // which decides whether the recalculation derives amounts from rates or rates from amounts.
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
    //计算金额/比例
    calAmountPlanForDynamicObject(properytMapping, bill);
  }

  /**
   * 通过金额计划明细计算金额/比例；
   *
   * @param properytMapping 属性与单据字段的映射关系
   * @param bill 动态对象
   */
  private void calAmountPlanForDynamicObject(Map<String, String> properytMapping, DynamicObject bill) {
    // Recomputes plan rows against the bill's totalallamount, treated as zero when missing. Does
    // nothing without a bill, mapping or plan rows.
    if (bill == null) {
      return;
    }
    if (properytMapping == null || properytMapping.isEmpty()) {
      return;
    }
    String amountPlanEntryKey = properytMapping.get(ENTRY_ID);
    String amountKey = properytMapping.get(ENTRY_AMOUNT);
    String rateKey = properytMapping.get(ENTRY_RATE);
    String settleCurrencyKey = properytMapping.get(SETTLECURRENCY);
    String isPayRateKey = properytMapping.get(ISPAYRATE);
    String changeTypeKey = properytMapping.get(CHANGETYPE);
    //累计金额
    String totalAmountAndTaxKey = properytMapping.get(TOTALALLAMOUNT);
    DynamicObjectCollection amountPlanEntry = bill.getDynamicObjectCollection(amountPlanEntryKey);
    if (amountPlanEntry == null || amountPlanEntry.isEmpty()) {
      return;
    }
    boolean isPayRate = (boolean) bill.getBoolean(isPayRateKey);
    BigDecimal totalAllAmount = (BigDecimal) bill.getBigDecimal(totalAmountAndTaxKey);
    if (totalAllAmount == null) {
      totalAllAmount = BigDecimal.ZERO;
    }
    DynamicObject currency = (DynamicObject) bill.getDynamicObject(settleCurrencyKey);
    // Precision is the settlement currency's amount precision, 10 when the bill has no settlement
    // currency.
    int precision = 10;
    if (currency != null) {
      precision = currency.getInt("amtprecision");
    }
    // 按比例重算
    if (isPayRate) {
      // Rate mode: rows of change type C are left out of the rate sum and are not rewritten. Each
      // other row's amount is total times rate over 100 at the precision; rows with no or zero
      // rate get zero.
      BigDecimal rateTotal = BigDecimal.ZERO;
      for (DynamicObject entry : amountPlanEntry) {
        BigDecimal rate = entry.getBigDecimal(rateKey);
        String changeType = entry.getString(changeTypeKey);
        if ("C".equals(changeType)) {
          continue;
        }
        if (rate != null) {
          rateTotal = rateTotal.add(rate);
        }
      }
      BigDecimal amountTotal = BigDecimal.ZERO;
      for (int i = 0; i < amountPlanEntry.size(); i++) {
        DynamicObject entry = amountPlanEntry.get(i);
        BigDecimal rate = entry.getBigDecimal(rateKey);
        String changeType = entry.getString(changeTypeKey);
        if ("C".equals(changeType)) {
          continue;
        }
        BigDecimal amount;
        if (rate == null || BigDecimal.ZERO.compareTo(rate) == 0) {
          amount = BigDecimal.ZERO;
        } else if (i == amountPlanEntry.size() - 1 && rateTotal.compareTo(new BigDecimal(100)) == 0) {
          amount = totalAllAmount.subtract(amountTotal);
        } else {
          amount = totalAllAmount.multiply(rate).divide(new BigDecimal(100), precision, RoundingMode.HALF_UP);
        }
        amountTotal = amountTotal.add(amount);
        entry.set(amountKey, amount);
      }
    }
    // 按金额重算
    else {
      // Amount mode: amounts of rows not of change type C are rounded to the precision and summed
      // first; each rate is then amount times 100 over the total at two decimals, and a zero total
      // or zero amount gives rate zero.
      BigDecimal amountTotal = BigDecimal.ZERO;
      for (DynamicObject entry : amountPlanEntry) {
        BigDecimal amount = entry.getBigDecimal(amountKey);
        String changeType = entry.getString(changeTypeKey);
        if ("C".equals(changeType)) {
          continue;
        }
        if (amount != null) {
          amount = amount.setScale(precision, RoundingMode.HALF_UP);
          amountTotal = amountTotal.add(amount);
        }
      }
      BigDecimal rateTotal = BigDecimal.ZERO;
      for (int i = 0; i < amountPlanEntry.size(); i++) {
        DynamicObject entry = amountPlanEntry.get(i);
        BigDecimal amount = entry.getBigDecimal(amountKey);
        String changeType = entry.getString(changeTypeKey);
        if ("C".equals(changeType)) {
          continue;
        }
        BigDecimal rate;
        if (amount == null || totalAllAmount.compareTo(BigDecimal.ZERO) == 0
            || BigDecimal.ZERO.compareTo(amount) == 0) {
          rate = BigDecimal.ZERO;
        } else if (i == amountPlanEntry.size() - 1 && amountTotal.compareTo(totalAllAmount) == 0) {
          rate = HUNDRED.subtract(rateTotal);
        } else {
          amount = amount.setScale(precision, RoundingMode.HALF_UP);
          rate = amount.multiply(HUNDRED).divide(totalAllAmount, 2, RoundingMode.HALF_UP);
        }
        rateTotal = rateTotal.add(rate);
        entry.set(rateKey, rate);
        // Only rows that reach the rate formula store a rounded amount; the others write back the
        // value they read.
        entry.set(amountKey, amount);
      }
    }
  }

  /**
   * 获取金额条件的相关显示信息，包括款项类型、是否预收预付、比例、金额、到期日期
   *
   * @return 返回金额条件分录的相关数据
   */
  private List<Map<String, Object>> getAmountConditinoEntryInfo(Map<String, String> properytMapping, DynamicObject bill) {
    // Returns the condition rows as maps with itemname, ispre, rate, amount and, for purchase,
    // date; null when the bill, the condition record or its rows are missing. The plantype in the
    // mapping selects between payment and receiving conditions.
    if (bill == null) {
      return null;
    }
    //金额条件
    String amountConditionKey = properytMapping.get(AMOUNTCONDITION);
    //累计金额
    String totalAmountAndTaxKey = properytMapping.get(TOTALALLAMOUNT);
    //日期
    String bizTimeKey = properytMapping.get(BIZTIME);
    //计划类型
    String planType = properytMapping.get(PLANTYPE);
    //是否为比例
    String isPayRateKey = properytMapping.get(ISPAYRATE);
    List<Map<String, Object>> amountConditionEntrys = new ArrayList<>(10);
    // 取金额条件的id
    DynamicObject amountCondition = (DynamicObject) bill.getDynamicObject(amountConditionKey);
    if (amountCondition == null) {
      return null;
    }
    Long amountConditionId = (Long) amountCondition.getPkValue();
    // 处理采购
    if ("purchase".equals(planType)) {
      // Purchase: the payment plan is computed by the sbd PayConditionService from the condition
      // id, business date and total; item ids in the result are then replaced by their assistant
      // data records, and rows without a date get the business date.
      BigDecimal totalAllAmount = (BigDecimal) bill.getBigDecimal(totalAmountAndTaxKey);
      Date bizTime = (Date) bill.get(bizTimeKey);
      //获取付款条件数据包
      amountCondition = loadSingleFromCache(amountConditionId, "bd_paycondition");
      if (amountCondition == null) {
        return null;
      }
      // 根据付款条件，金额和日期得到付款计划的map数据
      amountConditionEntrys = (List<Map<String, Object>>) DispatchServiceHelper.invokeBizService("bd",
          "sbd", "PayConditionService", "getPayPlanData", new Object[] {amountConditionId, bizTime, null, null, null,
              totalAllAmount});
      if (amountConditionEntrys == null || amountConditionEntrys.size() == 0) {
        return null;
      }
      //用于存储款项类型的 id
      Set<Long> itemNamePks = new HashSet<>();
      // 遍历该map，获取款项类型id，存入集合itemNamePks中
      for (Map<String, Object> oneEntry : amountConditionEntrys) {
        if (oneEntry.get("itemname") != null) {
          itemNamePks.add((Long) oneEntry.get("itemname"));
        }
      }
      //初始化存放款项类型基础资料
      Map<Object, DynamicObject> itemNameMap = new HashMap<>(16);
      // Item records are loaded in one query for all distinct ids rather than per row.
      if (itemNamePks.size() != 0) {
        itemNameMap = BusinessDataServiceHelper.loadFromCache("bos_assistantdata_detail",
            new QFilter[] {new QFilter("id", QCP.in, itemNamePks.toArray())});
      }
      //为了显示针对相关信息产生缺省值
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
    }
    //处理销售
    else if ("sales".equals(planType)) {
      //获取收款条件数据包
      amountCondition = loadSingleFromCache(amountConditionId, "bd_reccondition");
      if (amountCondition == null) {
        return null;
      }
      // Sales: the receiving condition's entry rows become maps. Basis B fixes the amount and sets
      // rate zero; any other basis takes the rate and sets amount zero, to be derived later from
      // the bill total.
      DynamicObjectCollection entitys = amountCondition.getDynamicObjectCollection("entry");
      //基准比例或者金额
      String basis = amountCondition.getString("basis");
      if (entitys == null || entitys.size() == 0) {
        return null;
      }
      //为了显示针对相关信息产生缺省值
      for (int i = 0; i < entitys.size(); i++) {
        DynamicObject row = entitys.get(i);
        Map<String, Object> map = new HashMap<>();
        DynamicObject itemName = (DynamicObject) row.get("itemname");
        boolean ispre = (boolean) row.getBoolean("ispre");
        map.put("ispre", ispre);
        map.put("itemname", itemName == null ? null : itemName);
        //基准为金额
        if ("B".equals(basis)) {
          BigDecimal amount = row.getBigDecimal("amount");
          map.put("amount", amount);
          map.put("rate", BigDecimal.ZERO);
        }
        //基准比例
        else {
          BigDecimal rate = row.getBigDecimal("rate");
          map.put("rate", rate);
          map.put("amount", BigDecimal.ZERO);
        }
        amountConditionEntrys.add(map);
      }
    }
    // ispayrate becomes true for any basis other than B; this flag drives the rate or amount mode
    // of the plan recalculation.
    bill.set(isPayRateKey, "B".equals(amountCondition.get("basis")) ? false : true);
    return amountConditionEntrys;
  }

  //重算分录的基本数量及辅助数量
  private boolean calcBaseQtyAndAuxQty(DynamicObject bill, int rowIndex) {
    // Rounds qty to the unit's precision and mode, converts it to baseqty through the material's
    // unit conversion, and converts baseqty to auxqty only when the material's conversion
    // direction is A or C. Returns true when baseqty changed or all quantities are zero, false
    // when data is missing or nothing changed.
    if (bill == null) {
      return false;
    }
    DynamicObjectCollection colls = bill.getDynamicObjectCollection("billentry");
    if (colls.size() == 0) {
      return false;
    }
    DynamicObject entryInfo = colls.get(rowIndex);
    if (entryInfo == null) {
      return false;
    }
    BigDecimal qty = entryInfo.getBigDecimal("qty");
    BigDecimal baseQty = entryInfo.getBigDecimal("baseqty");
    if (qty == null || baseQty == null) {
      return false;
    }
    // A copy of the incoming base quantity, compared at the end to tell whether the conversion
    // changed it.
    BigDecimal originQty = new BigDecimal(baseQty.toString());
    // 数量辅单位处理
    DynamicObject unit = entryInfo.getDynamicObject("unit");
    if (unit != null) {
      // 换算之前进行精度处理
      int precision = unit.getInt("precision");
      // 精度计算方式
      int precisionaccount = getRoundMode(unit);
      qty = qty.setScale(precision, precisionaccount);
      entryInfo.set("qty", qty);
      // 基本单位不为空，求qty的基本数量
      DynamicObject baseUnit = entryInfo.getDynamicObject("baseunit");
      if (baseUnit != null) {
        DynamicObject material = entryInfo.getDynamicObject("material");
        if (material == null) {
          // Without material no conversion is possible; the rounded qty has already been stored,
          // and the method reports a change.
          return true;
        }
        DynamicObject masterMaterial = material.getDynamicObject("masterid");
        baseQty = BigDecimal.ZERO;
        // A zero qty gives zero base quantity without a conversion lookup.
        if (qty.compareTo(BigDecimal.ZERO) != 0) {
          baseQty = getDesQtyConv(masterMaterial, unit, qty, baseUnit);
        }

        entryInfo.set("baseqty", baseQty);
        // 基本单位不为空，求基本单位数量baseqty的辅助数量auxQty
        DynamicObject auxptyUnit = entryInfo.getDynamicObject("auxunit");
        if (auxptyUnit != null) {
          // 标准辅单位换算方向：A-按换算率，C-按换算公式
          String unitConvertDir = (String) masterMaterial.getString("unitconvertdir");
          if ("A".equals(unitConvertDir) || "C".equals(unitConvertDir)) {
            BigDecimal auxQty = BigDecimal.ZERO;
            if (baseQty.compareTo(BigDecimal.ZERO) != 0) {
              auxQty = getDesQtyConv(masterMaterial, baseUnit, baseQty, auxptyUnit);
            }
            entryInfo.set("auxqty", auxQty);
          }
        }
      }
    }
    // 基本数量是否发生变化
    if (originQty.compareTo(baseQty) != 0) {
      return true;
    }
    if (originQty.compareTo(BigDecimal.ZERO) == 0 && qty.compareTo(BigDecimal.ZERO) == 0
        && baseQty.compareTo(BigDecimal.ZERO) == 0) {
      return true;
    }
    return false;
  }

  /**
   * 精度计算方式：2-向下舍入，3-向上舍入，其余四舍五入
   */
  private int getRoundMode(DynamicObject unit) {
    // Maps the unit's precisionaccount to BigDecimal rounding constants: 2 rounds down, 3 rounds
    // up, anything else or a null unit rounds half up. Example: 1.234 at precision 2 becomes 1.23,
    // 1.24 and 1.23 respectively.
    if (unit == null) {
      return BigDecimal.ROUND_HALF_UP;
    }
    String precisionaccount = (String) unit.getString("precisionaccount");
    int baseUnitPrecisionType = BigDecimal.ROUND_HALF_UP;
    if ("2".equals(precisionaccount)) {
      // 向下舍入
      baseUnitPrecisionType = BigDecimal.ROUND_DOWN;
    } else if ("3".equals(precisionaccount)) {
      // 向上舍入
      baseUnitPrecisionType = BigDecimal.ROUND_UP;
    }
    return baseUnitPrecisionType;
  }

  /**
   * 由qty、srcUnit求目标单位desUnit下的数量
   *
   * @param matMasterID 物料主数据
   * @param srcUnit 源单位
   * @param srcQty 原始数量
   * @param desUnit 目标单位
   * @return 目标单位下的数量
   */
  private BigDecimal getDesQtyConv(DynamicObject matMasterID, DynamicObject srcUnit, BigDecimal srcQty,
      DynamicObject desUnit) {
    // 为空校验
    if (matMasterID == null || srcUnit == null || desUnit == null || srcQty == null
        || srcQty.compareTo(BigDecimal.ZERO) == 0) {
      // Missing inputs or a zero quantity give zero.
      return BigDecimal.ZERO;
    }
    // 如果原始单位和目标单位相同，目标数量=原始数量
    if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
      // Equal units return the quantity unchanged, without rounding to the target precision.
      return srcQty;
    }
    // Different units use the material's conversion: quantity times numerator over denominator, at
    // the target unit's precision and rounding mode. Example: 3 with numerator 12 and denominator
    // 1 gives 36; a missing conversion or zero denominator gives zero.
    DynamicObject muConv = BaseDataServiceHelper
        .getMUConv((Long) matMasterID.getPkValue(), (Long) srcUnit.getPkValue(), (Long) desUnit.getPkValue());
    // 分母为0，返回0
    if (muConv == null || muConv.getInt("denominator") == 0) {
      return BigDecimal.ZERO;
    }
    // 按照目标单位的精度进行截取
    int precision = desUnit.getInt("precision");
    BigDecimal desQty = srcQty.multiply(new BigDecimal(muConv.getInt("numerator")))
        .divide(new BigDecimal(muConv.getInt("denominator")), precision, getRoundMode(desUnit));
    return desQty;
  }

  /**
   * 计算上下交货容差
   */
  private void calculateDeliverUpAndDownQty(DynamicObject bill) {
    // 获取单据分录
    DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");

    // For each row with material, copies iscontrolqty and, for controlled materials, the up and
    // down tolerance rates. Uncontrolled materials use zero rates, so their tolerance quantities
    // equal the row quantities at unit precision.
    for (DynamicObject entry : entrys) {
      DynamicObject material = entry.getDynamicObject("material");
      if (material == null) {
        continue;
      }
      Boolean iscontrolqty = material.getBoolean("iscontrolqty");
      // 获得是数量控制物料标志iscontrolqty并赋值
      entry.set("iscontrolqty", iscontrolqty);
      BigDecimal deliverrateup = BigDecimal.ZERO;
      BigDecimal deliverratedown = BigDecimal.ZERO;
      if (iscontrolqty) {
        // 获取物料的上下交货容差比例
        deliverrateup = material.getBigDecimal("dlivrateceiling");
        deliverratedown = material.getBigDecimal("dlivratefloor");
        // 上交货率
        entry.set("deliverrateup", deliverrateup);
        // 下交货率
        entry.set("deliverratedown", deliverratedown);

      }
      // 获取行数量，基本数量
      BigDecimal qty = entry.getBigDecimal("qty");
      BigDecimal baseQty = entry.getBigDecimal("baseqty");
      // 获取基本单位，单位bd_measureunits
      DynamicObject baseUnit = entry.getDynamicObject("baseunit");
      DynamicObject unit = entry.getDynamicObject("unit");
      // 基本单位、单位、数量、基本数量、上交货率、下交货率不为空是才计算上下交货数量
      if (unit == null || baseUnit == null || qty == null || baseQty == null || deliverrateup == null
          || deliverratedown == null) {
        // Rows missing a unit, base unit, quantity or a rate get no tolerance quantities.
        continue;
      }

      // 单位计算精度
      int precision = unit.getInt("precision");
      // Quantity and base quantity are each rounded with their own unit's precision and mode.
      // Example: qty 10 with up rate 5 and down rate 3 gives up 10 × 105 / 100 = 10.5 and down 10
      // × 97 / 100 = 9.7.
      int precisionaccount = getRoundMode(unit);
      int basePrecision = baseUnit.getInt("precision");
      int basePrecisionaccount = getRoundMode(baseUnit);
      // 上交货数量 = 分录数量 * (100 + 上交货率)/100
      BigDecimal deliverqtyup = qty.multiply(new BigDecimal(100).add(deliverrateup)).divide(new java.math.BigDecimal(100),
          precision, precisionaccount);
      // 上交货基本数量 = 分录基本数量*（100+上交货率）/100
      BigDecimal deliverbaseqtyup = baseQty.multiply(new BigDecimal(100).add(deliverrateup))
          .divide(new BigDecimal(100), basePrecision, basePrecisionaccount);
      // 下交货数量 = 分录数量*（100-下交货率）/100
      BigDecimal deliverqtydown = qty.multiply(new BigDecimal(100).subtract(deliverratedown))
          .divide(new BigDecimal(100), precision, precisionaccount);
      // 下交货基本数量 = 分录基本数量*（100-下交货率）/100
      BigDecimal deliverbaseqtydown = baseQty.multiply(new BigDecimal(100).subtract(deliverratedown))
          .divide(new BigDecimal(100), basePrecision, basePrecisionaccount);
      // 上交货数量
      entry.set("deliverqtyup", deliverqtyup);
      // 上交货基本数量
      entry.set("deliverbaseqtyup", deliverbaseqtyup);
      // 下交货数量
      entry.set("deliverqtydown", deliverqtydown);
      // 下交货基本数量
      entry.set("deliverbaseqtydown", deliverbaseqtydown);
    }
  }

  /**
   * 计算最小销售起订量基本数量
   *
   * @param bill 当前单据对象
   */
  private void calcMinOrderBaseQty(DynamicObject bill) {
    // Converts the material's minorderqty from its sales unit into the row's base unit and stores
    // it as minorderbaseqty; rows missing the master, either unit or a non-zero minimum get zero.
    if (bill == null) {
      return;
    }
    // 获取单据entry
    DynamicObjectCollection entryInfos = bill.getDynamicObjectCollection("billentry");
    if (!entryInfos.isEmpty()) {
      // 遍历行，计算最小销售起订量基本数量
      for (int i = 0; i < entryInfos.size(); i++) {
        DynamicObject entryInfo = entryInfos.get(i);
        BigDecimal minOrderBaseQty = BigDecimal.ZERO;
        DynamicObject masterMat = entryInfo.getDynamicObject("material.masterid");
        BigDecimal minOrderQty = entryInfo.getBigDecimal("material.minorderqty");
        DynamicObject salesUnit = entryInfo.getDynamicObject("material.salesunit");
        DynamicObject baseUnit = entryInfo.getDynamicObject("baseunit");
        if (masterMat != null && baseUnit != null && salesUnit != null && minOrderQty != null
            && BigDecimal.ZERO.compareTo(minOrderQty) != 0) {
          minOrderBaseQty = getDesQtyConv(masterMat, salesUnit, minOrderQty, baseUnit);
        }
        entryInfo.set("minorderbaseqty", minOrderBaseQty);
      }
    }
  }

  private BigDecimal processAmount4BotpConvert(DynamicObject bill) {
    if (bill == null) {
      return BigDecimal.ZERO;
    }
    // Fills currency, settlement currency, exchange rate table, exchange type and rate where
    // missing, then recalculates all rows and returns the new totalallamount; a null bill returns
    // zero.
    BigDecimal exChangeRate = (BigDecimal) bill.getBigDecimal("exchangerate");
    DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
    DynamicObject currency = bill.getDynamicObject("currency");
    DynamicObject exRateTable = bill.getDynamicObject("exratetable");
    String exchangeType = bill.getString("exchangetype");
    DynamicObject org = bill.getDynamicObject("org");
    Date bizTime = (Date) bill.getDate("exratedate");
    // 根据组织补充本位币、结算币和汇率表
    if (org != null) {
      // Currency and rate table come from the accounting info of the main org's company; a missing
      // settlement currency copies the base currency.
      Long orgId = (Long) org.getPkValue();
      if (currency == null) {
        currency = getCurrency(orgId);
        bill.set("currency", currency);
      }
      if (settleCurrency == null) {
        // 结算币默认为本位币
        settleCurrency = currency;
        bill.set("settlecurrency", settleCurrency);
      }
      if (exRateTable == null) {
        exRateTable = getExRateTable(orgId);
        bill.set("exratetable", exRateTable);
      }
    }
    // 默认汇率=结算币和本位币之间的转换
    if (currency != null && exRateTable != null && settleCurrency != null) {
      BigDecimal exRate = null;
      // When no exchange type is on the bill, the rate map decides it: quoteType false gives 0,
      // true or missing gives 1, which getExRate and getCurAmountByRate treat as indirect
      // quotation.
      if (kd.bos.dataentity.utils.StringUtils.isEmpty(exchangeType)) {
        Map<String, Object> exRateMap = getExchangeRateMap((Long) settleCurrency.getPkValue(),
            (Long) currency.getPkValue(), (Long) exRateTable.getPkValue(), bizTime);
        exRate = (BigDecimal) exRateMap.get("exchangeRate");
        Boolean quoteType = (Boolean) exRateMap.get("quoteType");
        // 根据直标间标志放入交易汇率类型字段exchangetype
        if (quoteType != null && !quoteType) {
          exchangeType = "0";
        } else {
          exchangeType = "1";
        }
        bill.set("exchangetype", exchangeType);
      }
      // 汇率不存在则计算存入
      if (isBlank(exChangeRate)) {
        // An existing non-zero rate is kept. A blank rate takes the map's rate when one was just
        // fetched, else getExRate with the bill's exchange type; exRate stays null when the bill
        // already had an exchange type.
        if (exRate != null) {
          exChangeRate = exRate;
        } else {
          exChangeRate = getExRate((Long) settleCurrency.getPkValue(), (Long) currency.getPkValue(),
              (Long) exRateTable.getPkValue(), bizTime, exchangeType);
        }
        bill.set("exchangerate", exChangeRate);
      }
    }

    // Runs even when currency data is incomplete; rows then get zero local amounts if the rate is
    // zero or missing.
    calculateAmount4WholeBill(bill);
    return (BigDecimal) bill.getBigDecimal("totalallamount");
  }

  /**
   * 是否为空或为零
   */
  private static boolean isBlank(BigDecimal num) {
    // Null and any value numerically equal to zero, such as 0.00, count as blank.
    return num == null ? true : isZero(num);
  }

  private static boolean isZero(BigDecimal num) {
    return equals(num, BigDecimal.ZERO);
  }

  /**
   * Compares by value with compareTo, so 1.0 equals 1.00; two nulls are equal, one null is not.
   */
  private static boolean equals(BigDecimal num1, BigDecimal num2) {
    if (num1 == null && num2 == null) {
      return true;
    } else if (num1 != null && num2 != null) {
      return num1.compareTo(num2) == 0;
    } else {
      return false;
    }
  }

  /**
   * 计算整单金额
   *
   * @param bill 单据
   */
  private void calculateAmount4WholeBill(DynamicObject bill) {

    // Recomputes every row from its qty, prices, tax and discount, writes prices, discounts and
    // amounts back to the row, and replaces the header totals with the row sums. A bill without
    // rows keeps its totals.
    if (bill == null) {
      return;
    }
    BigDecimal totalAllAmount = BigDecimal.ZERO;
    BigDecimal totalTaxAmount = BigDecimal.ZERO;
    BigDecimal totalAmount = BigDecimal.ZERO;
    BigDecimal curTotalAllAmount = BigDecimal.ZERO;
    BigDecimal curTotalAmount = BigDecimal.ZERO;

    DynamicObjectCollection colls = bill.getDynamicObjectCollection("billentry");
    if (colls == null || colls.size() == 0) {
      return;
    }

    // Each row goes through getAmount, including the extension step, before its values are written
    // and summed, so the header totals match the written row values.
    for (int i = 0; i < colls.size(); i++) {
      DynamicObject entryInfo = colls.get(i);
      // 初始化金额对象
      SOAmountInfo amountInfo = initAmountInfo(bill, i);
      // 根据单据初始化的基础信息重新计算金额
      amountInfo = getAmount(amountInfo);

      // 重新设置计算后的金额
      BigDecimal amountAndTax = amountInfo.getAmountAndTax();
      BigDecimal taxAmout = amountInfo.getTaxAmount();
      BigDecimal amount = amountInfo.getAmount();
      BigDecimal curAmountAndTax = amountInfo.getCurAmountAndTax();
      BigDecimal curAmount = amountInfo.getCurAmount();
      BigDecimal curTaxAmount = amountInfo.getCurTaxAmount();
      BigDecimal discountAmount = amountInfo.getDiscountAmount();
      BigDecimal discountRate = amountInfo.getDiscountRate();
      BigDecimal price = amountInfo.getPrice();
      BigDecimal priceAndTax = amountInfo.getPriceAndTax();

      // 设置单价
      entryInfo.set("price", price);
      // 设置含税单价
      entryInfo.set("priceandtax", priceAndTax);

      // 设置折扣额
      entryInfo.set("discountamount", discountAmount);
      // 设置折扣率
      entryInfo.set("discountrate", discountRate);
      // 设置不含税金额
      entryInfo.set("amount", amount);
      // 设置价税合计
      entryInfo.set("amountandtax", amountAndTax);
      // 设置税额
      entryInfo.set("taxamount", taxAmout);
      // 设置本位币价税合计
      entryInfo.set("curamountandtax", curAmountAndTax);
      // 设置本位币金额
      entryInfo.set("curamount", curAmount);
      // 设置本位币税额
      entryInfo.set("curtaxamount", curTaxAmount);

      // 汇总
      totalAllAmount = totalAllAmount.add(amountAndTax);
      totalAmount = totalAmount.add(amount);
      totalTaxAmount = totalTaxAmount.add(taxAmout);
      curTotalAllAmount = curTotalAllAmount.add(curAmountAndTax);
      curTotalAmount = curTotalAmount.add(curAmount);

    }
    // 整单价税合计
    bill.set("totalallamount", totalAllAmount);
    // 整单不含税金额
    bill.set("totalamount", totalAmount);
    // 整单累积税额
    bill.set("totaltaxamount", totalTaxAmount);
    // 本位币价税合计
    bill.set("curtotalallamount", curTotalAllAmount);
    // 本位币金额（不含税）
    bill.set("curtotalamount", curTotalAmount);
  }

  /**
   * 初始化金额计算所需的分录的属性
   *
   * @param rowIndex 行号
   * @return 返回已经设置的分属性对象
   */
  private SOAmountInfo initAmountInfo(DynamicObject bill, int rowIndex) {
    // Copies one row's quantity, prices, tax rate and discount fields plus the bill's tax flag,
    // exchange rate and exchange type into a SOAmountInfo. Base and settlement amount precisions
    // fall back to 10 when the currency is missing.
    DynamicObjectCollection collsInit = bill.getDynamicObjectCollection("billentry");
    DynamicObject entryInfoInit = collsInit.get(rowIndex);
    // 根据单据头是否含税，判断从哪一个字段取值
    boolean isTax = bill.getBoolean("istax");

    // 币种精度
    DynamicObject currency = bill.getDynamicObject("currency");
    int currencyAmtPrecision = 10;
    if (currency != null) {
      currencyAmtPrecision = currency.getInt("amtprecision");
    }
    // 获取结算精度
    DynamicObject settleCurrency = bill.getDynamicObject("settlecurrency");
    int settleAmtPrecision = 10;
    if (settleCurrency != null) {
      settleAmtPrecision = settleCurrency.getInt("amtprecision");
    }
    // 汇率
    BigDecimal exChangeRate = bill.getBigDecimal("exchangerate");

    BigDecimal qty = entryInfoInit.getBigDecimal("qty");
    BigDecimal price = entryInfoInit.getBigDecimal("price");
    BigDecimal priceAndTax = entryInfoInit.getBigDecimal("priceandtax");
    BigDecimal taxRate = entryInfoInit.getBigDecimal("taxrate");
    String discountType = entryInfoInit.getString("discounttype");
    BigDecimal discountRate = entryInfoInit.getBigDecimal("discountrate");
    BigDecimal discountAmount = entryInfoInit.getBigDecimal("discountamount");
    String exchangeType = bill.getString("exchangetype");

    // The row itself is passed along so the extension step in getAmount can read extra row and
    // header fields.
    SOAmountInfo amountInfo = new SOAmountInfo(bill.getDataEntityType().getName(), entryInfoInit);
    amountInfo.setTax(isTax);
    amountInfo.setQty(qty);
    amountInfo.setPrice(price);
    amountInfo.setPriceAndTax(priceAndTax);
    // 税率 例如传入的税率为 10 相当于 10%
    amountInfo.setTaxRate(taxRate);

    amountInfo.setDiscountType(discountType);
    // 折扣率
    amountInfo.setDiscountRate(discountRate);
    amountInfo.setDiscountAmount(discountAmount);
    // 汇率
    amountInfo.setExChangeRate(exChangeRate);

    amountInfo.setSettleAmtPrecision(settleAmtPrecision);
    amountInfo.setCurrencyAmtPrecision(currencyAmtPrecision);
    //汇率类型
    amountInfo.setExchangeType(exchangeType);
    return amountInfo;

  }

  /**
   * 根据数量、单价、税率、折扣重新计算分录金额
   *
   * @param amountInfo 分录金额信息
   */
  private SOAmountInfo getAmount(SOAmountInfo amountInfo) {

    // 平台定义常用值
    final BigDecimal HUNDRED = new BigDecimal("100");
    final BigDecimal ONE = BigDecimal.ONE;
    final BigDecimal ZERO = BigDecimal.ZERO;

    // 单据名称
    String entityName = amountInfo.getEntityName();
    // 是否含税
    boolean isTax = amountInfo.isTax();
    // 数量
    BigDecimal qty = amountInfo.getQty();
    // 单价
    BigDecimal price = amountInfo.getPrice();
    // 含税单价
    BigDecimal priceAndTax = amountInfo.getPriceAndTax();
    // 税率（转换为百分比，相当于传入10 需要用 0.1来计算）
    // 填入10 代表 10%
    BigDecimal taxRate = amountInfo.getTaxRate().divide(HUNDRED);
    // 折扣方式
    String discountType = amountInfo.getDiscountType();
    // 折扣率或单位折扣额
    BigDecimal discountRate = amountInfo.getDiscountRate();
    int settleAmtPrecision = amountInfo.getSettleAmtPrecision();
    int settlePricePrecision = amountInfo.getSettlePricePrecision();
    // 本位币精度
    int currencyAmtPrecision = amountInfo.getCurrencyAmtPrecision();
    // 汇率
    BigDecimal exChangeRate = amountInfo.getExChangeRate();
    //交易汇率类型
    String exchangeType = amountInfo.getExchangeType();

    // 不含税金额
    BigDecimal amount = BigDecimal.ZERO;
    BigDecimal taxAmount = BigDecimal.ZERO;
    BigDecimal discountAmount = BigDecimal.ZERO;

    // 含税金额
    BigDecimal amountAndTax = BigDecimal.ZERO;

    // With a non-zero qty, the tax flag decides which price leads: with tax, price and amounts
    // derive from the tax-inclusive price; without tax, the reverse. A zero or missing leading
    // price zeroes both prices and leaves all amounts zero.
    if (qty != null && qty.compareTo(BigDecimal.ZERO) != 0) {
      // 含税
      if (isTax && priceAndTax != null && priceAndTax.compareTo(ZERO) != 0) {
        // 单价按结算单价精度四舍五入
        price = priceAndTax.divide(ONE.add(taxRate), settlePricePrecision, RoundingMode.HALF_UP);
        if (kd.bos.dataentity.utils.StringUtils.isBlank(discountType) || "NULL".equals(
            discountType) || discountRate == null || discountRate.compareTo(ZERO) == 0) {
          // 含税金额
          amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
        } else {
          // 单价含折扣
          if ("A".equals(discountType)) {
            //按比例折扣
            BigDecimal dividedDiscountRate = discountRate.divide(HUNDRED);
            //折扣额
            discountAmount =
                qty.multiply(priceAndTax).multiply(dividedDiscountRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
            // 含税金额
            amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
            // Discount type A takes a percent of the gross total: rate 10 on 226 gives discount
            // 22.6 and amountandtax 203.4. Types B and C take a per-unit discount times qty.
            amountAndTax = amountAndTax.subtract(discountAmount);
          }
          // 按折扣额，折扣额直接取值
          else if ("B".equals(discountType) || "C".equals(discountType)) {
            //折扣额 = 数量 * 单位折扣额
            discountAmount = qty.multiply(discountRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
            // 含税金额
            amountAndTax = qty.multiply(priceAndTax).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
            amountAndTax = amountAndTax.subtract(discountAmount);
          }
        }
        //含税价优先：税额= 含税金额/（1+ 税率）*税率 ；金额= 含税金额-税额
        taxAmount = amountAndTax.divide(ONE.add(taxRate), 10, RoundingMode.HALF_UP).multiply(taxRate)
            .setScale(settleAmtPrecision, RoundingMode.HALF_UP);

        // Amount is what remains after tax, so amount plus tax equals the tax-inclusive total.
        amount = amountAndTax.subtract(taxAmount).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
      }
      // 不含税
      else if (!isTax && price != null && price.compareTo(ZERO) != 0) {
        // 含税单价按结算单价精度四舍五入
        priceAndTax = price.multiply(ONE.add(taxRate)).setScale(settlePricePrecision, RoundingMode.HALF_UP);

        // Without tax, example: price 100 and tax 13 give price with tax 113; qty 2 gives amount
        // 200, tax 26 and amountandtax 226. Type B or C with unit discount 5 gives amount 2 × 95 =
        // 190 and a discount of 2 × 5 × 1.13 = 11.3, stated with tax.
        if (kd.bos.dataentity.utils.StringUtils.isBlank(discountType) || "NULL".equals(
            discountType) || discountRate == null || discountRate.compareTo(ZERO) == 0) {
          // 不含税金额
          amount = qty.multiply(price).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
        } else {
          // 单价含折扣
          if ("A".equals(discountType)) {
            // 按比例折扣
            BigDecimal dividedDiscountRate = discountRate.divide(HUNDRED);
            //折扣额
            discountAmount =
                qty.multiply(priceAndTax).multiply(dividedDiscountRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
            // 不含税金额
            amount = qty.multiply(price).multiply(ONE.subtract(dividedDiscountRate)).setScale(settleAmtPrecision,
                RoundingMode.HALF_UP);
          }
          // 按折扣额，折扣额直接取值
          else if ("B".equals(discountType) || "C".equals(discountType)) {
            // 折扣额 = 数量 * 单位折扣额 *（1+税率）
            discountAmount =
                qty.multiply(discountRate).multiply(ONE.add(taxRate)).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
            // 不含税金额
            amount = qty.multiply(price.subtract(discountRate)).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
          }
        }
        // Tax is computed on the net amount, then added back, with the sum rounded to settlement
        // precision.
        taxAmount = amount.multiply(taxRate).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
        //单价优先：税额= 不含税金额*税率;  含税金额 = 不含税金额+税额
        amountAndTax = amount.add(taxAmount);
        // 含税金额的精度是跟结算的一致的
        amountAndTax = amountAndTax.setScale(settleAmtPrecision, RoundingMode.HALF_UP);
      } else {
        // Neither price usable: both prices are zeroed and all amounts stay zero.
        priceAndTax = ZERO;
        price = ZERO;
      }
    } else {
      // 含税
      if (isTax && priceAndTax != null && priceAndTax.compareTo(ZERO) != 0) {
        // 按结算单价精度四舍五入
        priceAndTax = priceAndTax.setScale(settlePricePrecision, RoundingMode.HALF_UP);
        // With zero qty only the prices are normalized to price precision; amounts, discount and
        // tax remain zero.
        price = priceAndTax.divide(ONE.add(taxRate), settlePricePrecision, RoundingMode.HALF_UP);
      }
      // 不含税
      else if (!isTax && price != null && price.compareTo(ZERO) != 0) {
        // 按结算单价精度四舍五入
        price = price.setScale(settlePricePrecision, RoundingMode.HALF_UP);
        priceAndTax = price.multiply(ONE.add(taxRate)).setScale(settlePricePrecision, RoundingMode.HALF_UP);
      } else {
        priceAndTax = ZERO;
        price = ZERO;
      }
    }

    // 设置金额值
    amountInfo.setPrice(price);
    amountInfo.setPriceAndTax(priceAndTax);
    amountInfo.setAmount(amount);
    amountInfo.setDiscountAmount(discountAmount);
    amountInfo.setDiscountRate(discountRate);
    amountInfo.setTaxAmount(taxAmount);
    // The base results are stored before the extension step, which compares against
    // getAmountAndTax to detect a replaced total.
    amountInfo.setAmountAndTax(amountAndTax);

    // 客户化场景定义 支持客户对金额进行处理
    try {
      // invoke a plugin proxy by context
      PluginProxy<IAmountCalculateCasePlugin> pluginProxy = PluginProxy
          .create(null, IAmountCalculateCasePlugin.class, "SCMC_SM_BILL_CALCULTEAMOUNTANDTAX", null);
      // 获取到需要处理的字段
      List<Set<String>> fieldSets = pluginProxy.callReplace(plugin -> plugin.beforeCalculte(entityName));
      // 需要处理的字段集合
      Set<String> selectFields = new HashSet<String>();
      // beforeCalculte returns, per plugin, the names of fields it needs; their union is gathered
      // here.
      if (fieldSets != null && fieldSets.size() > 0) {
        for (Set<String> fiedsSet : fieldSets) {
          selectFields.addAll(fiedsSet);
        }
      }
      // 获取到单据类型的所有字段，用于取值
      MainEntityType billtype = EntityMetadataCache.getDataEntityType(entityName);
      // 取出已经算出来的字段
      Map<String, Object> amountMap = amountInfo.convertMap();
      // 客户化的插件返回空或者没有返回字段，则照常处理
      if (selectFields.size() > 0) {
        // 获取额外字段里面的值
        selectFields.forEach(f -> {
          // Requested fields not already among the computed values are read from the row when
          // their parent is billentry, or from the bill header when their parent is the bill
          // entity; other fields are ignored.
          if (!amountMap.containsKey(f)) {
            // 存在该字段且有父级
            if (billtype.getAllFields().containsKey(f) && billtype.getAllFields().get(f).getParent() != null) {
              // 是分录字段
              if ("billentry"
                  .equals(billtype.getAllFields().get(f).getParent().getName())) {
                // 从分录取
                amountMap.put(f, amountInfo.getEntryInfo().get(f));
              }
              // 是单据字段
              else if (entityName.equals(billtype.getAllFields().get(f).getParent().getName())) {
                // 从单据取
                amountMap.put(f, ((DynamicObject) amountInfo.getEntryInfo().getParent()).get(f));
              }
            }
          }
        });

      } else {
        log.info("call beforeCalculte's result is null");
      }
      // The plugin call receives the tax-inclusive amount, entity name and collected values; when
      // several plugins answer, the last value replaces amountandtax.
      PluginCall<IAmountCalculateCasePlugin, BigDecimal> pci = new PluginCallImpl<>(amountAndTax,
          entityName, amountMap);
      List<BigDecimal> amountSet = pluginProxy.callReplace(pci);
      // 如果满足多场景
      if (amountSet != null && amountSet.size() > 0) {
        // 只取最后一个值作为含税金额
        amountAndTax = amountSet.get(amountSet.size() - 1);
      }
      // 客户化的插件返回空或者返回的值等于原值，则照常处理
      if (amountAndTax.compareTo(amountInfo.getAmountAndTax()) != 0) {
        // 金额值重新校验
        taxAmount = amountAndTax.divide(ONE.add(taxRate), 10, RoundingMode.HALF_UP).multiply(taxRate)
            .setScale(settleAmtPrecision, RoundingMode.HALF_UP);
        // A replaced total is split again with the tax-inclusive formula, regardless of the bill's
        // tax flag.
        amount = amountAndTax.subtract(taxAmount).setScale(settleAmtPrecision, RoundingMode.HALF_UP);
        // 重设值 设置金额值
        amountInfo.setAmount(amount);
        amountInfo.setTaxAmount(taxAmount);
        amountInfo.setAmountAndTax(amountAndTax);
      }
    } catch (Exception e) {
      // Any failure in the extension step is logged and rethrown as a business exception carrying
      // the localized message plus the cause's message, which ends the whole batch call.
      String msg = ResManager.loadKDString("客户化场景[%1$s]插件执行异常，请检查客户化插件。",
          "BillTplHelper_0", "scmc-sm-business");
      msg = String.format(msg, "SCMC_SM_BILL_CALCULTEAMOUNTANDTAX");
      String msgTotal = new StringBuilder(msg).append(e.getMessage()).toString();
      log.info(msgTotal);
      throw new KDBizException(msgTotal);
    }

    // 设置本位币的金额及税额值
    // 汇率不为0，价税合计或者税额或者不含税金额不为0，都可以计算本位币的金额
    if (exChangeRate != null && exChangeRate.compareTo(ZERO) != 0 && (amountAndTax.compareTo(ZERO) != 0
        || taxAmount.compareTo(ZERO) != 0 || amount.compareTo(ZERO) != 0)) {
      // 本位币金额
      BigDecimal curAmount = ZERO;
      // 本位币税额
      BigDecimal curTaxAmount = ZERO;
      // 本位币价税合计
      BigDecimal curAmountAndTax = ZERO;

      // 如果含税，先求含税，再求不含税；如果不含税，先求不含税，再求含税
      curTaxAmount = getCurAmountByRate(taxAmount, exChangeRate, currencyAmtPrecision, exchangeType);
      // Local amounts are computed only with a non-zero rate and some non-zero amount. Tax is
      // converted separately; with tax the total is converted and net is the difference, without
      // tax the net is converted and the total is the sum, so local net plus tax equals local
      // total.
      if (isTax) {
        curAmountAndTax = getCurAmountByRate(amountAndTax, exChangeRate, currencyAmtPrecision, exchangeType);
        // 再根据税额求不含税
        curAmount = curAmountAndTax.subtract(curTaxAmount);
      } else {
        curAmount = getCurAmountByRate(amount, exChangeRate, currencyAmtPrecision, exchangeType);
        // 再根据不含税，求含税
        curAmountAndTax = curAmount.add(curTaxAmount);
      }
      // 设置本位币金额
      amountInfo.setCurAmount(curAmount);
      // 设置本位币税额
      amountInfo.setCurTaxAmount(curTaxAmount);
      // 设置本位币价税合计
      amountInfo.setCurAmountAndTax(curAmountAndTax);
    } else {
      amountInfo.setCurAmount(ZERO);
      amountInfo.setCurTaxAmount(ZERO);
      amountInfo.setCurAmountAndTax(ZERO);
    }
    return amountInfo;
  }

  private DynamicObject getCurrency(Long orgId) {
    // Returns the base currency record of the org's accounting entity, or null for org id 0,
    // missing accounting info or a zero currency id.
    if (orgId != 0) {
      Map<String, Long> map = getCurrencyAndExRateTable(orgId);
      if (map != null) {
        Long currencyId = map.get(BASECURRRENCY);
        if (currencyId != null && currencyId != 0) {
          return loadSingleFromCache(currencyId, CURRENCY_DT);
        }
      }
    }
    return null;
  }

  /**
   * Resolves the org's company by searching upward, then that company's base accounting info
   * holding the base currency and exchange rate table ids; null when either step finds nothing.
   */
  private Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
    if (orgId != null) {
      Map<String, Object> mapOrg = OrgUnitServiceHelper.getCompanyByOrg(orgId, false, true);
      if (mapOrg != null && mapOrg.get("id") != null) {
        log.info("通过接口获取需求组织的核算主体：" + mapOrg);
        Map<String, Long> map = BaseDataServiceHelper
            .getBaseAccountingInfo((Long) mapOrg.get("id"));
        if (map != null && map.size() != 0) {
          log.info("通过接口获取核算主体的本位币和汇率表：" + map);
          return map;
        }
      }
    }
    return null;
  }

  /**
   * Looks the accounting info up again rather than reusing the lookup made by getCurrency.
   */
  private DynamicObject getExRateTable(Long orgId) {
    if (orgId != null) {
      Map<String, Long> map = getCurrencyAndExRateTable(orgId);
      if (map != null) {
        return loadSingleFromCache(map.get(EXRATETABLE), EXRATETABLE_DT);
      }
    }
    return null;
  }

  private Map<String, Object> getExchangeRateMap(Long settleCurrency, Long currency,
      Long exRateTable,
      Date bizTime) {
    // Without all three ids an empty map is returned, so the caller reads a null rate and a null
    // quote type.
    if (settleCurrency != null && currency != null && exRateTable != null) {
      return BaseDataServiceHelper
          .getExchangeRateMap(settleCurrency, currency, exRateTable, bizTime);
    }
    return new HashMap<String, Object>(8);
  }

  /**
   * 获取汇率
   *
   * @param srcCurId 源币种
   * @param tarCurId 目标币种
   * @param exRateTableId 汇率表
   * @param date 业务日期
   * @param exchangeType 汇率类型，1为间接标价法
   */
  private BigDecimal getExRate(Long srcCurId, Long tarCurId, Long exRateTableId, Date date,
      String exchangeType) {
    // Returns zero unless all arguments, including the date and exchange type, are present. Equal
    // currencies give one without a lookup; otherwise exchange type 1 requests the indirect quote.
    BigDecimal exchangeRate = BigDecimal.ZERO;

    if (srcCurId != null && tarCurId != null && exRateTableId != null && date != null
        && exchangeType != null) {
      if (srcCurId.equals(tarCurId)) {
        exchangeRate = BigDecimal.ONE;
      } else {
        boolean isIndirect = false;//是否间接标价法
        if ("1".equals(exchangeType)) {
          isIndirect = true;
        }
        exchangeRate =
            BaseDataServiceHelper.getExchangeRateByQuoteType(exRateTableId, srcCurId, tarCurId, date,
                isIndirect);
      }
    }
    return exchangeRate;
  }

  private BigDecimal getCurAmountByRate(BigDecimal amount, BigDecimal exChangeRate,
      int currencyPrecision, String exChangeType) {
    // Converts a document amount to the base currency at the given precision, half up. Exchange
    // type 1 divides by the rate, any other type multiplies. Example: 100 at rate 7 gives 700
    // direct and 14.29 indirect at precision 2; a null amount or zero rate gives zero.
    BigDecimal curAmount = BigDecimal.ZERO;
    if (amount == null) {
      return curAmount;
    }
    if (exChangeRate != null && exChangeRate.compareTo(BigDecimal.ZERO) != 0) {
      if (exChangeType != null && "1".equals(exChangeType)) { // 如果是间接标价法
        //计算方式 ：  单据金额 / 汇率
        curAmount = amount.divide(exChangeRate, currencyPrecision, RoundingMode.HALF_UP);
      } else {
        //计算方式 ：  单据金额 * 汇率
        curAmount = amount.multiply(exChangeRate).setScale(currencyPrecision, RoundingMode.HALF_UP);
      }

      return curAmount;
    }
    return curAmount;
  }

}
