/*
 * Backs the price control scheme form. It checks the license before the form opens. It lets users
 * pick fields of the chosen source bill (controlsource) and control bill (controlentity) through a
 * modal field-tree selector, then writes the chosen key and caption into the current entry row.
 * Clicking a caption field builds a tree, either the full property tree in showBillTree or a
 * filtered two-level tree in showSimpleBillTree, and passes it to the botp_selectfield form;
 * closedCallBack routes the result by its action id to setCallBackResult. Positions in
 * SELECTFIELDS and MATCHFIELDS share one index, so a selector index decides which bill's metadata
 * is read. Changing either bill asks for confirmation, clears the dependent fields on Yes, and
 * restores the old bill from the page cache on No.
 */
package kd.mpscmm.msbd.pricemodel.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.LicenseHelper;

/**
 * 限价控制方案表单插件
 */
public class PriceControlSchemePlugin extends AbstractBasePlugIn {
	private static final Log log = LogFactory.getLog(PriceControlSchemePlugin.class);
	// 字段选择页面
	private static final String FORMID_SELECTFIELD = "botp_selectfield";
	// 表单树
	private static final String SOURCETREENODES = "treenodes";
	// 单据选择字段
	private static final String[] MATCHFIELDS = new String[] { "controlsource", "controlentity", "controlsource",
			"controlentity", "controlsource", "controlentity" };
	// 字段选择字段
	private static final List<String> SELECTFIELDS = Arrays.asList("sourcesign", "controlsign", "sourcecomp",
			"controlcomp", "sortsign");
	// 对应字段map
	public static Map<String, String> pairFieldMap = new HashMap<String, String>();
	static {
		// Pairs each signature and compare field with its counterpart in the same row.
		// showBillTree uses it to read the counterpart, e.g. clicking sourcesign reads that row's
		// controlsign, and uses that field to narrow the tree by type.
		pairFieldMap.put("sourcesign", "controlsign");
		pairFieldMap.put("controlsign", "sourcesign");
		pairFieldMap.put("sourcecomp", "controlcomp");
		pairFieldMap.put("controlcomp", "sourcecomp");
	}

	// 切换限价来源单据确认回调标识
	private static final String CHANGESOURCEBILL = "changesourcebill";
	// 切换限价单据确认回调标识
	private static final String CHANGEQUOTEBILL = "changequotebill";

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		// LicenseHelper returns a map. When its isCancel entry is Boolean.TRUE, opening is
		// cancelled and its cancelMessage is shown instead. A null show parameter skips the check
		// entirely.
		super.preOpenForm(e);
		// 许可校验
		if (e.getFormShowParameter() != null) {
			String appId = e.getFormShowParameter().getServiceAppId();
			String formId = ((BaseShowParameter) e.getSource()).getFormId();
			Map<String, Object> result = LicenseHelper.checkLicense(appId, formId);
			if (Boolean.TRUE.equals(result.get("isCancel"))) {
				e.setCancelMessage((String) result.get("cancelMessage"));
				e.setCancel(true);
				return;
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 添加点击事件
		this.addClickListeners(new String[] { "sourcesignname" });
		this.addClickListeners(new String[] { "controlsignname" });
		this.addClickListeners(new String[] { "sourcecompname" });
		this.addClickListeners(new String[] { "controlcompname" });
		this.addClickListeners(new String[] { "sortsignname" });
		// 按钮注册点击事件监听
		this.addItemClickListeners(new String[] { "advcontoolbarap", "advcontoolbarapc" });
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		boolean enabled = true;
		boolean disabled = false;
		// The switches are written between beginInit and endInit, and the data-changed flag is
		// then reset. This turns auto-match on for both entries without a freshly opened scheme
		// counting as edited.
		getModel().beginInit();
		// 设置自动匹配为选中
		getModel().setValue("enablematch", enabled);
		getModel().setValue("enablematchc", enabled);
		getModel().endInit();
		getModel().setDataChanged(disabled);

		// 设置排序方式为必录
		ComboEdit orderEdit = this.getControl("order");
		// The sort order combo is forced to be required on every bind.
		orderEdit.setMustInput(enabled);

		// 设置结束使用按钮不可用
		getView().setEnable(disabled, new String[] { "use" });
		// 设置预置方案不可反审核
		if (Boolean.TRUE.equals(getModel().getValue("ispreset"))) {
			// Preset schemes keep their unaudit button disabled.
			getView().setEnable(disabled, new String[] { "bar_unaudit" });
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 带入组织
		getModel().setValue("org", RequestContext.get().getOrgId());
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control c = (Control) evt.getSource();
		// 来源签署
		if ("sourcesignname".equalsIgnoreCase(c.getKey())) {
			// The first argument is the MATCHFIELDS position of the bill whose fields are offered:
			// 0 reads controlsource, 1 reads controlentity, and 4 (sort) reads controlsource
			// again. The second argument is the field that receives the pick; it also becomes the
			// close callback's action id.
			showBillTree(0, "sourcesign");
		}
		// 限价签署
		if ("controlsignname".equalsIgnoreCase(c.getKey())) {
			showBillTree(1, "controlsign");
		}
		// 来源对比
		if ("sourcecompname".equalsIgnoreCase(c.getKey())) {
			// Compare and sort fields use the filtered tree. Compare fields list only price
			// properties, and sort fields list only integer, decimal and date properties (see
			// isShowField).
			showSimpleBillTree(0, "sourcecomp");
		}
		// 限价对比
		if ("controlcompname".equalsIgnoreCase(c.getKey())) {
			showSimpleBillTree(1, "controlcomp");
		}
		// 限价排序方式
		if ("sortsignname".equalsIgnoreCase(c.getKey())) {
			showSimpleBillTree(4, "sortsign");
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String barItemKey = evt.getItemKey();
		// Auto-match works on one entry per button. The arguments name the entry, the source
		// column that drives the match, and the two control columns it fills.
		if (barItemKey.equalsIgnoreCase("btnautomatch")) {
			autoMatchFields("mappingentry", "sourcesign", "controlsign", "controlsignname");
		} else if (barItemKey.equalsIgnoreCase("btnautomatchc")) {
			autoMatchFields("compareentry", "sourcecomp", "controlcomp", "controlcompname");
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// 变更属性名称
		String key = e.getProperty().getName();
		// 新值
		Object newValue = e.getChangeSet()[0].getNewValue();
		// 旧值
		Object oldValue = e.getChangeSet()[0].getOldValue();
		// 变更字段所在行索引
		int row = e.getChangeSet()[0].getRowIndex();
		switch (key) {
		case "controlsource":
			// 限价来源单据
			DynamicObject sourceEntity = (DynamicObject) oldValue;
			// A null old value means the bill is being chosen for the first time, so nothing needs
			// clearing and no prompt is shown. Otherwise the old bill number is cached so
			// confirmCallBack can put it back if the user answers No.
			if (null != oldValue) {
				getPageCache().put("pricesourceentityOldValue", sourceEntity.get("number").toString());
				confirmSourceChange();
			}

			break;
		case "controlentity":
			// 限价单据
			DynamicObject controlEntity = (DynamicObject) oldValue;
			// Same as the controlsource case, but the old number is cached under
			// priceQuoteOldValue and the check is done by confirmControlChange.
			if (null != oldValue) {
				getPageCache().put("priceQuoteOldValue", controlEntity.get("number").toString());
				confirmControlChange();
			}

			break;
		case "sourcesignname":
			// Emptying the visible caption also clears the stored field key of the same row, so no
			// key stays behind without its caption. A null new value leaves the key untouched.
			if (null != newValue && StringUtils.isEmpty(newValue.toString())) {
				getModel().setValue("sourcesign", null, row);
			}
			break;
		case "controlsignname":
			if (null != newValue && StringUtils.isEmpty(newValue.toString())) {
				getModel().setValue("controlsign", null, row);
			}
			break;
		case "sourcecompname":
			if (null != newValue && StringUtils.isEmpty(newValue.toString())) {
				getModel().setValue("sourcecomp", null, row);
			}
			break;
		case "controlcompname":
			if (null != newValue && StringUtils.isEmpty(newValue.toString())) {
				getModel().setValue("controlcomp", null, row);
			}
			break;
		case "sortsignname":
			// The sort caption uses isBlank, so whitespace-only text also counts as cleared. Both
			// the key and the caption itself are reset to null.
			if (null != newValue && StringUtils.isBlank(newValue.toString())) {
				getModel().setValue("sortsign", null, row);
				getModel().setValue("sortsignname", null, row);
			}
			break;
		case "enablematch":
		case "enablematchc":
			// 切换自动匹配，不改变数据状态
			getModel().setDataChanged(false);
			break;
		default:
			break;
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String key = evt.getCallBackId();
		switch (key) {
		case CHANGESOURCEBILL:
			// Yes clears only the source-side columns in both entries and keeps the control-side
			// picks. It also replaces the sort entry with one empty row, since sort fields are
			// taken from controlsource (MATCHFIELDS[4]).
			if ("Yes".equals(evt.getResultValue())) {
				DynamicObjectCollection mappingEntrys = (DynamicObjectCollection) getModel()
						.getEntryEntity("mappingentry");
				for (int i = 0; i < mappingEntrys.size(); i++) {
					mappingEntrys.get(i).set("sourcesign", null);
					mappingEntrys.get(i).set("sourcesignname", null);
				}
				DynamicObjectCollection compareEntrys = (DynamicObjectCollection) getModel()
						.getEntryEntity("compareentry");
				for (int i = 0; i < compareEntrys.size(); i++) {
					compareEntrys.get(i).set("sourcecomp", null);
					compareEntrys.get(i).set("sourcecompname", null);
				}
				this.getView().updateView("mappingentry");
				this.getView().updateView("compareentry");

				// 清空限价排序方式
				this.getModel().deleteEntryData("controlsortentry");
				this.getModel().createNewEntryRow("controlsortentry");
			} else {
				String pricesourceentityOldValue = (String) getPageCache().get("pricesourceentityOldValue");
				// The bill is restored from its cached number between beginInit and endInit, so
				// the restore is written as initialization rather than as a user edit. The view is
				// then refreshed to show it.
				this.getModel().beginInit();
				this.getModel().setValue("controlsource", pricesourceentityOldValue);
				this.getModel().endInit();
				this.getView().updateView("controlsource");

			}
			break;
		case CHANGEQUOTEBILL:
			// Yes mirrors the source case for the control-side columns. The sort entry is kept
			// because its fields come from controlsource, not from the control bill.
			if ("Yes".equals(evt.getResultValue())) {
				DynamicObjectCollection mappingEntrys = (DynamicObjectCollection) getModel()
						.getEntryEntity("mappingentry");
				for (int i = 0; i < mappingEntrys.size(); i++) {
					mappingEntrys.get(i).set("controlsign", null);
					mappingEntrys.get(i).set("controlsignname", null);
				}
				DynamicObjectCollection compareEntrys = (DynamicObjectCollection) getModel()
						.getEntryEntity("compareentry");
				for (int i = 0; i < compareEntrys.size(); i++) {
					compareEntrys.get(i).set("controlcomp", null);
					compareEntrys.get(i).set("controlcompname", null);
				}
				this.getView().updateView("mappingentry");
				this.getView().updateView("compareentry");

			} else {
				String pricequoteOldValue = (String) getPageCache().get("priceQuoteOldValue");
				this.getModel().beginInit();
				this.getModel().setValue("controlentity", pricequoteOldValue);
				this.getModel().endInit();
				this.getView().updateView("controlentity");

			}
			break;
		default:
			break;
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// 选择字段页面值
		String actionId = e.getActionId();
		// 展开页面值
		Object returnData = e.getReturnData();
		// A missing action id or a null result writes nothing.
		if (StringUtils.isEmpty(actionId) || returnData == null) {
			return;
		}
		// 如果是字段
		if (returnData instanceof String) {
			// 返回字段名称
			String returnDataStr = (String) returnData;
			// 获得特殊字符串分割。
			String[] returnDataArray = returnDataStr.split("\\.");
			// A path whose last segment is billhead, or equals the id of either selected bill,
			// stands for the bill's primary key and is stored as plain id. For example, a
			// selection ending in .billhead is stored as id.
			DynamicObject controlSourceType = (DynamicObject) this.getModel().getValue("controlsource");
			DynamicObject controlType = (DynamicObject) this.getModel().getValue("controlentity");
			if (returnDataArray != null && returnDataArray.length > 0) {
				// 排除id列
				if (null != controlSourceType && controlSourceType.get("id").equals(returnDataArray[returnDataArray.length - 1])) {
					returnData = "id";
					// 排除id列
				} else if ("billhead".equals(returnDataArray[returnDataArray.length - 1])) {
					returnData = "id";
					// 排除id列
				} else if (null != controlType && controlType.get("id").equals(returnDataArray[returnDataArray.length - 1])) {
					returnData = "id";
				}

			}

		}
		// 选择对应的设置值
		if (SELECTFIELDS.indexOf(actionId) >= 0) {
			// Only action ids listed in SELECTFIELDS are written. Their position there gives the
			// MATCHFIELDS index that setCallBackResult uses.
			setCallBackResult(returnData, actionId);
		}
	}

	/**
	 * 显示来源单据树图
	 *
	 * @param index     选择字段角标
	 * @param clickSign 输出字段key
	 */
	private void showSimpleBillTree(int index, String clickSign) {
		// Index 0 or 4 reads controlsource and shows the source-bill message when it is empty; any
		// other index reads controlentity. Without a bill no tree can be built, so the method
		// stops after the tip.
		DynamicObject bill = (DynamicObject) this.getModel().getValue(MATCHFIELDS[index]);
		if ("controlsource".equals(MATCHFIELDS[index])) {
			if (null == bill) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择限价来源单据。", "PriceControlSchemePlugin_0",
						"mpscmm-msbd-pricemodel", new Object[0]));
				return;
			}
		} else {
			if (null == bill) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择限价单据。", "PriceControlSchemePlugin_1",
						"mpscmm-msbd-pricemodel", new Object[0]));
				return;
			}
		}
		String number = bill.getString("number");
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(number);

		// Fields passing isShowField are split into header fields and entry fields. A field counts
		// as an entry field when its parent is not the bill itself and the parent name does not
		// contain lk. Entry fields get a dotted key and caption, e.g. key billentry.price with
		// caption Entry.Price, which buildSimpleFieldsTree later splits on the dot.
		Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
		List<String[]> sortFieldsList = new ArrayList<String[]>();
		List<String[]> sortEntryFieldsList = new ArrayList<String[]>();
		allFields.forEach((k, v) -> {
			// 过滤掉不可见字段
			if (isShowField(v, index)) {
				String parentName = v.getParent().getName();
				// 如果是分录字段
				if (!number.equals(parentName) && !parentName.contains("lk")) {
					String[] strs = new String[2];
					String sourceSign = parentName.concat(".").concat(v.getName());
					String sourceSignName = (v.getParent().getDisplayName()).getLocaleValue().concat(".")
							.concat(v.getDisplayName().getLocaleValue());
					// The logged captions only trace the two ways of building a caption; neither
					// is stored.
					log.info("字段全路径===" + sourceSignName);
					String sourceSignName_origin = EntityParseHelper.buildPropFullCaption(dataEntityType, sourceSign);
					log.info("字段原始全路径===" + sourceSignName_origin);
					strs[0] = sourceSign;
					strs[1] = sourceSignName;
					sortEntryFieldsList.add(strs);
				} else {
					String[] strs = new String[2];
					String sourceSign = v.getName();
					String sourceSignName = v.getDisplayName().getLocaleValue();
					log.info("字段全路径===" + sourceSignName);
					String sourceSignName_origin = EntityParseHelper.buildPropFullCaption(dataEntityType, sourceSign);
					log.info("字段原始全路径===" + sourceSignName_origin);
					strs[0] = sourceSign;
					strs[1] = sourceSignName;
					sortFieldsList.add(strs);
				}
			}
		});
		// Header fields are listed first so they appear before the entry groups. An empty list
		// means the bill has no field of the wanted type, and that is reported instead of opening
		// an empty selector.
		List<String[]> allSortFieldsList = new ArrayList<String[]>(sortFieldsList.size() + sortEntryFieldsList.size());
		allSortFieldsList.addAll(sortFieldsList);
		allSortFieldsList.addAll(sortEntryFieldsList);
		if (allSortFieldsList.size() != 0) {
			buildSimpleFieldsTree(allSortFieldsList, index, clickSign);
		} else {
			this.getView()
					.showTipNotification(ResManager.loadKDString("没有可选择的字段：字段必须是数值型或日期型。", "PriceControlSchemePlugin_2",
							"mpscmm-msbd-pricemodel", new Object[0]));
		}
	}

	/**
	 * 组装字段树
	 *
	 * @param allSortFieldsList 字段标识与名称列表
	 * @param index             选择字段角标
	 * @param clickSign         输出字段key
	 */
	private void buildSimpleFieldsTree(List<String[]> allSortFieldsList, int index, String clickSign) {
		// 获取单据
		DynamicObject priceSource = (DynamicObject) this.getModel().getValue(MATCHFIELDS[index]);
		// The root node is the bill itself, keyed by its number. Keys with one segment become
		// direct children. Keys with two segments become grandchildren under one node per entry;
		// entryNumbers records which entries already have a node so each entry node is created
		// once.
		String rootName = priceSource.getString("name");
		String rootNumber = priceSource.getString("number");
		// 创建一个根节点
		TreeNode root = new TreeNode();
		root.setId(rootNumber);
		root.setText(rootName);
		ArrayList<String> entryNumbers = new ArrayList<String>();
		for (String[] sortFields : allSortFieldsList) {
			String nodeNumber = sortFields[0];
			String nodeName = sortFields[1];
			String[] splitNumber = nodeNumber.split("\\.");
			if (splitNumber.length == 1) {
				TreeNode child = new TreeNode();
				child.setText(nodeName);
				child.setId(nodeNumber);
				root.addChild(child);
			} else if (splitNumber.length > 1) {
				String[] splitName = nodeName.split("\\.");
				// 分录已存在
				if (entryNumbers.contains(splitNumber[0])) {
					// 取已有的分录节点
					TreeNode child = root.getTreeNodeByText(splitName[0], 1);
					// The existing entry node is looked up by its caption at level 1, not by its
					// key.
					TreeNode grandSon = new TreeNode();
					grandSon.setId(splitNumber[1]);
					grandSon.setText(splitName[1]);
					child.addChild(grandSon);
				} else {
					// 分录第一次出现
					// 新增一个child节点
					TreeNode child = new TreeNode();
					child.setText(splitName[0]);
					child.setId(splitNumber[0]);
					root.addChild(child);
					// 插入一个子节点
					TreeNode grandSon = new TreeNode();
					grandSon.setId(splitNumber[1]);
					grandSon.setText(splitName[1]);
					child.addChild(grandSon);
					// 添加子节点表名
					entryNumbers.add(splitNumber[0]);
				}

			}
		}
		// The root is opened so its children are visible. When no child was added, the selector is
		// not shown.
		root.setIsOpened(true);
		if (root.getChildren() == null) {
			return;
		}

		showSrcFieldForm(root, clickSign);
	}

	/**
	 * 显示来源单据树图
	 *
	 * @param index     选择字段角标
	 * @param clickSign 输出字段key
	 */
	public void showBillTree(int index, String clickSign) {
		// 自动匹配
		Boolean enablematch = (Boolean) this.getModel().getValue("enablematch");
		// The current row is always read from mappingentry, since this tree only serves the
		// signature fields of that entry.
		String entryName = "mappingentry";

		// 获取限价来源单据
		DynamicObject bill = (DynamicObject) this.getModel().getValue(MATCHFIELDS[index]);
		if ("controlsource".equals(MATCHFIELDS[index])) {
			if (null == bill) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择限价来源单据。", "PriceControlSchemePlugin_0",
						"mpscmm-msbd-pricemodel", new Object[0]));
				return;
			}
		} else {
			if (null == bill) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择限价单据。", "PriceControlSchemePlugin_1",
						"mpscmm-msbd-pricemodel", new Object[0]));
				return;
			}
		}

		// 获取来源单据信息
		DynamicObject sourceBillInfo = (DynamicObject) this.getModel().getValue(MATCHFIELDS[index]);
		// The tree's source and target come from MATCHFIELDS[index] and MATCHFIELDS[index + 1].
		// For index 0 the tree lists controlsource fields matched against controlentity; for index
		// 1 it lists controlentity fields matched against controlsource.
		String sourceNumber = sourceBillInfo.getString("number");
		MainEntityType sourceEntityType = MetadataServiceHelper.getDataEntityType(sourceNumber);

		// 获取限价单据信息
		DynamicObject targetBillInfo = (DynamicObject) this.getModel().getValue(MATCHFIELDS[index + 1]);
		MainEntityType targetEntityType = null;
		String targetFieldValue = null;
		// 限价单据
		if (targetBillInfo != null) {
			String targetNumber = targetBillInfo.getString("number");
			targetEntityType = MetadataServiceHelper.getDataEntityType(targetNumber);
			// The counterpart field of the current row is read only when the other bill is chosen.
			// Its value decides whether the tree is filtered by type.
			int row = getModel().getEntryCurrentRowIndex(entryName);
			targetFieldValue = (String) this.getModel().getValue(pairFieldMap.get(clickSign), row);
		}
		// 是否包含主键字段
		boolean includePKField = true;
		// 实体没有别名时不包含主键字段
		if (StringUtils.isEmpty(sourceEntityType.getAlias())) {
			// An entity without an alias is built without its primary key field.
			includePKField = false;
		}

		TreeNode treeNode;

		// Three cases give the full property tree: no counterpart chosen, the counterpart not
		// found on the target, or auto-match switched off. Only with auto-match on and the
		// counterpart found are the offered fields limited to a matching type. A LongProp
		// counterpart accepts both LongProp and BigIntProp source fields.
		if (targetFieldValue != null && !"".equals(targetFieldValue)) {
			// 目标字段取第2级
			targetFieldValue = this.subEntryField(targetFieldValue, targetEntityType);
			IDataEntityProperty targetProperty = DataSetHelper.findPropertys(targetEntityType, targetFieldValue);
			if (targetProperty == null) {
				// 目标字段不存在
				PropTreeBuildOption option = new PropTreeBuildOption();
				option.setIncludePKField(includePKField);
				option.setOnlyPhysicsField(false);
				treeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceEntityType, option);
			} else if (enablematch) {
				// 只显示跟目标字段类型相同的字段
				BillTreeBuildParameter parameter = new BillTreeBuildParameter(sourceEntityType, null, targetProperty);
				parameter.setIncludePKField(includePKField);
				parameter.setOnlyPhysicsField(false);
				if (targetProperty instanceof LongProp) {
					PropTreeBuildOption option = new PropTreeBuildOption(null, LongProp.class);
					option.addMatchedClassTypes(BigIntProp.class);
					option.setOnlyPhysicsField(false);
					option.setIncludePKField(includePKField);
					treeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceEntityType, option);
				} else {
					treeNode = EntityParseHelper.buildBillTreeNodes(parameter);
				}
			} else {
				PropTreeBuildOption option = new PropTreeBuildOption();
				option.setIncludePKField(includePKField);
				option.setOnlyPhysicsField(false);
				treeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceEntityType, option);
			}
		} else {
			// 目标字段未选择
			PropTreeBuildOption option = new PropTreeBuildOption();
			option.setIncludePKField(includePKField);
			option.setOnlyPhysicsField(false);
			treeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceEntityType, option);
		}
		// 移除.id节点
		removeIDNodeFromTree(treeNode, sourceEntityType);
		// Header-level .id nodes are pruned and material nodes relabelled before the tree is
		// handed to the selector.
		showSrcFieldForm(treeNode, clickSign);
	}

	// 显示字段选择页面
	private void showSrcFieldForm(TreeNode billNode, String clickSign) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(FORMID_SELECTFIELD);
		// The tree goes to the modal selector as JSON in its custom parameters. The close callback
		// carries clickSign as its action id, which closedCallBack uses to know which field to
		// fill.
		String nodesJson = SerializationUtils.toJsonString(billNode);
		showParameter.getCustomParams().put(SOURCETREENODES, nodesJson);
		// 创建返回页面
		showParameter.setCloseCallBack(new CloseCallBack(this, clickSign));
		// 对话框类型
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);

	}

	private void setCallBackResult(Object returnData, String actionID) {
		// The action id's position in SELECTFIELDS selects the bill. sourcesign (0), sourcecomp
		// (2) and sortsign (4) read controlsource; controlsign (1) and controlcomp (3) read
		// controlentity.
		int index = SELECTFIELDS.indexOf(actionID);
		String fieldId = returnData.toString();
		Object srcBill = getModel().getValue(MATCHFIELDS[index]);
		// The bill's primary key is used as the entity number when its metadata is loaded.
		String srcBillId = (String) ((DynamicObject) srcBill).getPkValue();
		MainEntityType srcBillMainType = MetadataServiceHelper.getDataEntityType(srcBillId);
		// 获得字段全路径名称。
		String fieldCaption = EntityParseHelper.buildPropFullCaption(srcBillMainType, fieldId);
		// When the first segment is a property of the bill, the names of its parents are prefixed
		// so the stored key holds the full entry path, e.g. qty inside billentry becomes
		// billentry.qty.
		String[] split = fieldId.split("\\.");
		// 获得字段
		String tempFieldId = split[0];
		// 寻找字段属性
		IDataEntityProperty findProperty = srcBillMainType.findProperty(tempFieldId);
		// 如果查到字段
		if (null != findProperty) {
			// 获得父级名称。
			String parentName = findProperty.getParent().getName();
			fieldId = getEntryFullField(srcBillMainType, fieldId, srcBillId, parentName);
		}
		String[] fieldIds = fieldId.split("\\.");
		// The row written is the current row of whichever entry owns the target field, so mapping,
		// compare and sort selections each land in their own grid.
		String entryName = ((IDataEntityProperty) this.getModel().getDataEntityType().getAllFields().get(actionID))
				.getParent().getName();
		int row = this.getModel().getEntryCurrentRowIndex(entryName);
		// 如果是源签署或者是限价签署 并且选择的字段超过四级
		if ((index == 0 || index == 1) && fieldIds != null && fieldIds.length > 4) {
			throw new KDBizException(ResManager.loadKDString("请选择小于四级的字段。", "PriceControlSchemePlugin_3", "mpscmm-msbd-pricemodel", new Object[0]));
		} else {
			this.getModel().setValue(actionID, fieldId, row);
			this.getModel().setValue(new StringBuilder(actionID).append("name").toString(), fieldCaption, row);
		}

	}

	/**
	 * 自动匹配字段
	 *
	 * @param entry           分录key
	 * @param sourceSign      来源签署key
	 * @param controlSign     限价签署key
	 * @param controlSignName 限价签署名称key
	 */
	public void autoMatchFields(String entry, String sourceSign, String controlSign, String controlSignName) {
		// 获取限价来源单据与限价单据
		DynamicObject source = (DynamicObject) this.getModel().getValue("controlsource");
		DynamicObject target = (DynamicObject) this.getModel().getValue("controlentity");
		// Nothing is matched unless both bills are chosen. Both metadata objects are read once,
		// before the row loop.
		if (source != null && target != null) {
			String sourceNumber = source.getString("number");
			String targetNumber = target.getString("number");
			// 获取单据元数据
			MainEntityType srcMainType = EntityMetadataCache.getDataEntityType(sourceNumber);
			MainEntityType tgtMainType = EntityMetadataCache.getDataEntityType(targetNumber);
			// 获取分录行数
			int rowCount = this.getModel().getEntryRowCount(entry);
			for (int rowIndex = 0;; rowIndex++) {
				// 循环结束条件
				if (rowIndex >= rowCount) {
					break;
				}
				// 来源的字段key
				String sourceFieldKey = (String) this.getModel().getValue(sourceSign, rowIndex);
				// Rows without a source key are skipped. Rows whose control key is already filled
				// are left as they are.
				if (StringUtils.isBlank(sourceFieldKey)) {
					continue;
				}
				// 限价的字段key
				String targetFieldKey = (String) this.getModel().getValue(controlSign, rowIndex);
				// 已录入,则不再更新
				if (StringUtils.isNotBlank(targetFieldKey)) {
					continue;
				}
				// Leading entry segments are skipped and the first non-entry segment is matched,
				// e.g. billentry.materialid.number yields materialid. If every segment is an
				// entry, the last one is used.
				String[] split = sourceFieldKey.split("\\.");
				String tempSourceFieldKey = sourceFieldKey;
				for (String part : split) {
					tempSourceFieldKey = part;
					// 跳过分录段，取第一个非分录段作为字段key
					if (!(srcMainType.findProperty(part) instanceof EntryProp)) {
						break;
					}
				}
				DynamicProperty sourceField = (DynamicProperty) srcMainType.findProperty(tempSourceFieldKey);
				// 在目标中查找相同的字段key
				DynamicProperty targetField = (DynamicProperty) tgtMainType.findProperty(tempSourceFieldKey);
				// 如果查找不到字段 就去掉字段key末尾的id再查找
				if (tempSourceFieldKey.endsWith("id") && targetField == null) {
					tempSourceFieldKey = tempSourceFieldKey.substring(0, tempSourceFieldKey.length() - 2);
					targetField = (DynamicProperty) tgtMainType.findProperty(tempSourceFieldKey);
				}
				// 来源签署、限价签署字段类型不一样
				if (targetField == null || !targetField.getClass().isInstance(sourceField)) {
					continue;
				}
				// 如果签署字段别名为空，也不需要获取
				if (StringUtils.isBlank(sourceField.getAlias())) {
					continue;
				}
				// The written key is the target field's full entry path from getEntryFullField.
				// Its caption is built from the target property.
				String fieldId = targetField.getName();
				IDataEntityProperty findProperty = tgtMainType.findProperty(fieldId);
				if (null != findProperty) {
					String parentName = findProperty.getParent().getName();
					fieldId = getEntryFullField(tgtMainType, fieldId, targetNumber, parentName);
				}
				// 获取字段多语全路径名称
				String targetFieldName = EntityParseHelper.buildPropFullCaption(targetField);
				this.getModel().setValue(controlSign, fieldId, rowIndex);
				this.getModel().setValue(controlSignName, targetFieldName, rowIndex);
			}

		}
	}

	/**
	 * 获取子表上的单据字段
	 *
	 * @param fieldKey 字段
	 * @param mainType 单据元数据
	 * @return 子表上的字段
	 */
	private String subEntryField(String fieldKey, MainEntityType mainType) {
		// Without target metadata the key is returned unchanged. Only the first segment is
		// stripped, and only when it is an entry: billentry.material.number becomes
		// material.number, while material.number stays as it is.
		if (mainType == null) {
			return fieldKey;
		}
		String[] split = fieldKey.split("\\.");
		if (split.length > 1) {
			// 目标字段的第一个部分是否分录
			IDataEntityProperty tempProperty = mainType.findProperty(split[0]);
			boolean isEntry = tempProperty instanceof EntryProp;
			if (isEntry) {
				List<String> list = new ArrayList<String>(split.length);
				for (int i = 0; i < split.length; i++) {
					list.add(split[i]);
				}
				list.remove(0);
				fieldKey = StringUtils.join(list.toArray(), ".");
			}
		}
		return fieldKey;
	}

	/**
	 * 移除根和分录的.id 字段
	 *
	 * @param treeNode   字段树节点
	 * @param entityType 单据元数据
	 */
	private void removeIDNodeFromTree(TreeNode treeNode, MainEntityType entityType) {
		// Children are walked from last to first, so removing one does not shift the ones still to
		// be visited. A node whose id ends in .id is dropped unless its parent resolves to an
		// entry, which keeps entry row ids selectable.
		if (treeNode.getChildren() != null && treeNode.getChildren().size() > 0) {
			IDataEntityProperty property;
			TreeNode childNode;
			int size = treeNode.getChildren().size();
			for (int i = size - 1; i >= 0; i--) {
				childNode = treeNode.getChildren().get(i);
				IDataEntityProperty parentProperty;
				// 分录下的.id字段要保留
				if (childNode.getId().endsWith(".id")
						&& !((parentProperty = DataSetHelper.findPropertys(entityType, childNode.getParentid())) instanceof EntryProp)) {
					treeNode.getChildren().remove(i);
				} else {
					property = DataSetHelper.findPropertys(entityType, childNode.getId());
					// 如果是物料类型
					if (property instanceof MaterielProp) {
						String baseEntityId = ((MaterielProp) property).getBaseEntityId();
						// 如果是物料信息
						if ("bd_materialinventoryinfo".equals(baseEntityId) || "bd_materialpurchaseinfo".equals(baseEntityId)
								|| "bd_materialsalinfo".equals(baseEntityId)) {
							// 添加后缀
							MainEntityType materialEntity = MetadataServiceHelper.getDataEntityType(baseEntityId);
							String materialExtraName = new StringBuilder("(").append((materialEntity.getDisplayName()).toString())
									.append(")").toString();
							// 展示(XXX)
							childNode.setText(new StringBuilder(childNode.getText()).append(materialExtraName).toString());
							int subSize = childNode.getChildren().size();
							TreeNode subChildNode;
							String parentID = childNode.getId();
							// 移除number、name、id相关属性
							for (int j = subSize - 1; j >= 0; j--) {
								subChildNode = childNode.getChildren().get(j);
								if (new StringBuilder(parentID).append(".number").toString().equals(subChildNode.getId())) {
									childNode.getChildren().remove(j);
								} else if (new StringBuilder(parentID).append(".name").toString().equals(subChildNode.getId())) {
									childNode.getChildren().remove(j);
								} else if (new StringBuilder(parentID).append(".id").toString().equals(subChildNode.getId())) {
									childNode.getChildren().remove(j);
								}
								property = DataSetHelper.findPropertys(entityType, subChildNode.getId());

								if (property instanceof MasterBasedataProp) {
									String subBaseEntityId = ((MasterBasedataProp) property).getBaseEntityId();
									if ("bd_material".equals(subBaseEntityId)) {
										String subMaterialExtraName = ResManager.loadKDString("物料主数据", "PriceControlSchemePlugin_4", "mpscmm-msbd-pricemodel", new Object[0]);
										subChildNode.setText(new StringBuilder(subChildNode.getText()).append("(")
												.append(subMaterialExtraName).append(")").toString());
									}
								}

							}
							// 递归移除
							removeIDNodeFromTree(childNode, entityType);
						} else if ("bd_material".equals(baseEntityId)) {
							String subMaterialExtraName = ResManager.loadKDString("物料主数据", "PriceControlSchemePlugin_4", "mpscmm-msbd-pricemodel", new Object[0]);
							String materialExtraName = new StringBuilder("(").append(subMaterialExtraName).append(")").toString();
							// 展示(物料主数据)
							childNode.setText(new StringBuilder(childNode.getText()).append(materialExtraName).toString());
							removeIDNodeFromTree(childNode, entityType);
						}
					} else {
						// Every other node is searched recursively, so .id pruning reaches every
						// level of the tree.
						removeIDNodeFromTree(childNode, entityType);
					}
				}
			}
		}
	}

	/**
	 * 获取分录全字段
	 *
	 * @param tgtMainType 限价实体字段
	 * @param fieldId     字段id
	 * @param srcBillId   父级字段
	 * @param parentName  父级名称
	 * @return 带分录路径的字段
	 */
	private String getEntryFullField(MainEntityType tgtMainType, String fieldId, String srcBillId, String parentName) {
		IDataEntityProperty parentProp;
		// Walks up the parents, prefixing each name, until the parent name equals srcBillId or a
		// property has no parent. For example, qty in subentry inside billentry gives
		// subentry.qty, then billentry.subentry.qty, and stops once the next parent is the bill.
		while (!srcBillId.equals(parentName)) {
			fieldId = parentName.concat(".").concat(fieldId);
			parentProp = tgtMainType.findProperty(parentName);
			// 如果已经到头了
			if (null == parentProp.getParent()) {
				break;
			}
			// 取上一级名称
			parentName = parentProp.getParent().getName();
		}
		return fieldId;
	}

	/**
	 * 确认切换限价来源单据控件，该事件与清除事件一样
	 */

	private void confirmSourceChange() {
		// 判断是否选中
		DynamicObjectCollection mappingEntry = (DynamicObjectCollection) this.getModel().getEntryEntity("mappingentry");
		DynamicObjectCollection compareEntry = (DynamicObjectCollection) this.getModel().getEntryEntity("compareentry");
		// 1.判断是否选中或者输入信息。
		// 1.1来源签署或限价签署不为空，或限价排序方式分录行数大于0
		if ((mappingEntry.size() > 0 && confirmMappingField("mappingentry", "sourcesign", "controlsign"))
				|| (compareEntry.size() > 0 && confirmMappingField("compareentry", "sourcecomp", "controlcomp"))
				|| this.getModel().getEntryRowCount("controlsortentry") > 0) {
			ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(CHANGESOURCEBILL, this);
			this.getView().showConfirm(ResManager.loadKDString("切换或清除“限价来源单据”将会清空“字段映射.限价来源字段”、“字段比较.限价来源字段”和“限价排序”，是否继续修改？", "PriceControlSchemePlugin_5", "mpscmm-msbd-pricemodel", new Object[0]),
					MessageBoxOptions.YesNo, confirmCallBack);
		}

	}

	/**
	 * 确认切换限价单据控件，该事件与清除事件一样
	 */

	private void confirmControlChange() {
		// 判断是否选中
		DynamicObjectCollection mappingEntry = (DynamicObjectCollection) this.getModel().getEntryEntity("mappingentry");
		DynamicObjectCollection compareEntry = (DynamicObjectCollection) this.getModel().getEntryEntity("compareentry");
		// 1.判断是否选中或者输入信息。
		// 1.1来源签署或限价签署不为空
		if ((mappingEntry.size() > 0 && confirmMappingField("mappingentry", "sourcesign", "controlsign"))
				|| (compareEntry.size() > 0 && confirmMappingField("compareentry", "sourcecomp", "controlcomp"))) {
			ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(CHANGEQUOTEBILL, this);
			this.getView().showConfirm(ResManager.loadKDString("切换或清除“限价单据”将会清空“字段映射.限价单据字段”及“字段比较.限价单据字段”，是否继续修改？", "PriceControlSchemePlugin_6", "mpscmm-msbd-pricemodel", new Object[0]),
					MessageBoxOptions.YesNo, confirmCallBack);
		}

	}

	/**
	 * 确认单据类型改变
	 * 
	 * @return 分录中是否已有签署字段
	 */
	private Boolean confirmMappingField(String entryName, String sourceSign, String controlSign) {
		DynamicObjectCollection mappingEntry = (DynamicObjectCollection) this.getModel().getEntryEntity(entryName);
		// Returns true at the first row where either key is non-blank. An empty entry returns
		// false.
		for (DynamicObject entry : mappingEntry) {
			String source = entry.getString(sourceSign);
			String control = entry.getString(controlSign);
			if (StringUtils.isNotBlank(source) || StringUtils.isNotBlank(control)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 过滤不可见的字段
	 * 
	 * @param property 字段
	 * @param index    字段角标
	 * @return 判断
	 */
	private boolean isShowField(IDataEntityProperty property, int index) {
		Class<?> propertyType = property.getPropertyType();
		// Index 4 (sort) accepts properties whose type is Integer, BigDecimal or Date, or a
		// subclass of one. Every other index accepts only price properties.
		if (4 == index) {
			return Integer.class.isAssignableFrom(propertyType) || BigDecimal.class.isAssignableFrom(propertyType) || Date.class.isAssignableFrom(propertyType);
		} else {
			return property instanceof PriceProp;
		}

	}

}
