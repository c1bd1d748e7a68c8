/*
 * Fills default values into sales contract bills, running each bill in a list through one helper
 * instance whose two maps cache loaded base data and contract parties for the length of one batch
 * call. For each bill the head is filled first (category, type, currencies and exchange rate,
 * statuses, business time). Then come contract parties, customer-derived fields, settlement type,
 * operator and group, department, entry rows with recomputed amounts and organisations, product
 * lines, and finally the payment plan rows. The order matters: row amounts read the currency and
 * rate already written to the head, the department needs the operator chosen just before it, and
 * the payment plan is split from the contract total that the entry step may have just summed. Most
 * steps fill only empty fields; entry amounts, plan amounts or rates, contract statuses and the
 * contract property are rewritten each time.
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
 * 单据转换设置默认值本地代码
 */
public class SalContractDefValueHelper {

	private static final Log LOGGER = LogFactory.getLog(SalContractDefValueHelper.class);

	/**
	 * Cache of single base data records, keyed as entity name, underscore, primary key; filled by
	 * loadSingleFromCache and kept only for the life of this helper, that is one batch call.
	 */
	private Map<String, DynamicObject> cacheDymMap = new HashMap<>(10);

	/**
	 * Default contract party per organisation primary key, filled by loadContParties so bills of
	 * the same organisation in one batch share one lookup.
	 */
	private Map<Object, DynamicObject> contpartiesMap = new HashMap<>(10);

	/**
	 * These public keys match the logical keys that getProFiles maps to this bill's own field
	 * names for the payment plan step.
	 */
	public static final String ENTRY_ID = "entrynum";
	public static final String TOTALALLAMOUNT = "totalallamount";
	public static final String BIZTIME = "biztime";
	public static final String AMOUNTCONDITION = "amountcondition";
	public static final String ISPAYRATE = "ispayrate";
	public static final String SETTLECURRENCY = "settlecurrency";
	public static final String ENTRY_ITEMNAME = "itemname";
	public static final String ENTRY_AMOUNT = "amount";
	public static final String ENTRY_RATE = "rate";
	public static final String ENTRY_ISPREPAY = "isprepay";
	public static final String ENTRY_AMOUNTDATE = "amountdate";
	public static final String CHANGETYPE = "changetype";
	public static final String PLANTYPE = "plantype";

	/**
	 * Instances are made only by batchSetSalContractDefValue, so each batch starts with empty
	 * caches.
	 */
	private SalContractDefValueHelper() {
	}

	/**
	 * 批量设置销售合同默认值
	 *
	 * @param dys 合同单据
	 * @return 赋值后的单据
	 */
	public static List<DynamicObject> batchSetSalContractDefValue(List<DynamicObject> dys) {
		// Null or empty input is returned as is, without creating a helper.
		if(dys == null || dys.isEmpty()) {
			return dys;
		}
		SalContractDefValueHelper helper = new SalContractDefValueHelper();
		return helper.batchSetDefValue(dys);
	}

	private List<DynamicObject> batchSetDefValue(List<DynamicObject> dys) {
		// Each bill passes through every step before the next bill starts; the steps depend on
		// their order, as noted on the methods below.
		dys.forEach(dy -> {
			// 合同头默认赋值
			contractHeadDefValue(dy);
			// 合同签约方默认赋值
			setSalConparties(dy);
			// 客户默认赋值
			setCustomerInfo(dy);
			// 结算方式默认赋值
			setSettletype(dy, "customer");
			// 业务员、业务组默认赋值
			setOperatorGrp(dy, "XSZ");
			// 部门默认赋值
			setDept(dy);
			// 分录默认赋值
			setEntry(dy);
			// 分录合同内产品线默认赋值
			setSalEntry(dy);
			// 计算款项
            calAmountPlanForDynamicObject(getProFiles(), dy);
		});
		return dys;
	}

	/**
	 * Fills the contract head: category from the bill type parameter, a default type for that
	 * category, currency and exchange fields from get4P, statuses from the type, and business
	 * time.
	 */
	private void contractHeadDefValue(DynamicObject dy) {
		MainEntityType ment = (MainEntityType) dy.getDataEntityType();
		/* 单据类型*/
		Long tp = (Long) dy.get("billtype.id");
		/* 销售合同类别*/
		DynamicObject category = dy.getDynamicObject("category");
		if (category == null) {
			// Category falls back to the value on the bill type's parameter form for this bill
			// type; it may still be null, which then skips the type lookup.
			category = (DynamicObject) this.getBillTypeParameterValue(ment, tp, "category");
			dy.set("category", category);
		}
		/* 合同类型*/
		if (dy.getDynamicObject("type") == null && category != null) {
			QFilter contcategoryQF = new QFilter("contcategory", "=", category.getPkValue());
			QFilter isdefaultQF = new QFilter("isdefault", "=", true);
			QFilter enableQF = new QFilter("enable", "=", "1");
			// Looks up the enabled default contract type of this category; if several match, the
			// one taken is the first in the returned map's iteration order, and if none match the
			// type stays empty.
			Map<Object, DynamicObject> contType = BusinessDataServiceHelper
					.loadFromCache("conm_type",
							"conmprop,activesign,activereview,activearchive,pretimepoint",
							new QFilter[]{contcategoryQF, isdefaultQF, enableQF});
			Optional<DynamicObject> type = contType.values().stream().findFirst();
			if (type.isPresent()) {
				dy.set("type", type.get());
				dy.set("conmprop", type.get().getString("conmprop"));
			}
		}

		/*币别、汇率表、汇率日期、汇率、汇率类型*/
		Map<String, Object> res4P = this.get4P(dy);
		// get4P keeps values already on the bill and fills only the gaps, so writing all six back
		// leaves set values as they were; getAmount later calls get4P again and finds these fields
		// filled.
		dy.set("currency", res4P.get("currency"));
		dy.set("settlecurrency", res4P.get("settlecurrency"));
		dy.set("exratetable", res4P.get("exratetable"));
		dy.set("exratedate", res4P.get("exratedate"));
		dy.set("exchangerate", res4P.get("exchangerate"));
		dy.set("exchangetype", res4P.get("exchangetype"));

		/* 合同状态*/
		setConmType(dy);
		// The property is copied from the type again because the type may have been set before
		// this call, in which case the lookup above was skipped.
		DynamicObject type = dy.getDynamicObject("type");
		if (type != null) {
			dy.set("conmprop", type.getString("conmprop"));
		}

		/* 业务时间*/
		Date biztime = dy.getDate("biztime");
		// Business time defaults to the server's current time only when empty.
		if (biztime == null) {
			dy.set("biztime", TimeServiceHelper.now());
		}
	}

	/**
	 * 合同双方默认赋值
	 *
	 * @param dy 合同单据
	 */
	private void setSalConparties(DynamicObject dy) {
		// 组织信息为空，不赋值
		DynamicObject org = dy.getDynamicObject("org");
		// Without an organisation there is no default contract party to find, so the second-party
		// fields stay as they are.
		if (org == null) {
			return;
		}

		// 当前签约方信息为空，赋值
		DynamicObject contParties = dy.getDynamicObject("contparties");
		// A party already on the bill is used as is; otherwise the organisation's enabled default
		// party is loaded, and if none exists nothing below is set.
		if (contParties == null) {
			contParties = this.loadContParties(org);
			if (contParties == null) {
				return;
			}
			dy.set("contparties", contParties);
		}
		// 合同乙方
		if (StringUtils.isEmpty(dy.getString("party2nd")) || dy.getString("party2nd") == null) {
			String party1st = contParties.getLocaleString("name").getLocaleValue();
			dy.set("party2nd", party1st);
		}
		// 合同乙方-联系人
		if (StringUtils.isEmpty(dy.getString("contactperson2nd")) || dy.getString("contactperson2nd") == null) {
			String contacts = contParties.getString("contacts");
			dy.set("contactperson2nd", contacts);
		}
		// 合同乙方-电话
		if (StringUtils.isEmpty(dy.getString("phone2nd")) || dy.getString("phone2nd") == null) {
			String phone = contParties.getString("phone");
			dy.set("phone2nd", phone);
		}
	}

	/**
	 * 客户信息默认赋值
	 *
	 * @param dy 合同单据
	 */
	private void setCustomerInfo(DynamicObject dy) {
		// 客户信息
		DynamicObject customer = dy.getDynamicObject("customer");
		// Every field below derives from the customer, so without one nothing is filled.
		if (customer == null) {
			return;
		}

		// 收货客户、收货联系人、收货地址
		DynamicObject reccustomer = dy.getDynamicObject("reccustomer");
		if (reccustomer == null) {
			// Receiving, paying and settlement customers come from the matching fields on the
			// customer record and stay null if those are empty.
			dy.set("reccustomer", getCustomerOriginal(customer, "delivercustomerid"));
		}
		// Re-read so the linkman and address steps also run for a receiving customer that was just
		// filled from the customer.
		reccustomer = dy.getDynamicObject("reccustomer");
		if (reccustomer != null) {
			if (StringUtils.isEmpty(dy.getString("reclinkman"))) {
				// getLinkmanObject picks a valid default linkman of the receiving customer, else
				// its first valid linkman.
				dy.set("reclinkman", getLinkmanObject(reccustomer));
			}

			if (StringUtils.isEmpty(dy.getString("receiveaddress"))) {
				dy.set("receiveaddress", this.getAddress(reccustomer));
			}
		}
		// 付款客户
		if (dy.getDynamicObject("payingcustomer") == null) {
			dy.set("payingcustomer", getCustomerOriginal(customer, "paymentcustomerid"));
		}
		// 结算客户
		if (dy.getDynamicObject("settlecustomer") == null) {
			dy.set("settlecustomer", getCustomerOriginal(customer, "invoicecustomerid"));
		}

		// 合同甲方-客户名称
		if (dy.getString("party1st") == null || StringUtils.isEmpty(dy.getString("party1st"))) {
			// First-party fields are filled from the customer only when empty; the name is set as
			// the customer's locale string rather than a plain value.
			dy.set("party1st", customer.getLocaleString("name"));
		}
		//合同甲方-联系人
		if (dy.getString("contactperson1st") == null || StringUtils.isEmpty(dy.getString("contactperson1st"))) {
			dy.set("contactperson1st", customer.getString("linkman"));
		}
		//合同甲方-联系电话
		if (dy.getString("phone1st") == null || StringUtils.isEmpty(dy.getString("phone1st"))) {
			dy.set("phone1st", customer.get("bizpartner_phone"));
		}
	}

	/**
	 * 结算方式默认赋值
	 *
	 * @param dy 合同单据
	 * @param clientType 客户字段标识
	 */
	private void setSettletype(DynamicObject dy, String clientType) {
		// An existing settlement type is kept; otherwise it comes from the customer field named by
		// clientType, or from the enabled default settlement type.
		if (dy.getDynamicObject("settletype") == null) {
			dy.set("settletype", getSettletype(dy.getDynamicObject(clientType)));
		}
	}

	/**
	 * 业务员、业务组默认赋值
	 *
	 * @param dataEntity 合同单据
	 * @param operatorgrouptype 业务组类型
	 */
	private void setOperatorGrp(DynamicObject dataEntity, String operatorgrouptype) {
		// 业务员
	    DynamicObject operator = dataEntity.getDynamicObject("operator");
		DynamicObject operatorGroup = dataEntity.getDynamicObject("operatorgroup");
		DynamicObject org = dataEntity.getDynamicObject("org");

		// Stops when there is no organisation or both fields are already set; if only one is set,
		// both are overwritten when a match is found below.
		if (org == null || (operator != null && operatorGroup != null)) {
			return;
		}

		// Operator groups of the given type that the organisation may use under base data control
		// and that are enabled.
		QFilter qFilter1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup"
		                                                           , (Long) org.getPkValue());
		QFilter qFilter2 = new QFilter("operatorgrouptype", "=", operatorgrouptype);
		QFilter qFilter3 = new QFilter("enable", "=", "1");
		Map<Object, DynamicObject> operatorGroupDynamicObjectMap = BusinessDataServiceHelper
				.loadFromCache("bd_operatorgroup", new QFilter[]{qFilter1, qFilter2, qFilter3});

		if (operatorGroupDynamicObjectMap == null || operatorGroupDynamicObjectMap.size() <= 0) {
			return;
		}

		// Among those groups, operator entries for the current user that are not invalid; the
		// first one becomes the operator, and its group is looked up in the group map by the
		// entry's operatorgrpid value.
		QFilter qFilter01 = new QFilter("operatorgrpid", "in"
		                                , operatorGroupDynamicObjectMap.keySet());
		QFilter qFilter02 = new QFilter("opergrptype", "=", operatorgrouptype);
		QFilter qFilter03 = new QFilter("operatorid", "=", UserServiceHelper.getCurrentUserId());
		QFilter qFilter04 = new QFilter("invalid", "=", false);
		DynamicObject[] operators = BusinessDataServiceHelper.load("bd_operator"
				, "operatorid,operatornumber,operatorname,"
				  +
				  "operatorgrpid,opergrpnumber,opergrpname,opergrptype,invalid"
				, new QFilter[]{qFilter01, qFilter02, qFilter03, qFilter04});

		if (operators != null && operators.length > 0 && operators[0] != null) {
			dataEntity.set("operator", operators[0]);
			dataEntity.set("operatorgroup", operatorGroupDynamicObjectMap.get(operators[0]
					.get("operatorgrpid")));
		}
	}

	/**
	 * 销售部门信息默认赋值
	 *
	 * @param billObj 合同单据
	 */
	private void setDept(DynamicObject billObj) {
		// 部门信息
	    DynamicObject dept = billObj.getDynamicObject("dept");
		DynamicObject operator = billObj.getDynamicObject("operator");
		// An existing department is kept.
		if (dept != null) {
			return;
		}
		// Needs the operator from setOperatorGrp, which runs just before this step in the batch.
		if (operator == null) {
			return;
		}
		DynamicObject user = (DynamicObject) operator.get("operatorid");
		if (user == null) {
			return;
		}
		// The department is the main organisation of the operator's user, loaded through the
		// per-batch cache; it may end up null.
		Long deptId = (UserServiceHelper.getUserMainOrgId((Long) user.getPkValue()));
		dept = loadSingleFromCache(deptId, "bos_org");
		billObj.set("dept", dept);
	}

	/**
	 * 分录赋值
	 *
	 * @param dy 合同单据
	 */
	private void setEntry(DynamicObject dy) {
		// Running totals of the recomputed row amounts, used only when the contract sums its
		// totals from the entries.
		BigDecimal allAmount = BigDecimal.ZERO;
		BigDecimal allAmountAndTax = BigDecimal.ZERO;
		BigDecimal allTaxAmount = BigDecimal.ZERO;
		DynamicObjectCollection entry = dy.getDynamicObjectCollection("billentry");
		for (DynamicObject row : entry) {
			// 物料主数据
			DynamicObject material = row.getDynamicObject("material");
			DynamicObject masterMaterial = row.getDynamicObject("materialmasterid");
			// The master material is filled from the row's material: the material itself if it is
			// a bd_material record, else its masterid.
			if (masterMaterial == null) {
				DynamicObject masterid = (DynamicObject) getMatPropValue(material, "masterid");
				row.set("materialmasterid", masterid);
			}
			// 计算金额
			Map<String, BigDecimal> amountMap = getAmount(dy, row);
			// getAmount returns a non-null map here because both arguments are non-null, and each
			// amount in it starts at zero.
			BigDecimal amount = amountMap.get("amount");
			BigDecimal taxAmount = amountMap.get("taxamount");
			BigDecimal amountAndTax = amountMap.get("amountandtax");
			allAmount = allAmount.add(amount);
			allAmountAndTax = allAmountAndTax.add(amountAndTax);
			allTaxAmount = allTaxAmount.add(taxAmount);
			// 赋值
			setEntryRow(dy, row, amountMap);
		}

		// 处理合同总额总税额
		Boolean isEntrySumAmt = dy.getBoolean("isentrysumamt");
		// With isentrysumamt set, the head totals are replaced by the entry sums; otherwise the
		// head keeps its own totals and only the rows change.
		if (isEntrySumAmt) {
			dy.set("totalallamount", allAmountAndTax);
			dy.set("totalamount", allAmount);
			dy.set("totaltaxamount", allTaxAmount);
		}
	}

	/**
	 * 合同内产品线赋值
	 *
	 * @param dy 合同单据
	 */
	private void setSalEntry(DynamicObject dy) {
		// The product line is copied from the material's master record only for rows that have
		// none; rows without a material or master are skipped.
		DynamicObjectCollection entry = dy.getDynamicObjectCollection("billentry");
		for (DynamicObject row : entry) {
			// 物料主数据
			if (row.getDynamicObject("productline") == null) {
				DynamicObject material = row.getDynamicObject("material");
				if (material == null) {
					continue;
				}
				DynamicObject proMaster = material.getDynamicObject("masterid");
				if (proMaster == null) {
					continue;
				}
				DynamicObject productLine = proMaster.getDynamicObject("productline");
				row.set("productline", productLine);
			}
		}
	}

	/**
	 * 合同状态赋值
	 *
	 * @param bill 合同单据
	 */
	private void setConmType(DynamicObject bill) {
		// Each flag on the contract type gives A when set; otherwise sign and filing status become
		// C and review status becomes E. Without a type no status changes.
		DynamicObject type = bill.getDynamicObject("type");
		if (type != null) {
			bill.set("signstatus", type.getBoolean("activesign") ? "A" : "C");
			bill.set("reviewstatus", type.getBoolean("activereview") ? "A" : "E");
			bill.set("filingstatus", type.getBoolean("activearchive") ? "A" : "C");
		}
	}

	/**
	 * Returns the enabled default contract party of the organisation, cached per organisation key;
	 * a null result is stored as null and so is queried again on the next call for that
	 * organisation.
	 */
	private DynamicObject loadContParties(DynamicObject org) {
		if (org == null) {
			return null;
		}
		DynamicObject contparties = contpartiesMap.get(org.getPkValue());
		if (contparties == null) {
			QFilter[] filters = new QFilter[]{new QFilter("org.id", "=", org.getPkValue())
					, new QFilter("enable", "=", "1")
					, new QFilter("isdefault", "=", true)};
			contparties = BusinessDataServiceHelper.loadSingleFromCache("conm_contparties", filters);
			contpartiesMap.put(org.getPkValue(), contparties);
		}
		return contparties;
	}

	/**
	 * 分录赋值
	 */
	private void setEntryRow(DynamicObject dy, DynamicObject row, Map<String, BigDecimal> amountMap) {
		// 重新赋值金额等值
		BigDecimal amount = amountMap.get("amount");
		BigDecimal taxAmount = amountMap.get("taxamount");
		BigDecimal amountAndTax = amountMap.get("amountandtax");
		// Amounts and prices from getAmount overwrite whatever the row held, including values
		// entered by hand.
		row.set("amount", amount);
		row.set("taxamount", taxAmount);
		row.set("amountandtax", amountAndTax);
		row.set("price", amountMap.get("price"));
		row.set("priceandtax", amountMap.get("priceandtax"));
		row.set("discountamount", amountMap.get("discountamount"));
		row.set("curamount", amountMap.get("curamount"));
		row.set("curtaxamount", amountMap.get("curtaxamount"));
		row.set("curamountandtax", amountMap.get("curamountandtax"));

		// 基本单位
		DynamicObject baseUnit = (DynamicObject) row.getDynamicObject("baseunit");
		// The base unit falls back to the material master's base unit.
		if (baseUnit == null) {
			baseUnit = (DynamicObject) row.getDynamicObject("material.masterid.baseunit");
			row.set("baseunit", baseUnit);
		}
		// 基本数量
		BigDecimal baseQty = row.getBigDecimal("baseqty");
		// Base quantity is computed only when empty or zero, by converting qty from the row unit
		// to the base unit; qty 3 with a conversion of 12 over 1 gives 36.
		if (baseQty == null || baseQty.compareTo(BigDecimal.ZERO) == 0) {
			BigDecimal qty = row.getBigDecimal("qty");
			DynamicObject unit = (DynamicObject) row.getDynamicObject("unit");
			DynamicObject masterid = (DynamicObject) row.getDynamicObject("material.masterid");
			baseQty = getDesQtyConv(masterid, unit, qty, baseUnit);
			row.set("baseqty", baseQty);
		}

		// 辅助单位
		DynamicObject materialInfo = row.getDynamicObject("material");
		// Auxiliary unit and quantity are defaulted only when the row has a material.
		if (materialInfo != null) {
			// 辅助单位
			if (row.get("auxunit") == null) {
				DynamicObject auxUnit = (DynamicObject) materialInfo
						.getDynamicObject("masterid.auxptyunit");
				row.set("auxunit", auxUnit);
			}
			// 辅助数量
			if (row.getBigDecimal("auxqty").compareTo(BigDecimal.ZERO) == 0) {
				DynamicObject auxUnit = row.getDynamicObject("auxunit");
				row.set("auxqty", getAuxQty(materialInfo, auxUnit, baseUnit, baseQty));
			}
		}

		// 结算组织
		DynamicObject settleOrg = (DynamicObject) row.getDynamicObject("entrysettleorg");
		// The settlement organisation defaults to the organisation related to the head
		// organisation through the org relation service with view types 03 to 10 and direction
		// toorg; no result leaves the field empty.
		if (settleOrg == null) {
			DynamicObject org = (DynamicObject) dy.getDynamicObject("org");
			Long defaultOrgId = this.getOrgRelationParam((Long) org.getPkValue(), "03", "10", "toorg");
			if (defaultOrgId != null) {
				row.set("entrysettleorg", loadSingleFromCache(defaultOrgId, "bos_org"));
			}
		}

		// 发货组织
		DynamicObject entryinvorg = (DynamicObject) row.getDynamicObject("entryinvorg");
		// The same lookup with target view type 05 gives the delivery organisation.
		if (entryinvorg == null) {
			DynamicObject org = (DynamicObject) dy.getDynamicObject("org");
			Long entryinvorgId = this.getOrgRelationParam((Long) org.getPkValue(), "03", "05", "toorg");
			if (entryinvorgId != null) {
				row.set("entryinvorg", loadSingleFromCache(entryinvorgId, "bos_org"));
			}
		}

		// 需求组织
		DynamicProperty entryReqOrgProp = row
				.getDynamicObjectType().getProperty("entryreqorg");
		// The demand organisation is filled only if the row type has this property at all, so
		// bills whose rows lack the field are left alone.
		if (entryReqOrgProp != null) {
			DynamicObject entryreqorg = (DynamicObject) row
					.getDynamicObject("entryreqorg");
			if (entryreqorg == null) {
				DynamicObject org = (DynamicObject) dy.getDynamicObject("org");
				// Unlike the two lookups above, no source view type is passed and the direction is
				// fromorg.
				Long entryreqorgId = this.getOrgRelationParam((Long) org.getPkValue(), null, "03", "fromorg");
				if (entryreqorgId != null) {
					row.set("entryreqorg", loadSingleFromCache(entryreqorgId, "bos_org"));
				}
			}
		}
	}

	/**
	 * 获取组织关联默认值
	 *
	 * @param org          组织
	 * @param fromViewType 来源组织职能类型
	 * @param orgViewType  目标组织职能类型
	 * @param directViewType 关联方向（fromorg/toorg）
	 * @return 默认组织ID
	 */
	private Long getOrgRelationParam(Long org, String fromViewType, String orgViewType, String directViewType) {
		// Builds the relation query for getOrgForFormDefValue; a direction other than fromorg or
		// toorg leaves the direction unset.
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
	 * 获取物料主数据属性
	 *
	 * @param material 物料
	 * @param key 属性标识
	 * @return 属性值
	 */
	private Object getMatPropValue(DynamicObject material, String key) {
		// A null material yields null for any key.
		if (material == null) {
			return null;
		}
		String tyepName = material.getDataEntityType().getName();
		if ("masterid".equals(key)) {
			// A bd_material record is its own master; other material types reach the master
			// through their masterid field, and any other key is read on that master.
			return "bd_material".equals(tyepName) ? material
					: material.get("masterid");
		}

		return "bd_material".equals(tyepName) ? material.get(key)
				: material.get("masterid" + "." + key);
	}

	/**
	 * 非空判断
	 *
	 * @param o 待判断对象
	 * @return 为空返回true
	 */
	private boolean isNull(Object o) {
		// Treats null and empty strings, string buffers, collections, arrays and maps as empty;
		// any other object counts as present.
		if (o == null) {
			return true;
		}
		return ((o instanceof String) && (((String) o).length() == 0)) || ((o instanceof StringBuffer)
		                                                                    && (((StringBuffer) o)
				.length() == 0)) || ((o instanceof List<?>) && (((List<?>) o).isEmpty())) || ((o instanceof Collection<?>)
		                                                                                       && (((Collection<?>) o).isEmpty())) || ((o instanceof Object[])
		                                                                                                                                && (((Object[]) o).length == 0)) || ((o instanceof Map<?, ?>)
		                                                                                                                                                                      && (((Map<?, ?>) o)
				.size() == 0));
	}

	private DynamicObject loadSingleFromCache(Object pkId, String entityNo) {
		// Null or empty ids return null without a query, before the cache key is built.
		if (isNull(entityNo) || isNull(pkId)) {
			return null;
		}
		if (cacheDymMap == null) {
			cacheDymMap = new HashMap<>(8);
		}
		// The key combines entity and id so the same id in different entities does not collide.
		String key = entityNo.concat("_").concat(pkId.toString());
		DynamicObject dymObj = cacheDymMap.get(key);
		// A null load result is stored too, but a null hit reads as a miss, so missing records are
		// loaded again on each call.
		if (dymObj == null) {
			DynamicObject dym = BusinessDataServiceHelper.loadSingleFromCache(pkId, entityNo);
			cacheDymMap.put(key, dym);
			return dym;
		}
		return dymObj;
	}

	/**
	 * 获取属性的映射
	 *
	 * @return key为逻辑属性名，value是当前单据的属性名称
	 */
	private Map<String, String> getProFiles() {
		// Maps the logical keys read by calAmountPlanForDynamicObject to this contract's field
		// names; a new map is built for each bill.
		HashMap<String, String> proFilesMap = new HashMap<>();
		proFilesMap.put("entrynum", "payentry");
		proFilesMap.put("totalallamount", "totalallamount");
		proFilesMap.put("amount", "payamount");
		proFilesMap.put("rate", "payrate");
		proFilesMap.put("settlecurrency", "settlecurrency");
		proFilesMap.put("ispayrate", "ispayrate");
		proFilesMap.put("changetype", "payentrychangetype");
		return proFilesMap;
	}

	/**
	 * 计算分录金额、税额、价税合计、折扣额及本位币金额
	 *
	 * @param dy 合同单据
	 * @param entryRow 分录行
	 * @return 金额结果，单据或分录为空时返回null
	 */
	private Map<String, BigDecimal> getAmount(DynamicObject dy, DynamicObject entryRow) {
		// Null input returns null; the batch passes only non-null bills and rows.
		if (entryRow == null || dy == null) {
			return null;
		}
		BigDecimal qty = entryRow.getBigDecimal("qty");
		BigDecimal price = entryRow.getBigDecimal("price");
		BigDecimal priceAndTax = entryRow.getBigDecimal("priceandtax");
		BigDecimal taxRate = entryRow.getBigDecimal("taxrate");
		String discountType = entryRow.getString("discounttype");
		BigDecimal discountRate = entryRow.getBigDecimal("discountrate");
		boolean isTax = dy.getBoolean("istax");
		// The settlement currency comes from get4P, which by now returns the values
		// contractHeadDefValue wrote to the head.
		Map<String, Object> res4P = this.get4P(dy);
		DynamicObject settleCurrency = (DynamicObject) res4P.get("settlecurrency");
		// Amount scale is the settlement currency's amtprecision, or 10 without a currency; unit
		// prices always use scale 10.
		int settlePrecision = settleCurrency == null ? 10 : settleCurrency.getInt("amtprecision");
		int settlePricePrecision = 10;
		Map<String, BigDecimal> map = new HashMap<>();
		BigDecimal amount = BigDecimal.ZERO;
		BigDecimal taxAmount = BigDecimal.ZERO;
		BigDecimal discountAmount = BigDecimal.ZERO;
		BigDecimal amountAndTax = BigDecimal.ZERO;
		// The tax rate is held as a percent and turned into a fraction, so 13 becomes 0.13; null
		// means no tax.
		taxRate = taxRate == null ? BigDecimal.ZERO : taxRate.divide(HUNDRED).setScale(10, RoundingMode.HALF_UP);
		// A zero or null quantity leaves every amount at zero and keeps the row's prices
		// unchanged.
		if (qty != null && qty.compareTo(BigDecimal.ZERO) != 0) {
			// A discount applies only with a nonzero rate and a type that is neither empty nor the
			// text NULL; types other than A, B and C then yield zero amounts in the branches
			// below.
			if (discountRate != null && !StringUtils.isEmpty(discountType) && !"NULL".equals(discountType)
					&& discountRate.compareTo(BigDecimal.ZERO) != 0) {
				// 有折扣
				if (isTax && priceAndTax != null && priceAndTax.compareTo(BigDecimal.ZERO) != 0) {
					// 含税：按含税单价计算
					price = priceAndTax.divide(BigDecimal.ONE.add(taxRate), settlePricePrecision, RoundingMode.HALF_UP);
					// Type A is a percentage of the tax-inclusive gross: qty 2, price with tax
					// 113, tax 13 and rate 10 give a discount of 22.60, a total of 203.40, tax
					// 23.40 and net 180.00.
					if ("A".equals(discountType)) {
						// 折扣率
						discountRate = discountRate.divide(HUNDRED).setScale(10, RoundingMode.HALF_UP);
						discountAmount = qty.multiply(priceAndTax).multiply(discountRate)
								.setScale(settlePrecision, RoundingMode.HALF_UP);
						if (BigDecimal.ONE.compareTo(discountRate) == 0) {
							amountAndTax = qty.multiply(priceAndTax).setScale(settlePrecision, RoundingMode.HALF_UP)
									.subtract(discountAmount);
						} else {
							amountAndTax = qty.multiply(priceAndTax).subtract(discountAmount)
									.setScale(settlePrecision, RoundingMode.HALF_UP);
						}
					} else if ("B".equals(discountType) || "C".equals(discountType)) {
						// 单位折扣额
						discountAmount = qty.multiply(discountRate).setScale(settlePrecision, RoundingMode.HALF_UP);
						if (priceAndTax.compareTo(discountRate) == 0) {
							amountAndTax = qty.multiply(priceAndTax).setScale(settlePrecision, RoundingMode.HALF_UP)
									.subtract(discountAmount);
						} else {
							amountAndTax = qty.multiply(priceAndTax).subtract(discountAmount)
									.setScale(settlePrecision, RoundingMode.HALF_UP);
						}
					}
					// Tax is backed out of the tax-inclusive total at scale 10 before rounding,
					// and net is what remains, so net plus tax equals the total.
					taxAmount = amountAndTax.divide(BigDecimal.ONE.add(taxRate), 10, RoundingMode.HALF_UP).multiply(taxRate)
							.setScale(settlePrecision, RoundingMode.HALF_UP);
					amount = amountAndTax.subtract(taxAmount).setScale(settlePrecision, RoundingMode.HALF_UP);
				} else if (price != null && price.compareTo(BigDecimal.ZERO) != 0) {
					// 不含税：按单价计算
					priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate))
							.setScale(settlePricePrecision, RoundingMode.HALF_UP);
					// On net prices, type A applies the percentage to the net amount: price 100,
					// qty 2, tax 13 and discount 10 give 180.00 net, 23.40 tax and 203.40 total,
					// with a discount of 22.60 measured on the gross price.
					if ("A".equals(discountType)) {
						discountRate = discountRate.divide(HUNDRED, 10, RoundingMode.HALF_UP);
						discountAmount = qty.multiply(priceAndTax).multiply(discountRate)
								.setScale(settlePrecision, RoundingMode.HALF_UP);
						amount = qty.multiply(price).setScale(settlePrecision, RoundingMode.HALF_UP)
								.multiply(BigDecimal.ONE.subtract(discountRate))
								.setScale(settlePrecision, RoundingMode.HALF_UP);
					} else if ("B".equals(discountType) || "C".equals(discountType)) {
						// Types B and C subtract the per-unit discount from the net price, while
						// the reported discount is grossed up by the tax rate.
						discountAmount = qty.multiply(discountRate).multiply(BigDecimal.ONE.add(taxRate))
								.setScale(settlePrecision, RoundingMode.HALF_UP);
						amount = qty.multiply(price.subtract(discountRate))
								.setScale(settlePrecision, RoundingMode.HALF_UP);
					}
					// On net prices, tax is computed forward from the net amount and the total is
					// net plus tax.
					taxAmount = amount.multiply(taxRate).setScale(settlePrecision, RoundingMode.HALF_UP);
					amountAndTax = amount.add(taxAmount).setScale(settlePrecision, RoundingMode.HALF_UP);
				}
			} else if (isTax && priceAndTax != null && priceAndTax.compareTo(BigDecimal.ZERO) != 0) {
				// 无折扣，含税
				price = priceAndTax.divide(BigDecimal.ONE.add(taxRate), settlePricePrecision, RoundingMode.HALF_UP);
				// No discount, gross prices: qty 2 at 113 with 13 percent tax gives 226.00 total,
				// 26.00 tax, 200.00 net and a net unit price of 100.
				amountAndTax = qty.multiply(priceAndTax).setScale(settlePrecision, RoundingMode.HALF_UP);
				taxAmount = amountAndTax.divide(BigDecimal.ONE.add(taxRate), 10, RoundingMode.HALF_UP).multiply(taxRate)
						.setScale(settlePrecision, RoundingMode.HALF_UP);
				amount = amountAndTax.subtract(taxAmount).setScale(settlePrecision, RoundingMode.HALF_UP);
			} else if (price != null && price.compareTo(BigDecimal.ZERO) != 0) {
				// 无折扣，不含税
				priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate)).setScale(settlePricePrecision, RoundingMode.HALF_UP);
				// No discount, net prices: qty 2 at 100 with 13 percent tax gives 200.00 net,
				// 26.00 tax and 226.00 total.
				amount = qty.multiply(price).setScale(settlePrecision, RoundingMode.HALF_UP);
				taxAmount = amount.multiply(taxRate).setScale(settlePrecision, RoundingMode.HALF_UP);
				amountAndTax = amount.add(taxAmount).setScale(settlePrecision, RoundingMode.HALF_UP);
			}
		}

		// 本位币金额
		BigDecimal exChangeRate = (BigDecimal) res4P.get("exchangerate");
		DynamicObject currency = (DynamicObject) res4P.get("currency");
		String exchangeType = (String) res4P.get("exchangetype");
		BigDecimal curAmount = BigDecimal.ZERO;
		BigDecimal curTaxAmount = BigDecimal.ZERO;
		BigDecimal curAmountAndTax = BigDecimal.ZERO;
		// Local amounts use the main currency's amtprecision, or scale 10 without a currency; with
		// a null or zero rate they all stay zero.
		int currencyPrecision = 10;
		if (currency != null) {
			currencyPrecision = currency.getInt("amtprecision");
		}
		if (exChangeRate != null && exChangeRate.compareTo(BigDecimal.ZERO) != 0) {
			// The figure converted first follows the price basis: gross bills convert the total
			// and derive net by subtracting converted tax, net bills convert net and add tax, so
			// each converted triple adds up.
			curTaxAmount = getCurAmountByRate(taxAmount, exChangeRate, currencyPrecision, exchangeType);
			if (isTax) {
				curAmountAndTax = getCurAmountByRate(amountAndTax, exChangeRate, currencyPrecision, exchangeType);
				curAmount = curAmountAndTax.subtract(curTaxAmount);
			} else {
				curAmount = getCurAmountByRate(amount, exChangeRate, currencyPrecision, exchangeType);
				curAmountAndTax = curAmount.add(curTaxAmount);
			}
		}
		map.put("curamount", curAmount);
		map.put("curtaxamount", curTaxAmount);
		map.put("curamountandtax", curAmountAndTax);
		map.put("price", price);
		map.put("priceandtax", priceAndTax);
		map.put("discountamount", discountAmount);
		map.put("amount", amount);
		map.put("taxamount", taxAmount);
		map.put("amountandtax", amountAndTax);
		return map;
	}

	/**
	 * 按汇率折算本位币金额
	 *
	 * @param amount 原币金额
	 * @param exChangeRate 汇率
	 * @param currencyPrecision 本位币精度
	 * @param exChangeType 汇率类型，"1"为间接汇率
	 * @return 本位币金额
	 */
	private BigDecimal getCurAmountByRate(BigDecimal amount, BigDecimal exChangeRate, int currencyPrecision,
			String exChangeType) {
		// A null amount or a null or zero rate gives zero.
		BigDecimal curAmount = BigDecimal.ZERO;
		if (amount == null) {
			return curAmount;
		}
		if (exChangeRate == null || exChangeRate.compareTo(BigDecimal.ZERO) == 0) {
			return curAmount;
		}
		// Exchange type 1 divides by the rate and any other value multiplies: 100 at rate 7 with
		// precision 2 gives 14.29 for type 1 and 700.00 otherwise.
		if (exChangeType != null && "1".equals(exChangeType)) {
			curAmount = amount.divide(exChangeRate, currencyPrecision, RoundingMode.HALF_UP);
		} else {
			curAmount = amount.multiply(exChangeRate).setScale(currencyPrecision, RoundingMode.HALF_UP);
		}
		return curAmount;
	}

	/**
	 * 动态对象更新款项计划分录行计划金额
	 *
	 * @param properytMapping
	 * 属性映射
	 * @param dynamicObject
	 * 更新对象
	 */
	private void calAmountPlanForDynamicObject(Map<String, String> properytMapping,
			DynamicObject dynamicObject) {
		// 入参校验
		if (dynamicObject == null || properytMapping == null || properytMapping.isEmpty()) {
			// Returns without changes when the bill or the mapping is missing, and below when
			// there are no plan rows.
			return;
		}

		// 属性映射
		String amountPlanEntryKey = properytMapping.get("entrynum");
		String amountKey = properytMapping.get("amount");
		String rateKey = properytMapping.get("rate");
		String settleCurrencyKey = properytMapping.get("settlecurrency");
		String isPayRateKey = properytMapping.get("ispayrate");
		String changeTypeKey = properytMapping.get("changetype");
		String totalAmountAndTaxKey = properytMapping.get("totalallamount");

		// 更新属性值
		DynamicObjectCollection amountPlanEntry = dynamicObject
				.getDynamicObjectCollection(amountPlanEntryKey);
		if (amountPlanEntry == null || amountPlanEntry.isEmpty()) {
			return;
		}

        // 按比例付款
        boolean isPayRate = dynamicObject.getBoolean(isPayRateKey);

        // 合同总额
		BigDecimal totalAllAmount = dynamicObject.getBigDecimal(totalAmountAndTaxKey);
		// A missing contract total counts as zero, which makes every rate-based amount zero and
		// every amount-based rate zero.
		if (totalAllAmount == null) {
			totalAllAmount = BigDecimal.ZERO;
		}

		DynamicObject currency = dynamicObject.getDynamicObject(settleCurrencyKey);
		// Plan amounts are rounded to the settlement currency's amtprecision, or to scale 10
		// without a currency.
		int precision = currency == null ? 10 : currency.getInt("amtprecision");
        // With ispayrate set, rates drive amounts; otherwise amounts drive rates. Rows whose
        // change type is C are skipped in both modes and keep their values.
        if (isPayRate) {
            // 计算总比例
            BigDecimal rateTotal = BigDecimal.ZERO;
            // The first pass sums the rates of rows not marked C, to know whether they reach
            // exactly 100.
            for (DynamicObject entry : amountPlanEntry) {
                // 付款比例
                BigDecimal rate = entry.getBigDecimal(rateKey);
                // 变更类型，C表示为删除行
                String changeType = entry.getString(changeTypeKey);
                if ("C".equals(changeType)) {
                    continue;
                }

                if (rate != null) {
                    rateTotal = rateTotal.add(rate);
                }
            }

            // 计算总金额
            BigDecimal amountTotal = BigDecimal.ZERO;
            for (int i = 0; i < amountPlanEntry.size(); i++) {
                DynamicObject entry = amountPlanEntry.get(i);
                // 付款比例
                BigDecimal rate = entry.getBigDecimal(rateKey);
                // 变更类型
                String changeType = entry.getString(changeTypeKey);
                if ("C".equals(changeType)) {
                    continue;
                }

                BigDecimal amount;
                if (rate == null || BigDecimal.ZERO.compareTo(rate) == 0) {
                    amount = BigDecimal.ZERO;
                } else {
                    // The last row takes the remainder only when the rates total 100: a total of
                    // 1000 with 33.33, 33.33 and 33.34 gives 333.30, 333.30 and 333.40. The check
                    // uses the physical last index, so a trailing C row turns it off.
                    if (i == amountPlanEntry.size() - 1 && rateTotal.compareTo(HUNDRED) == 0) {
                        // 最后一条并且比例合为100，使用剩余金额赋值
                        amount = totalAllAmount.subtract(amountTotal);
                    } else {
                        // Other rows take the total times the rate over 100, so 1000 at 30 gives
                        // 300.00.
                        amount = totalAllAmount.multiply(rate).divide(HUNDRED, precision, RoundingMode.HALF_UP);
                    }
                }

                // Zero-rate rows add zero but still count toward the running sum used for the
                // remainder.
                amountTotal = amountTotal.add(amount);
                entry.set(amountKey, amount);
            }

            return;
        }

        // 计算总额
		BigDecimal amountTotal = BigDecimal.ZERO;
		// In amount mode the first pass sums the rounded amounts of rows not marked C, to see
		// whether they match the contract total.
		for (DynamicObject entry : amountPlanEntry) {
			// 付款金额
			BigDecimal amount = entry.getBigDecimal(amountKey);
			// 变更类型，C表示为删除行
			String changeType = entry.getString(changeTypeKey);
			if ("C".equals(changeType)) {
				continue;
			}

            if (amount != null) {
                amount = amount.setScale(precision, RoundingMode.HALF_UP);
                amountTotal = amountTotal.add(amount);
            }
		}

		// 计算比例
		BigDecimal rateTotal = BigDecimal.ZERO;
		for (int i = 0; i < amountPlanEntry.size(); i++) {
			DynamicObject entry = amountPlanEntry.get(i);
			// 付款金额
			BigDecimal amount = entry.getBigDecimal(amountKey);
			// 变更类型
			String changeType = entry.getString(changeTypeKey);
			if ("C".equals(changeType)) {
				continue;
			}

			BigDecimal rate;
			if (amount == null || totalAllAmount.compareTo(BigDecimal.ZERO) == 0
					|| BigDecimal.ZERO.compareTo(amount) == 0) {
				rate = BigDecimal.ZERO;
			} else {
				// The last row takes 100 minus the rates so far when the amounts add up to the
				// total: 333.33, 333.33 and 333.34 of 1000 give 33.33, 33.33 and 33.34. Other rows
				// get amount times 100 over total at two decimals, and the rounded amount is
				// written back.
				if (i == amountPlanEntry.size() - 1 && amountTotal.compareTo(totalAllAmount) == 0) {
					// 最后一条并且金额和总额相等，使用剩余比例赋值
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

	/**
	 * Reads the bill type parameter record for the given form, parameter form and bill type.
	 */
	private DynamicObject getBillTypeParameter(String formId, String paramFormId, long billTypeId) {
		DynamicObject billTypeParam = (DynamicObject) SystemParamServiceHelper
				.getBillTypeParameter(formId, paramFormId, billTypeId);
		return billTypeParam;
	}

	/**
	 * Only bill entity types carry a bill type parameter form; any other entity, a missing
	 * parameter record or an empty property value yields null.
	 */
	private Object getBillTypeParameterValue(MainEntityType entity, long billTypeId,
			String propertyName) {
		if (entity instanceof BillEntityType) {
			String paramFormId = ((BillEntityType) entity).getBillTypePara();
			DynamicObject billTypeParam = getBillTypeParameter(entity.getName(), paramFormId, billTypeId);
			if (!isNull(billTypeParam) && !isNull(billTypeParam.get(propertyName))) {
				return billTypeParam.get(propertyName);
			}
		}
		return null;
	}

	/**
	 * Collects currency, settlement currency, rate table, rate date, rate and exchange type from
	 * the bill and fills the gaps: currency and table from the organisation's accounting info,
	 * settlement currency from currency, date from now, and a null or zero rate is fetched once
	 * all inputs are known. Nothing is written to the bill here.
	 */
	private Map<String, Object> get4P(DynamicObject bill) {
		// 汇率、币别、汇率日期、汇率表
		Long orgID = (Long) bill.get("org.id");
		BigDecimal exrateRate = (BigDecimal) bill.getBigDecimal("exchangerate");

		Date exrateDate = (Date) bill.getDate("exratedate");
		DynamicObject currency = (DynamicObject) bill.getDynamicObject("currency");
		DynamicObject settleCurrency = (DynamicObject) bill.getDynamicObject("settlecurrency");
		DynamicObject exratetable = (DynamicObject) bill.getDynamicObject("exratetable");
		String exchangeType = bill.getString("exchangetype");
		if (currency == null) {
			// When both currency and table are empty, the accounting lookup runs twice, once for
			// each.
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
		if (settleCurrency == null) {
			settleCurrency = currency;
		}
		if (exrateDate == null) {
			exrateDate = TimeServiceHelper.now();
		}
		//如果汇率为0 重新计算汇率
		if ((exrateRate == null || exrateRate
				.compareTo(BigDecimal.ZERO) == 0) && settleCurrency != null && currency != null && exratetable != null
		    && exrateDate != null) {
			// With a known exchange type the rate is read by quote type; otherwise rate and quote
			// type come from one lookup, where a quote type of false means 0 and anything else,
			// including null, means 1.
			if (exchangeType != null && !"".equals(exchangeType)) {
				exrateRate = this.getExRate((Long) settleCurrency.getPkValue(), (Long) currency.getPkValue(), (Long) exratetable.getPkValue(), exrateDate, exchangeType);
			} else {
				Map<String, Object> exchangeRateMap = this.getExchangeRateMap((Long) settleCurrency.getPkValue(), (Long) currency.getPkValue(), (Long) exratetable.getPkValue(), exrateDate);
				if (exchangeRateMap != null && exchangeRateMap.size() > 0) {
					exrateRate = (BigDecimal) exchangeRateMap.get("exchangeRate");
					Boolean quoteType = (Boolean) exchangeRateMap.get("quoteType");
					if (quoteType != null && !quoteType) {
						exchangeType = "0";
					} else {
						exchangeType = "1";
					}
				}
			}
		}

		// 重新获取汇率类型
		if ((exchangeType == null || "".equals(exchangeType)) && settleCurrency != null
		    && currency != null && exratetable != null && exrateDate != null) {
			// The exchange type is still resolved when the rate was already present but the type
			// was empty, using the same quote type rule.
			Map<String, Object> exchangeRateMap = getExchangeRateMap(
					(Long) settleCurrency.getPkValue(), (Long) currency.getPkValue(),
					(Long) exratetable.getPkValue(), exrateDate);
			if (exchangeRateMap != null && exchangeRateMap.size() > 0) {
				Boolean quoteType = (Boolean) exchangeRateMap.get("quoteType");
				if (quoteType != null && !quoteType) {
					exchangeType = "0";
				} else {
					exchangeType = "1";
				}
			}
		}

		// The result's keys match the head field names that contractHeadDefValue writes back.
		Map<String, Object> res4P = new HashMap<>();
		res4P.put("currency", currency);
		res4P.put("settlecurrency", settleCurrency);
		res4P.put("exratedate", exrateDate);
		res4P.put("exchangerate", exrateRate);
		res4P.put("exratetable", exratetable);
		res4P.put("exchangetype", exchangeType);
		return res4P;
	}

	/**
	 * Resolves the accounting organisation of the business organisation and returns its accounting
	 * info map, which get4P reads under baseCurrencyID and exchangeRateTableID; any empty step
	 * gives null.
	 */
	private Map<String, Long> getCurrencyAndExRateTable(Long orgId) {
		// 根据业务组织获取核算主体
		if (orgId != null) {
			Map<String, Object> mapOrg = OrgUnitServiceHelper
					.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
			if (mapOrg != null && mapOrg.get("id") != null) {
				LOGGER.info(ResManager.loadKDString("通过接口获取需求组织的核算主体："
						, "CurrencyHelper_0", "scmc-conm-business",
				                                    new Object[0]) + mapOrg);
				// 根据核算主体获取本位币、汇率表
				Map<String, Long> map = BaseDataServiceHelper
						.getBaseAccountingInfo((Long) mapOrg.get("id"));
				if (map != null && map.size() != 0) {
					LOGGER.info(ResManager.loadKDString("通过接口获取核算主体的本位币和汇率表："
							, "CurrencyHelper_1", "scmc-conm-business",
					                                    new Object[0]) + map);

					return map;
				}
			}
		}
		return null;
	}

	/**
	 * 获取默认结算方式
	 *
	 * @param role 客户
	 * @return 结算方式
	 */
	private DynamicObject getSettletype(DynamicObject role) {
		// The customer's own settlement type wins; with no customer, or none set on it, the
		// enabled default settlement type is loaded.
		if (role != null && role.getDynamicObject("settlementtypeid") != null) {
			return role.getDynamicObject("settlementtypeid");
		}
		//获取默认值
		QFilter isdefault = new QFilter("isdefault", "=", true);
		QFilter isenable = new QFilter("enable", "=", "1");
		return BusinessDataServiceHelper
				.loadSingleFromCache("bd_settlementtype", new QFilter[]{isdefault, isenable});
	}

	/**
	 * 获取默认汇率
	 *
	 * @param srcCurId 原币
	 * @param tarCurId 目标币
	 * @param exRateTableId 汇率表
	 * @param date 汇率日期
	 * @param exchangeType 汇率类型，"1"为间接汇率
	 * @return 汇率
	 */
	private BigDecimal getExRate(Long srcCurId, Long tarCurId, Long exRateTableId, Date date, String exchangeType) {
		// Returns zero when any input is null, and 1 without a table lookup when both currencies
		// are the same.
		BigDecimal exchangeRate = BigDecimal.ZERO;
		if (srcCurId != null && tarCurId != null && exRateTableId != null && date != null && exchangeType != null) {
			if (srcCurId.equals(tarCurId)) {
				exchangeRate = BigDecimal.ONE;
			} else {
				boolean isIndirect = false;
				// Only exchange type 1 asks for the indirect quote.
				if ("1".equals(exchangeType)) {
					isIndirect = true;
				}
				exchangeRate = BaseDataServiceHelper.getExchangeRateByQuoteType(exRateTableId, srcCurId, tarCurId, date, isIndirect);
			}
			return exchangeRate;
		} else {
			return exchangeRate;
		}
	}

	private Map<String, Object> getExchangeRateMap(Long settleCurrency, Long currency, Long exRateTable, Date bizTime) {
		// A missing currency or table gives null; the date is passed on as given.
		if (settleCurrency != null && currency != null && exRateTable != null) {
			return BaseDataServiceHelper.getExchangeRateMap(settleCurrency, currency, exRateTable, bizTime);
		} else {
			return null;
		}
	}

	/**
	 * 根据客户信息获得其他相关客户信息
	 *
	 * @param customer 客户
	 * @param otherCustomer 相关客户属性标识
	 * @return 相关客户
	 */
	private DynamicObject getCustomerOriginal(DynamicObject customer, String otherCustomer) {
		// Returns the related customer stored on the customer under the given field, or null.
		if (customer == null) {
			return null;
		}
		DynamicObject dynamicObject = (DynamicObject) customer.getDynamicObject(otherCustomer);
		return dynamicObject;
	}

	private DynamicObject getLinkmanObject(DynamicObject customer) {
		// Reloads the customer as bd_customer through the batch cache so its linkman entries are
		// present.
		DynamicObject customerLinkMans = loadSingleFromCache(customer.getPkValue(), "bd_customer");
		if (customerLinkMans == null) {
			return null;
		}
		DynamicObjectCollection linkmans = customerLinkMans.getDynamicObjectCollection("entry_linkman");
		DynamicObject customerLinkmanId = null;
		// A valid default linkman ends the search; until one is found, the first valid linkman is
		// kept as the fallback. Invalid entries are never chosen.
		for (DynamicObject linkman : linkmans) {
			boolean isDefault = linkman.getBoolean("isdefault_linkman");
			boolean invalid = linkman.getBoolean("invalid");
			if (isDefault && !invalid) {
				customerLinkmanId = linkman;
				break;
			}
			if (customerLinkmanId == null && !invalid) {
				customerLinkmanId = linkman;
			}
		}
		DynamicObject linkmanObject = null;
		if (customerLinkmanId != null) {
			linkmanObject = loadSingleFromCache(customerLinkmanId.getPkValue(), "bd_customerlinkman");
		}
		return linkmanObject;
	}

	private String getAddress(DynamicObject customer) {
		// Non-invalid addresses of the customer; the first one flagged default is returned at
		// once.
		QFilter id1 = new QFilter("customerid", "in", customer.getPkValue().toString());
		QFilter id2 = new QFilter("invalid", "=", "0");
		Map<Object, DynamicObject> bd_address = BusinessDataServiceHelper
				.loadFromCache("bd_address", new QFilter[]{id1.and(id2)});
		if (bd_address.size() <= 0) {
			return "";
		} else {
			String validAddress = "";
			for (Map.Entry<Object, DynamicObject> entry : bd_address.entrySet()) {
				DynamicObject add = entry.getValue();
				boolean isDefault = add.getBoolean("default");
				if (isDefault) {
					return add.getString("detailaddress");
				}
				// Without a default address, a non-default address's detail text is kept as the
				// fallback, and the customer's bizpartner_address is used when that text is empty.
				if ("".equalsIgnoreCase(validAddress)) {
					validAddress = add.getString("detailaddress");
				}
			}
			return "".equalsIgnoreCase(validAddress) ? customer.getString("bizpartner_address") : validAddress;
		}
	}

	/**
	 * 单位数量转换中的参与转换的数量
	 *
	 * @param material 物料
	 * @param srcUnit 源单位
	 * @param srcQty 源数量
	 * @param desUnit 目标单位
	 * @return 目标数量
	 */
	private BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty,
			DynamicObject desUnit) {
		// Zero is returned for any missing input or a zero quantity; identical units return the
		// quantity unchanged.
		if (material == null || srcUnit == null || desUnit == null || srcQty == null || srcQty
				.compareTo(BigDecimal.ZERO) == 0) {
			return BigDecimal.ZERO;
		}
		if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {
			return srcQty;
		}
		DynamicObject muConv = BaseDataServiceHelper
				.getMUConv((Long) material.getPkValue(), (Long) srcUnit.getPkValue(), (Long) desUnit.getPkValue());
		// The quantity is multiplied by the numerator and divided by the denominator at the target
		// unit's precision and rounding mode; a missing conversion or zero denominator gives zero.
		if (muConv != null && muConv.getInt("denominator") != 0) {
			int precision = desUnit.getInt(UNIT_PRECISION);
			return srcQty.multiply(new BigDecimal(muConv.getInt("numerator")))
					.divide(new BigDecimal(muConv.getInt("denominator")), precision, getRoundMode(desUnit));
		}
		return BigDecimal.ZERO;
	}

	/**
	 * 获取辅助单位数量
	 *
	 * @param materialInfo 物料
	 * @param auxptyUnit 辅助单位
	 * @param baseUnit 基本单位
	 * @param baseQty 基本数量
	 * @return 辅助数量
	 */
	private BigDecimal getAuxQty(DynamicObject materialInfo, DynamicObject auxptyUnit,
			DynamicObject baseUnit, BigDecimal baseQty) {
		// Null means no auxiliary quantity: missing material or units, direction D, or any
		// direction other than A and C. A null base quantity gives zero.
		if (materialInfo == null || auxptyUnit == null || baseUnit == null) {
			return null;
		} else {
			if (baseQty == null) {
				return BigDecimal.ZERO;
			}
			String unitConvertDir = materialInfo
					.getString("masterid.unitconvertdir");
			if (UnitConvertDir_NONE.equals(unitConvertDir)) {
				return null;
			} else if (UnitConvertDir_UINV_U2ND.equals(unitConvertDir)
			           || UnitConvertDir_UINVANDU2ND.equals(unitConvertDir)) {
				return this.getDesQtyConv(materialInfo
						.getDynamicObject("masterid"), baseUnit, baseQty, auxptyUnit);
			}
		}
		return null;
	}

	/**
	 * Returns a legacy BigDecimal rounding constant for divide: precision type 2 gives 1 (round
	 * down), 3 gives 0 (round up), and anything else 4 (half up).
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

	/**
	 * Percent base for tax, discount and payment rates.
	 */
	private static final BigDecimal HUNDRED = new BigDecimal(100);

	private static final String UNIT_PRECISION = "precision";//小数位数
	private static final String UNIT_PRECISIONTYPE = "precisionaccount";//数量精度处理

	private static final String UnitConvertDir_UINV_U2ND = "A";// 用库存辅单位换算主单位
	private static final String UnitConvertDir_U2ND_UINV = "B";// 用主单位换算库存辅单位
	private static final String UnitConvertDir_UINVANDU2ND = "C";// 库存辅单位换算主单位/
	private static final String UnitConvertDir_NONE = "D";// 不进行单位换算

}
