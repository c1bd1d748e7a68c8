/*
 * Drives the edit form of a quote strategy that holds three entries: condition rows with a quote
 * bill (conditionentryentity), scheme rows (entryentity) and calculation rows (calentry). Clicking
 * a description field opens a modal editor, either the msbd_pricecondition condition page or the
 * plat_quotesignsetting termination sign page. The key passed as the close callback id lets
 * closedCallBack write the returned JSON and its description back to the current row. The
 * isnewmode flag changes how the scheme and strategy F7 lists are filtered, and in that mode
 * checkRef refuses to delete or switch a condition row whose bill is still used by a scheme or
 * calculation row. propertyChanged resets fields that depend on a changed scheme or bill, and
 * beforeDoOperation drops empty rows on save and submit.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.quote;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.AdvancedPricingHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;

/**
 * Implements BeforeF7SelectListener so the plugin can register itself on the quotebill,
 * quotescheme and calstrategy F7 fields and filter their lists.
 */
public class QuoteStrategyPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

	/**
	 * Close callback id of the termination sign form; showDynForm passes the same literal, and
	 * closedCallBack matches on this constant.
	 */
	private static final String ACTIONID = "mulcombofield";
	private static final Log logger = LogFactory.getLog(QuoteStrategyPlugin.class);
	/**
	 * These four entity ids pick the default price source filter in propertyChanged: price lists
	 * share one filter, contracts share another.
	 */
	private static final String SM_SALEPRICELIST = "sm_salepricelist";
	private static final String PM_PURPRICELIST = "pm_purpricelist";
	private static final String CONM_PURCONTRACT = "conm_purcontract";
	private static final String CONM_SALCONTRACT = "conm_salcontract";

	/**
	 * Click and F7 listeners are attached only for controls present on the current view, so the
	 * null checks tolerate layouts that lack some of these fields.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		if (this.getView().getControl("qu_preconditiondesc") != null) {
			this.addClickListeners("qu_preconditiondesc");
		}
		if (this.getView().getControl("pricesourceprecondesc") != null) {
			this.addClickListeners("pricesourceprecondesc");
		}
		if (this.getView().getControl("terminationsigndesc") != null) {
			this.addClickListeners("terminationsigndesc");
		}
		if (this.getView().getControl("qs_preconditiondesc") != null) {
			this.addClickListeners("qs_preconditiondesc");
		}

		BasedataEdit quoteEntity = (BasedataEdit) this.getView().getControl("quotebill");
		if (quoteEntity != null) {
			quoteEntity.addBeforeF7SelectListener(this);
		}
		BasedataEdit quoteSchemeF7 = (BasedataEdit) this.getView().getControl("quotescheme");
		if (quoteSchemeF7 != null) {
			quoteSchemeF7.addBeforeF7SelectListener(this);
		}
		BasedataEdit calcStrategyF7 = (BasedataEdit) this.getView().getControl("calstrategy");
		if (calcStrategyF7 != null) {
			calcStrategyF7.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The key checks are separate ifs and compare case-insensitively; the matched key is
		// reused as the callback id, so each editor routes back to the matching closedCallBack
		// branch.
		Control c = (Control) evt.getSource();

		if (c.getKey().equalsIgnoreCase("qu_preconditiondesc")) {
			this.showCondition();
		}

		if (c.getKey().equalsIgnoreCase("pricesourceprecondesc")) {
			this.showSourceCondition();
		}

		if (c.getKey().equalsIgnoreCase("terminationsigndesc")) {
			this.showResultField();
		}

		if (c.getKey().equalsIgnoreCase("qs_preconditiondesc")) {
			this.showQsCondition();
		}

	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		// 删除前置条件行时，校验其取价单据是否被方案排序行、计算行引用，如果被引用则不可删除
		String entryName = e.getEntryProp().getName();
		// Only condition rows are guarded; scheme and calculation rows can always be deleted.
		if ("conditionentryentity".equals(entryName)) {
			// The first referenced row cancels the whole delete, so none of the selected rows are
			// removed, and only one tip is shown.
			int[] selectRows = e.getRowIndexs();
			for (int rowIndex : selectRows) {
				DynamicObject quoteBill = (DynamicObject) this.getModel().getValue("quotebill", rowIndex);
				if (checkRef(quoteBill, true)) {
					e.setCancel(true);
					return;
				}
			}
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		// A create org is required before any of the three registered F7 lists opens, whatever the
		// field.
		DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
		if (createorg == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择创建组织。", "QuoteStrategyPlugin_0", "mpscmm-msbd-pricemodel", new Object[0]));
			e.setCancel(true);
			return;
		}
		switch (key) {
		case "quotebill":
			// Reads the bill currently in the row, that is the value about to be replaced, so a
			// bill still used by scheme or calculation rows cannot be switched away.
			DynamicObject quoteBill = (DynamicObject) this.getModel().getValue("quotebill", e.getRow());
			if (checkRef(quoteBill, false)) {
				e.setCancel(true);
				return;
			}
			// Falls back to an empty app id when the model has no entity type.
			String appID = this.getModel().getDataEntityType() != null ? this.getModel().getDataEntityType().getAppId() : "";
			QuoteHelper.registerQuoteBill(e, appID, true);
			break;
		case "quotescheme":
		case "calstrategy":
			// 增加参数，标记来自策略F7的方案列表
			ListShowParameter listParameter = (ListShowParameter) e.getFormShowParameter();
			// Marks the list so the scheme list page can tell it was opened from this strategy F7.
			listParameter.getCustomParams().put("schemeList_isFrom_strategyF7", "1");
			if (isDimensionMode()) {// 新模式
				// An existing list filter, if any, is taken from the first entry and combined with
				// AND; otherwise the mode filter is used alone.
				List<QFilter> filters = listParameter.getListFilterParameter().getQFilters();
				if (filters.size() > 0) {
					listParameter.getListFilterParameter().setFilter(
							listParameter.getListFilterParameter().getQFilters().get(0).and(this.getQuoteF7()));
				} else {
					listParameter.getListFilterParameter().setFilter(this.getQuoteF7());
				}
			} else {// 旧模式
				List<QFilter> filters = listParameter.getListFilterParameter().getQFilters();
				// Old mode hides every scheme whose quoteentity is msbd_pricetax_expenses; new
				// mode shows those plus schemes on bills chosen in condition rows.
				QFilter oldModeFilter = new QFilter("quoteentity", "!=", "msbd_pricetax_expenses");
				if (filters.size() > 0) {
					listParameter.getListFilterParameter().setFilter(
							listParameter.getListFilterParameter().getQFilters().get(0).and(oldModeFilter));
				} else {
					listParameter.getListFilterParameter().setFilter(oldModeFilter);
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// 保存、提交时删除未录入数据的空分录行
		FormOperate source = (FormOperate) args.getSource();
		String itemKey = source.getOperateKey();
		// Only save and submit prune rows; other operations leave empty rows in place.
		if ("save".equals(itemKey) || "submit".equals(itemKey)) {
			DynamicObject bill = this.getModel().getDataEntity(true);
			DynamicObjectCollection conditionList = bill.getDynamicObjectCollection("conditionentryentity");
			int entrySize = conditionList.size();
			// 前置条件
			for (int i = entrySize - 1; i >= 0; i--) {
				DynamicObject row = (DynamicObject) conditionList.get(i);
				DynamicObject quoteBill = row.getDynamicObject("quotebill");
				if (quoteBill == null) {
					conditionList.remove(i);
				}
			}

			// 方案
			DynamicObjectCollection quoteSchemeList = bill.getDynamicObjectCollection("entryentity");
			entrySize = quoteSchemeList.size();
			for (int i = entrySize - 1; i >= 0; i--) {
				DynamicObject row = (DynamicObject) quoteSchemeList.get(i);
				DynamicObject quoteScheme = row.getDynamicObject("quotescheme");
				if (quoteScheme == null) {
					quoteSchemeList.remove(i);
				}
			}

			// 计算策略
			DynamicObjectCollection calcStrategyList = bill.getDynamicObjectCollection("calentry");
			entrySize = calcStrategyList.size();
			for (int i = entrySize - 1; i >= 0; i--) {
				DynamicObject row = (DynamicObject) calcStrategyList.get(i);
				DynamicObject calStrategy = row.getDynamicObject("calstrategy");
				if (calStrategy == null) {
					calcStrategyList.remove(i);
				}
			}
			// 刷新分录视图
			this.getView().updateView("conditionentryentity");
			this.getView().updateView("entryentity");
			this.getView().updateView("calentry");
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 1、如果是预置单据，禁用反审核按钮
		if (Boolean.TRUE.equals(this.getModel().getValue("ispreset"))) {
			this.getView().setEnable(Boolean.FALSE, new String[] { "bar_unaudit" });
		}
		// 2、暂存态且非预置单据，单号可编辑
		if (StatusEnum.SAVE.getValue().equals(this.getModel().getValue("status")) && Boolean.FALSE.equals(this.getModel().getValue("ispreset"))) {
			this.getView().setEnable(Boolean.TRUE, new String[] { "number" });
		}
		// In new mode every condition row must name a quote bill; in old mode the column is
		// optional.
		if (this.isDimensionMode()) {
			((BasedataEdit) this.getView().getControl("quotebill")).setMustInput(true);
		} else {
			((BasedataEdit) this.getView().getControl("quotebill")).setMustInput(false);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// Only the first change entry is tested; when it is not a real change, the whole event is
		// ignored, including further rows in changeSet.
		ChangeData[] changeSet = e.getChangeSet();
		Object newValue = changeSet[0].getNewValue();
		// 判断是否真实发生改变
		if (!CommonUtils.isRealChanged(changeSet[0])) {
			return;
		}
		switch (key) {
		// For each changed scheme row, all seven dependent fields are cleared first, so nothing
		// from the previous scheme survives and a cleared scheme leaves the row empty.
		case "quotescheme":
			// 根据方案获取价格信息，更新终止符
			int index = 0;
			// Picks element 0 (caption) and element 1 (field key) of the first pair from
			// queryField, so the first mapped price field becomes the default termination sign.
			int index_c = 1;
			for (int j = 0; j < changeSet.length; j++) {
				int row = changeSet[j].getRowIndex();

				DynamicObject quotescheme = (DynamicObject) this.getModel().getValue("quotescheme", row);
				this.getModel().setValue("terminationsigndesc", null, row);
				this.getModel().setValue("terminationsign", null, row);
				this.getModel().setValue("qu_preconditiondesc", null, row);
				this.getModel().setValue("qu_precondition", null, row);
				this.getModel().setValue("preconditionjson_tag", null, row);
				this.getModel().setValue("pricesourceprecondesc", null, row);
				this.getModel().setValue("pricesourceprecon_tag", null, row);
				if (quotescheme != null) {

					// 根据取价来源设置默认的取价来源前置条件
					DynamicObject priceSourceEntity = quotescheme.getDynamicObject("pricesourceentity");
					if (priceSourceEntity != null) {
						try {
							// The primary key of the price source entity is its entity number; a
							// failed cast is swallowed by the catch below.
							String entityId = (String) priceSourceEntity.getPkValue();
							IDataModel model = this.getModel();
							// Branch order: price lists get the price list filter, contracts the
							// contract filter, basedata with an enable field the basedata filter,
							// and bills with billstatus the bill filter. Any other entity keeps an
							// empty source condition.
							if (!SM_SALEPRICELIST.equals(entityId) && !PM_PURPRICELIST.equals(entityId)) {
								if (!CONM_PURCONTRACT.equals(entityId) && !CONM_SALCONTRACT.equals(entityId)) {
									// 获取选择业务数据包实体
									MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
									// 是否为简单基础资料
									if (dataEntityType instanceof BasedataEntityType) {
										// 如果存在enable属性取默认条件
										IDataEntityProperty enable = dataEntityType.findProperty("enable");

										// Basedata without an enable property keeps no default
										// condition.
										if (enable != null) {
											// 获取基础资料条件过滤model
											String baseDataFilterJson = AdvancedPricingHelper.getBaseDataFilterJson();
											// Description and JSON tag are written together;
											// showSourceCondition later hands the tag to the
											// editor as its initial formula.
											model.setValue("pricesourceprecondesc",
													AdvancedPricingHelper.getConditionExprDesc(baseDataFilterJson), row);
											model.setValue("pricesourceprecon_tag", baseDataFilterJson, row);
										}
									} else if (dataEntityType instanceof BillEntityType) {
										// Bills without billstatus keep no default condition.
										IDataEntityProperty billStatus = dataEntityType.findProperty("billstatus");
										// 如果存在billStatus属性取默认条件
										if (billStatus != null) {
											// 获取单据过滤model
											String billFilterJson = AdvancedPricingHelper.getBillFilterJson();
											model.setValue("pricesourceprecondesc",
													AdvancedPricingHelper.getConditionExprDesc(billFilterJson), row);
											model.setValue("pricesourceprecon_tag", billFilterJson, row);
										}
									}
								} else {
									// 获取合同过滤model
									String contractFilterJson = AdvancedPricingHelper.getContractFilterJson();
									model.setValue("pricesourceprecondesc",
											AdvancedPricingHelper.getConditionExprDesc(contractFilterJson), row);
									model.setValue("pricesourceprecon_tag", contractFilterJson, row);
								}
							} else {
								// 获取价目表价格过滤model
								String priceListFilterJson = AdvancedPricingHelper.getPriceListFilterJson();
								model.setValue("pricesourceprecondesc",
										AdvancedPricingHelper.getConditionExprDesc(priceListFilterJson), row);
								model.setValue("pricesourceprecon_tag", priceListFilterJson, row);
							}
						} catch (Exception ea) {
							// Any failure is logged and swallowed, leaving the source condition
							// cleared, and the termination sign below is still computed.
							logger.info("scheme sourcefilter tansfer fail");
						}
					}

					// 方案终止符
					String number = quotescheme.getString("number");
					// Each element is a [caption, field key] pair built from the scheme's result
					// mapping.
					List<String[]> list = this.queryField(number);
					// No mapped price field means no default sign; these fields were already
					// cleared above.
					if (list.size() == 0) {
						this.getModel().setValue("terminationsigndesc", null, row);
						this.getModel().setValue("terminationsign", null, row);
					} else {
						String value;
						String sign;
						value = list.get(index)[index];
						sign = list.get(index)[index_c];

						this.getModel().setValue("terminationsigndesc", value, row);
						this.getModel().setValue("terminationsign", sign, row);
					}
				}
			}
			break;

		// A condition built on the previous bill's field tree no longer fits, so all three qs_
		// fields of each changed row are cleared.
		case "quotebill":
			// 取价单据变化时，清空前置条件
			for (int j = 0; j < changeSet.length; j++) {
				int rowC = changeSet[j].getRowIndex();
				this.getModel().setValue("qs_preconditiondesc", null, rowC);
				this.getModel().setValue("qs_precondition", null, rowC);
				this.getModel().setValue("qs_precondition_tag", null, rowC);
			}
			break;
		case "qu_preconditiondesc":
			// 描述置空时，清空后面字段
			int row = this.getModel().getEntryCurrentRowIndex("entryentity");
			// Clearing the description also clears both stored condition values, on the current
			// entryentity row rather than on the change's own row index.
			if (newValue == null || "".equals(newValue)) {
				this.getModel().setValue("preconditionjson_tag", null, row);
				this.getModel().setValue("qu_precondition", null, row);
			}
			break;
		case "pricesourceprecondesc":
			// 取价来源前置条件描述
			row = this.getModel().getEntryCurrentRowIndex("entryentity");
			// Only the tag holds the source condition JSON, so it is the only field cleared.
			if (newValue == null || "".equals(newValue)) {
				this.getModel().setValue("pricesourceprecon_tag", null, row);
			}
			break;
		case "qs_preconditiondesc":
			// 标签条件描述
			row = this.getModel().getEntryCurrentRowIndex("conditionentryentity");
			// Mirrors the scheme case, for the current condition row.
			if (newValue == null || "".equals(newValue)) {
				this.getModel().setValue("qs_precondition_tag", null, row);
				this.getModel().setValue("qs_precondition", null, row);
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Each action id equals the key of the field that opened the editor.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		// 前置条件文本描述
		if (e.getActionId().equalsIgnoreCase("qu_preconditiondesc")) {
			// Blank return data, such as from a cancelled editor, is ignored by receiveCondition,
			// so the existing condition stays.
			this.receiveCondition((String) e.getReturnData(), "entryentity", "preconditionjson_tag", "qu_preconditiondesc");
		}
		// 取价来源前置条件
		if (e.getActionId().equalsIgnoreCase("pricesourceprecondesc")) {
			this.receiveCondition((String) e.getReturnData(), "entryentity", "pricesourceprecon_tag",
					"pricesourceprecondesc");
		}
		if (e.getActionId().equalsIgnoreCase("qs_preconditiondesc")) {
			this.receiveCondition((String) e.getReturnData(), "conditionentryentity", "qs_precondition_tag",
					"qs_preconditiondesc");
		}
		// 终止符
		if (e.getActionId().equalsIgnoreCase(ACTIONID)) {
			Object returnData = e.getReturnData();
			if (returnData == null) {
				return;
			}
			Map<String, Object> map = (Map<String, Object>) returnData;
			this.getModel().setValue("terminationsigndesc", map.get("terminationsigndesc"));
			this.getModel().setValue("terminationsign", map.get("terminationsign"));
		}
	}

	private void showResultField() {
		// Works on the scheme row in focus; its stored sign is passed so the form can show the
		// current choice.
		int row = this.getModel().getEntryCurrentRowIndex("entryentity");
		DynamicObject quotescheme = (DynamicObject) this.getModel().getValue("quotescheme", row);
		String sign = (String) this.getModel().getValue("terminationsign", row);
		if (quotescheme == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择取价方案。", "QuoteStrategyPlugin_1", "mpscmm-msbd-pricemodel", new Object[0]));
			return;
		}
		String number = quotescheme.getString("number");
		List<String[]> list = this.queryField(number);
		this.showDynForm(list, sign);
	}

	/**
	 * Returns [caption, field key] pairs for price or amount fields of the scheme's price source
	 * that the scheme's entryresult rows map, deduplicated by key in row order. If no scheme
	 * matches, the list is empty.
	 */
	private List<String[]> queryField(String number) {
		QFilter filter = new QFilter("number", "=", number);
		filter.and(new QFilter("status", "=", "C"));
		filter.and(new QFilter("enable", "=", "1"));
		// The filter is built on number, with status C and enable 1 chained onto it through and;
		// only the first loaded scheme is used.
		DynamicObject[] plat_quoteschemes = BusinessDataServiceHelper.load("plat_quotescheme",
				"name,quoteentity,pricesourceentity,sourcesignr,sourcesignnamer,quotesignnamer,isnewmode", new QFilter[] { filter });
		List<String[]> list = new ArrayList();
		Set<String> sourcesignSet = new HashSet();
		String priceSourceEntity_number;
		Map fieldMapping;
		if (plat_quoteschemes.length > 0) {
			DynamicObject plat_quotescheme = plat_quoteschemes[0];
			// The scheme is expected to have a price source; its number is also the metadata key
			// loaded below.
			priceSourceEntity_number = plat_quotescheme.getDynamicObject("pricesourceentity").getString("number");
			fieldMapping = new HashMap();
			// 处理方案传入两种模式
			if (QuoteHelper.isDimensionMode(plat_quotescheme)) {
				// In new mode, fieldMapping becomes the source's entry from
				// QuoteHelper.buildBillMapping, which may be null. In old mode it stays an empty,
				// non-null map that the old branch never reads.
				Set<String> priceSourceBillSet = new HashSet();
				priceSourceBillSet.add(priceSourceEntity_number);
				Map<String, Map<String, String>> billMap = QuoteHelper.buildBillMapping(priceSourceBillSet);
				fieldMapping = (Map) billMap.get(priceSourceEntity_number);
			}
			// Collects candidate fields from every property of the price source entity.
			MainEntityType sourceDataEntityType = EntityMetadataCache.getDataEntityType(priceSourceEntity_number);
			Map<String, IDataEntityProperty> quoteEntity = sourceDataEntityType.getAllFields();
			Iterator iterator = quoteEntity.entrySet().iterator();
			List<String> filed = new ArrayList();
			List<String> filedNames = new ArrayList();

			Map.Entry next;
			String key;
			IDataEntityProperty property;
			while (iterator.hasNext()) {
				next = (Map.Entry) iterator.next();
				key = (String) next.getKey();
				property = sourceDataEntityType.findProperty(key);
				IDataEntityProperty value = (IDataEntityProperty) next.getValue();
				// Skips a property that is neither a price nor an amount, or that findProperty
				// cannot resolve.
				if (!(value instanceof PriceProp) && !(value instanceof AmountProp) || property == null) {
					continue;
				}

				// filedNames and filed are parallel lists, so a key's caption is found at the same
				// index.
				filedNames.add(EntityParseHelper.buildPropFullCaption(sourceDataEntityType, key));
				String parentName = property.getParent().getName();
				// Stores the dotted path from the entity root, the form in which sourcesignr
				// values are compared.
				key = getEntryFullField(sourceDataEntityType, property.getName(), priceSourceEntity_number, parentName);
				filed.add(key);
			}
			// 处理价格终止字段
			if (QuoteHelper.isDimensionMode(plat_quotescheme)) {

				// New mode translates each sourcesignr through fieldMapping before matching it
				// against the collected price fields.
				DynamicObjectCollection entryentity = plat_quotescheme.getDynamicObjectCollection("entryresult");

				for (Iterator entityIterator = entryentity.iterator(); entityIterator.hasNext();) {
					DynamicObject entity = (DynamicObject) entityIterator.next();
					String quoteSignnamer = entity.getString("quotesignnamer");
					String sourceSignname = entity.getString("sourcesignnamer");
					// Result rows without a quote sign name are skipped.
					if (!StringUtils.isNotEmpty(quoteSignnamer)) {
						continue;
					}
					String sourcesign = entity.getString("sourcesignr");
					// With a null mapping the raw sourcesignr is used; with a mapping, an unmapped
					// key turns into null and fails the check below.
					if (fieldMapping != null) {
						sourcesign = (String) fieldMapping.get(sourcesign);
					}
					// An empty resolved key aborts with a business exception naming the scheme,
					// the source entity and the row's source sign name.
					if (StringUtils.isEmpty(sourcesign)) {
						// 取价方案“%1$s”的“取价结果映射分录”来源实体字段解析失败，未维护价格来源“%2$s”与价格模型字段“%3$s”的通用映射配置或配置有误。
						String message = String.format(ResManager.loadKDString("取价方案“%1$s”的“取价结果映射分录”来源实体字段解析失败，"
								+ "未维护价格来源“%2$s”与价格模型字段“%3$s”的通用映射配置或配置有误。", "QuoteSchemeInfo_5", "mpscmm-msbd-pricemodel", new Object[0]),
								plat_quotescheme.getString("name"), sourceDataEntityType.getDisplayName(), sourceSignname);
						throw new KDBizException(message);
					}
					// Set.add returns false for a repeated key, so each field appears once. For
					// example, rows mapping price, price and amount give two pairs.
					if (filed.contains(sourcesign) && sourcesignSet.add(sourcesign)) {
						String[] string = new String[] { filedNames.get(filed.indexOf(sourcesign)), sourcesign };
						list.add(string);
					}
				}
			} else {
				// Old mode matches sourcesignr unchanged and labels the pair with the row's own
				// sourcesignnamer rather than the metadata caption.
				DynamicObjectCollection entryentity = plat_quotescheme.getDynamicObjectCollection("entryresult");

				for (Iterator entityIterator = entryentity.iterator(); entityIterator.hasNext();) {
					DynamicObject entity = (DynamicObject) entityIterator.next();
					String sourceSignname = entity.getString("sourcesignnamer");
					String quoteSignnamer = entity.getString("quotesignnamer");
					if (!StringUtils.isNotEmpty(quoteSignnamer)) {
						continue;
					}
					String sourcesign = entity.getString("sourcesignr");
					if (filed.contains(sourcesign) && sourcesignSet.add(sourcesign)) {
						String[] string = new String[] { sourceSignname, sourcesign };
						list.add(string);
					}
				}
			}
		}
		return list;
	}

	private void showDynForm(List<String[]> list, String sign) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("plat_quotesignsetting");
		// The pairs travel to the sign form as a JSON custom parameter.
		String jsonString = SerializationUtils.toJsonString(list);
		parameter.setCustomParam("priceresultfieldlist", jsonString);
		// A blank sign is not sent, so the form opens with nothing preselected.
		if (StringUtils.isNotEmpty(sign)) {
			parameter.setCustomParam("sign", sign);
		}
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// Callback id matches ACTIONID, so the result is handled by the termination sign branch of
		// closedCallBack.
		parameter.setCloseCallBack(new CloseCallBack(this, "mulcombofield"));
		this.getView().showForm(parameter);
	}

	private void showCondition() {

		// Builds the field tree from the metadata of the scheme's quote bill entity (quoteentity),
		// for the scheme row in focus.
		int row = this.getModel().getEntryCurrentRowIndex("entryentity");
		DynamicObject quotescheme = (DynamicObject) this.getModel().getValue("quotescheme", row);
		if (quotescheme == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择取价方案。", "QuoteStrategyPlugin_1", "mpscmm-msbd-pricemodel", new Object[0]));
			return;
		}
		// The scheme is expected to carry a quote entity; its number is the metadata key.
		DynamicObject quoteentity1 = quotescheme.getDynamicObject("quoteentity"); // 取价单据
		String number = quoteentity1.getString("number");
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(number);

		String conditionJson = (String) this.getModel().getValue("preconditionjson_tag", row);
		String conditionJsonOld = (String) this.getModel().getValue("qu_precondition", row);
		// preconditionjson_tag is preferred; qu_precondition is used as the starting formula only
		// when the tag is blank.
		if (StringUtils.isBlank(conditionJson) && StringUtils.isNotBlank(conditionJsonOld)) {
			conditionJson = conditionJsonOld;
		}

		// 获取条件设置页面字段树
		// 元数据全属性
		BillTreeBuildParameter parameter = new BillTreeBuildParameter(dataEntityType);
		// The whole property tree is serialized so the condition page can list every field.
		TreeNode treeNode = EntityParseHelper.buildBillTreeNodes(parameter);
		String flsNodes = SerializationUtils.toJsonString(treeNode);
		this.showConditionForm(conditionJson, dataEntityType.getName(), flsNodes, "qu_preconditiondesc");
	}

	/**
	 * 获取取价来源前置条件。
	 */
	private void showSourceCondition() {

		// Same flow as showCondition, but the tree comes from the scheme's price source entity and
		// the starting formula from pricesourceprecon_tag.
		int row = this.getModel().getEntryCurrentRowIndex("entryentity");
		DynamicObject quotescheme = (DynamicObject) this.getModel().getValue("quotescheme", row);
		if (quotescheme == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择取价方案。", "QuoteStrategyPlugin_1", "mpscmm-msbd-pricemodel", new Object[0]));
			return;
		}
		DynamicObject souceentity = quotescheme.getDynamicObject("pricesourceentity"); // 取价来源
		String number = souceentity.getString("number");
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(number);
		// 过滤条件值
		String conditionJson = (String) this.getModel().getValue("pricesourceprecon_tag", row);
		// 获取条件设置页面字段树
		// 元数据全属性
		BillTreeBuildParameter parameter = new BillTreeBuildParameter(dataEntityType);
		TreeNode treeNode = EntityParseHelper.buildBillTreeNodes(parameter);
		String flsNodes = SerializationUtils.toJsonString(treeNode);
		this.showConditionForm(conditionJson, dataEntityType.getName(), flsNodes, "pricesourceprecondesc");
	}

	private void showQsCondition() {

		// Works on the condition row in focus; the tree comes from that row's quote bill.
		int row = this.getModel().getEntryCurrentRowIndex("conditionentryentity");
		DynamicObject quoteBill = (DynamicObject) this.getModel().getValue("quotebill", row);
		if (quoteBill == null) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请先选择取价单据。", "QuoteStrategyPlugin_2", "mpscmm-msbd-pricemodel", new Object[0]));
			return;
		}
		String number = quoteBill.getString("number");
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(number);
		// 过滤条件值
		String conditionJson = (String) this.getModel().getValue("qs_precondition_tag", row);
		// 元数据全属性
		BillTreeBuildParameter parameter = new BillTreeBuildParameter(dataEntityType);
		// 获取条件设置页面字段树
		TreeNode treeNode = EntityParseHelper.buildBillTreeNodes(parameter);
		String flsNodes = SerializationUtils.toJsonString(treeNode);
		this.showConditionForm(conditionJson, dataEntityType.getName(), flsNodes, "qs_preconditiondesc");
	}

	/**
	 * 打开过滤条件标签页面。
	 * 
	 * @param conditionJson 过滤条件值
	 * @param entityNumber  元数据
	 * @param fieldNodes    过滤字段树
	 * @param sourceCtrlKey CallBack Key
	 */
	private void showConditionForm(String conditionJson, String entityNumber, String fieldNodes, String sourceCtrlKey) {
		// The condition page receives the formula, entity name and field tree as custom params;
		// sourceCtrlKey returns as the action id on close.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("msbd_pricecondition");
		showParameter.getCustomParams().put("formula", conditionJson);
		showParameter.getCustomParams().put("entitynumber", entityNumber);
		showParameter.getCustomParams().put("treenodes", fieldNodes);
		// The callback targets this plugin, so closedCallBack receives the editor's return data.
		showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	/**
	 * 接收过滤条件页面传回来的条件。
	 * 
	 * @param conditionJson     过滤条件值
	 * @param entryEntityKey    分录Key
	 * @param conditionFldKey   条件值字段Key
	 * @param descFldKey        描述字段Key
	 */
	private void receiveCondition(String conditionJson, String entryEntityKey, String conditionFldKey, String descFldKey) {
		// The JSON is parsed as CRCondition only to get its readable description; the JSON string
		// itself is stored unchanged.
		if (StringUtils.isNotBlank(conditionJson)) {
			CRCondition condition = (CRCondition) SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
			String exprTran = condition.getExprDesc();
			// With no entry key, the values go to header fields; otherwise they go to the focused
			// row of that entry.
			if (StringUtils.isBlank(entryEntityKey)) {
				this.getModel().setValue(conditionFldKey, conditionJson);
				this.getModel().setValue(descFldKey, exprTran);
			} else {
				int row = this.getModel().getEntryCurrentRowIndex(entryEntityKey);
				this.getModel().setValue(conditionFldKey, conditionJson, row);
				this.getModel().setValue(descFldKey, exprTran, row);
			}
		}
	}

	/**
	 * Builds the dotted path of a field by walking up its parent entries until the source entity
	 * is reached. For a header field the name stays bare; for field P in entry E1 it yields E1.P;
	 * for P in subentry E2 under E1 it yields E1.E2.P.
	 */
	private String getEntryFullField(MainEntityType tgtMainType, String fieldId, String srcBillId, String parentName) {
		// Each step prefixes the current parent name, then moves to that parent's own parent.
		while (!srcBillId.equals(parentName)) {
			fieldId = parentName.concat(".").concat(fieldId);
			IDataEntityProperty parentProp = tgtMainType.findProperty(parentName);
			// Stops when a parent has no parent of its own, returning the path built so far.
			if (parentProp.getParent() == null) {
				break;
			}
			parentName = parentProp.getParent().getName();
		}
		return fieldId;
	}

	/**
	 * 判断是否是新模式
	 */
	private boolean isDimensionMode() {
		// Only an explicit TRUE counts as new mode; null or FALSE means old mode.
		if (Boolean.TRUE.equals(this.getModel().getValue("isnewmode"))) {
			return true;
		}
		return false;
	}

	/**
	 * 新模式下方案、计算策略F7的过滤：取价单据为费用表，或为前置条件行中已选的取价单据
	 */
	private QFilter getQuoteF7() {
		// Schemes on the expense entity always pass; schemes on any bill chosen in condition rows
		// pass as well.
		QFilter newModeFilter = new QFilter("quoteentity", "=", "msbd_pricetax_expenses");
		DynamicObjectCollection conditonEntry = this.getModel().getEntryEntity("conditionentryentity");
		Set<Object> quoteBills = new HashSet();
		if (conditonEntry != null) {
			for (DynamicObject conditon : conditonEntry) {
				if (conditon.getDynamicObject("quotebill") != null) {
					DynamicObject quoteBill = conditon.getDynamicObject("quotebill");
					quoteBills.add(quoteBill.getPkValue());
				}
			}
		}
		// With condition rows holding bills A, A and an empty row, the set is {A}, and the filter
		// becomes quoteentity = msbd_pricetax_expenses OR quoteentity in {A}.
		if (quoteBills.size() > 0) {
			return newModeFilter.or(new QFilter("quoteentity", "in", quoteBills));
		} else {
			return newModeFilter;
		}
	}

	/**
	 * 校验前置条件行的取价单据是否被引用，仅在新模式下<br>
	 * 1、前后方案中是否使用了前置条件行引用的取价单据<br>
	 * 2、前后计算策略中是否使用了前置条件行引用的取价单据
	 */
	private boolean checkRef(DynamicObject quoteBill, boolean isDeleteRow) {
		// 校验前后方案是否使用了引用行的取价单据
		if (quoteBill != null && this.isDimensionMode()) {
			// Scheme rows are checked before calculation rows, and the first match returns true
			// after its tip.
			int count = this.getModel().getEntryRowCount("entryentity");
			for (int i = 0; i < count; i++) {
				DynamicObject quoteScheme = (DynamicObject) this.getModel().getValue("quotescheme", i);
				if (quoteScheme != null) {
					DynamicObject quotebillx = quoteScheme.getDynamicObject("quoteentity");
					// Bills are compared by their id strings; rows with no scheme or no quote
					// entity never match.
					if (quotebillx != null && quotebillx.getString("id").equals(quoteBill.getString("id"))) {
						if (isDeleteRow) {
							this.getView().showTipNotification(ResManager.loadKDString(
									"选中的前置条件行在方案排序分录中存在对应的取价方案，不允许删除。", "QuoteStrategyPlugin_3", "mpscmm-msbd-pricemodel", new Object[0]));
						} else {
							this.getView().showTipNotification(ResManager.loadKDString(
									"选中的前置条件行在方案排序分录中存在对应的取价方案，不允许切换。", "QuoteStrategyPlugin_4", "mpscmm-msbd-pricemodel", new Object[0]));
						}
						return true;
					}
				}
			}
			// The same check is repeated for calculation rows, with tips that name the calculation
			// entry.
			count = this.getModel().getEntryRowCount("calentry");
			// 校验前后计算策略是否使用了引用行的取价单据
			for (int i = 0; i < count; i++) {
				DynamicObject calStrategy = (DynamicObject) this.getModel().getValue("calstrategy", i);
				if (calStrategy != null) {
					DynamicObject quotebillx = calStrategy.getDynamicObject("quoteentity");
					if (quotebillx != null && quotebillx.getString("id").equals(quoteBill.getString("id"))) {
						if (isDeleteRow) {
							this.getView().showTipNotification(ResManager.loadKDString(
									"选中的前置条件行在计算排序分录中存在对应的计算策略，不允许删除。", "QuoteStrategyPlugin_5", "mpscmm-msbd-pricemodel", new Object[0]));
						} else {
							this.getView().showTipNotification(ResManager.loadKDString(
									"选中的前置条件行在计算排序分录中存在对应的计算策略，不允许切换。", "QuoteStrategyPlugin_6", "mpscmm-msbd-pricemodel", new Object[0]));
						}
						return true;
					}
				}
			}
		}
		return false;
	}
}
