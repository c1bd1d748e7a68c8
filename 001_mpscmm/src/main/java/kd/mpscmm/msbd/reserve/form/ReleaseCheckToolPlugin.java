/*
 * Form plugin for a check tool that walks one outbound bill through the reserve-release steps and
 * shows why a release would or would not happen. Clicking the check button reads the chosen bill
 * type, operation and bill number. It then checks, in order, the release column mapping, any
 * existing release record, the release service configuration, the enabled release rules and the
 * matching reserve records. Each step fills a model field and reveals its own result panel, and
 * the first failing step ends the run, so later panels stay hidden. Changing the bill type refills
 * the operation dropdown, and hyperlinks in the four result grids open the referenced mapping,
 * rule or reserve record read-only.
 */
package kd.mpscmm.msbd.reserve.form;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReleaseHelper;
import kd.mpscmm.msbd.reserve.business.ReserveServiceCfgFilterHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.business.record.RecordReleaseModle;

/** 出库预留释放检查工具表单插件
 * 
 * <br>1. 检测是否配置了预留映射；
 * <br>2. 检测是否可以匹配到服务；
 * <br>3. 检测是否可以匹配到预留规则；
 * <br>4. 检测是否可以匹配到预留记录。
 */
public class ReleaseCheckToolPlugin extends AbstractFormPlugin implements HyperLinkClickListener{

	/**
	 * Used only to log the exception caught at the end of click.
	 */
	private static Log logger = LogFactory.getLog(ReleaseCheckToolPlugin.class);
	/** 出库单据操作 */
	private static final String BILLOPERATION = "billoperation";
	/** 出库单据对象 */
	private static final String BILLOBJECT = "billobject";
	
	/**
	 * Registers the check button and the four result grids for hyperlink clicks; a grid not
	 * registered here never raises hyperLinkClick, so these keys must match the entry names that
	 * hyperLinkClick passes to showForm.
	 */
	@Override
	public void registerListener(final EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "bt_check" });
		// 本单据查看其他单据
		EntryGrid entryGrid = getView().getControl("matchentry1");
        entryGrid.addHyperClickListener(this);
        
        EntryGrid entryGrid1 = getView().getControl("ruleentry");
        entryGrid1.addHyperClickListener(this);
        
        EntryGrid entryGrid2 = getView().getControl("entryentity");
        entryGrid2.addHyperClickListener(this);

        EntryGrid entryGrid3 = getView().getControl("matchentry");
        entryGrid3.addHyperClickListener(this);
	}
	
	/**
	 * Hides every result panel on a new form so nothing shows before the first check; click hides
	 * the same list again at the start of each run.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// 隐藏检查结果面板
		getView().setVisible(false, new String[] { "mapflex", "serviceflex", "ruleflex", "recordflex", "releaseflex", "resultinfoflex", "userecordflex"});
	}

	/**
	 * Each check writes its message into a model field and shows its panel; returning early leaves
	 * the later panels hidden, so the visible panels show how far the bill got.
	 */
	@Override
	public void click(final EventObject evt) {
		// 隐藏上次的检查结果
		getView().setVisible(false, new String[] { "mapflex", "serviceflex", "ruleflex", "recordflex", "releaseflex", "resultinfoflex", "userecordflex"});
		String billName = null;
		try {
			// The three inputs are checked in order; the first missing one shows an error
			// notification and ends the run with no panel revealed.
			DynamicObject billObj = (DynamicObject) this.getModel().getValue(BILLOBJECT);
			if (billObj == null) {
				getView().showErrorNotification(
						ResManager.loadKDString("单据对象不能为空。", "ReleaseCheckToolPlugin_1", "mpscmm-mscommon-reserve", new Object[0]));
				return;
			}
			String opName = (String) this.getModel().getValue(BILLOPERATION);
			if (opName == null) {
				getView().showErrorNotification(
						ResManager.loadKDString("单据操作不能为空。", "ReleaseCheckToolPlugin_8", "mpscmm-mscommon-reserve", new Object[0]));
				return;
			}
			String billNum = (String) this.getModel().getValue("billno");
			if ("".equals(billNum)) {
				getView().showErrorNotification(
						ResManager.loadKDString("单据编号不能为空。", "ReleaseCheckToolPlugin_2", "mpscmm-mscommon-reserve", new Object[0]));
				return;
			}
			
			// The bill type's number is used as the entity name when loading the bill and as the
			// key when looking up the mapping, services and rules.
			billName = billObj.getString("number");
			// 获取配置的预留映射配置
			ColsMap releaseBillColMap = ColsMapHelper.findReleaseBillColMap(billName);
			// balColMap maps the tool's standard field keys to this bill type's own fields;
			// without a "billno" entry the typed number cannot be matched, so the run stops with a
			// configuration message.
			Map<String, String> balColMap = releaseBillColMap.getBalColMap();
			// 验证映射是否包含关键标识对应字段
			if (balColMap.get("billno") == null) {
				this.getModel().setValue("finalresult", String.format(ResManager.loadKDString("预留释放映射配置必须包含以下字段：%1$s", "ReserveService_7", "mpscmm-mscommon-reserve", new Object[0]), "billno"));
				getView().setVisible(true, new String[] { "resultinfoflex" });
				return;
			}
			// The typed number is compared against whatever bill field the mapping names for
			// "billno", not a fixed field.
			QFilter releaseBillFilter = new QFilter(balColMap.get("billno"), "=", billNum);
			DynamicObject releaseBill = BusinessDataServiceHelper.loadSingle(billName, releaseBillFilter.toArray());
			if (releaseBill == null) {
				getView().showErrorNotification(
						ResManager.loadKDString("该单据不存在。", "ReleaseCheckToolPlugin_3", "mpscmm-mscommon-reserve", new Object[0]));
				return;
			}
			// Virtual bills end the run with an error before any release checks.
			if (releaseBill.getBoolean("isvirtualbill")) {
				getView().showErrorNotification(
						ResManager.loadKDString("虚单不允许释放。", "ReleaseCheckToolPlugin_16", "mpscmm-mscommon-reserve", new Object[0]));
				return;
			}
			// 查询是否存在释放记录，存在则说明已经释放成功
			Long[] idArr = new Long[] { releaseBill.getLong("id") };
	        QFilter releaseFilter = new QFilter("billid", "in", idArr);
	        releaseFilter = releaseFilter.and("deletestatus", "!=", "1");
	        if (QueryServiceHelper.exists("msmod_release_record", releaseFilter.toArray())) {
	        	this.getModel().setValue("finalresult", ResManager.loadKDString("该单据已成功释放预留记录并出库。", "ReleaseCheckToolPlugin_4", "mpscmm-mscommon-reserve", new Object[0]));
	        	getView().setVisible(true, new String[] {"resultinfoflex"});
	            return;
	        }
	        // 验证映射必填字段
			List<String> mustSetFieldList = Collections.singletonList("entryentity.baseqty");
			StringBuilder sb = new StringBuilder();
			for (String field : mustSetFieldList) {
				if (balColMap.get(field) == null) {
					sb.append(field).append(',');
				}
			}
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
				this.getModel().setValue("finalresult", String.format(ResManager.loadKDString("预留释放映射配置必须包含以下字段：%1$s", "ReserveService_7", "mpscmm-mscommon-reserve", new Object[0]), sb));
				getView().setVisible(true, new String[] { "resultinfoflex" });
				return;
			}
			// With the mapping accepted, the matched-mapping grid is shown and the no-mapping grid
			// used by the catch block is hidden.
			getView().setVisible(true, new String[] { "mapflex", "matchentry1" });
			getView().setVisible(false, new String[] { "matchentry2" });
			
			this.getModel().setValue("maptype", ResManager.loadKDString("预留释放模型", "ReleaseCheckToolPlugin_9", "mpscmm-mscommon-reserve", new Object[0]));
			this.getModel().setValue("mapnumber", releaseBillColMap.getMapNumber());
			this.getModel().setValue("mapname", releaseBillColMap.getMapName());
			this.getModel().setValue("mapid", releaseBillColMap.getMapId());
			// 查看是否匹配到预留服务
			DynamicObject[] validateReleaseBillArray = this.checkService(opName, billName, releaseBill);
			if (validateReleaseBillArray == null) {
				return;
			}
			// 查看是否匹配到预留规则
			List<Object> realIdList = new ArrayList<>(8);
			DynamicObject releaseRule = null;
			QFilter fs = new QFilter("release_bill", "=", billName);
            fs.and("enable", "=", "1");
            // Only enabled rules whose release_bill is this bill type are loaded, keyed by rule
            // id.
            Map<Object, DynamicObject> releaseRuleMap = BusinessDataServiceHelper.loadFromCache("msmod_release_rule", fs.toArray());
            if (releaseRuleMap == null || releaseRuleMap.size() == 0) {
            	// 可视化错误原因
        		getView().setVisible(true, new String[] {"ruleflex"});
    			getView().setVisible(true, new String[] { "ruleentry1" });
            	this.getModel().setValue("ruleresult", String.format(ResManager.loadKDString("单据对象 %1$s 没有可用的预留释放规则，将按照 单据分录关系 释放对应的预留记录。", "ReleaseCheckToolPlugin_10", "mpscmm-mscommon-reserve", new Object[0]), billName));
				getView().setVisible(false, new String[] { "ruleentry", "rinfo1"});
            	// With no rule, the whole bill's id is matched by its entry relationships, and a
            	// true result from mergeReserveRecord ends the run before the final message.
            	realIdList.add(releaseBill.getLong("id"));
            	// 预留记录合并检测
            	if (mergeReserveRecord(billName, realIdList, releaseRule, this.getView())) return;
            } else {
            	// 按照释放规则进行处理
            	Map<Object, List<Object>> ruleBillListMap = ReleaseHelper.getValidateReleaseIdListMap(
        				Collections.singletonList(releaseBill), releaseRuleMap);
                // The helper groups the qualifying bill ids by rule id. The loop keeps the rule
                // and id list of the last entry it visits. If no rule's filter accepts the bill,
                // the map has no entries, realIdList stays empty and releaseRule stays null.
                for (Map.Entry<Object, List<Object>> entry : ruleBillListMap.entrySet()) {
                    Object ruleId = entry.getKey();
                    releaseRule = releaseRuleMap.get(ruleId);
                    realIdList = entry.getValue();
                }
                // An empty id list means the bill passed no rule's filter; the result panel is
                // hidden, its text set and then shown again.
                if (realIdList.size() == 0) {
                	// 可视化错误原因
            		getView().setVisible(false, new String[] { "resultinfoflex" });
                	this.getModel().setValue("finalresult", ResManager.loadKDString("单据不符合预留释放规则的过滤条件，请检查释放规则过滤条件对应的单据值。", "ReleaseCheckToolPlugin_11", "mpscmm-mscommon-reserve", new Object[0]));
                	// 异常反馈
            		getView().setVisible(true, new String[] { "resultinfoflex" });
                    return;
                }
                // Fills the rule panel; the stored ruleid is what the rulenumber hyperlink later
                // opens.
                if (releaseRule != null) {
                	getView().setVisible(true, new String[] { "ruleflex" });
                	this.getModel().setValue("rulenumber", releaseRule.getString("number"));
                    this.getModel().setValue("rulename", releaseRule.getString("name"));
                    this.getModel().setValue("ruleid", releaseRule.getLong("id"));
                    getView().setVisible(false, new String[] { "rinfo1","ruleentry1" });
        			getView().setVisible(true, new String[] { "ruleentry"});
                }
        		// 预留记录合并检测
                if (mergeReserveRecord(billName, realIdList, releaseRule, this.getView())) return;
            }
            // 统计结果
            this.getModel().setValue("finalresult", ResManager.loadKDString("出库预留释放检查完成。当预留释放单据执行出库预留释放服务时，将按照预留释放规则的预留字段和释放单据字段的匹配关系，释放相应的预留记录。", "ReleaseCheckToolPlugin_12", "mpscmm-mscommon-reserve", new Object[0]));
    		// Reached only when the mapping, service, rule and reserve-record checks have all
    		// passed.
    		getView().setVisible(true, new String[] { "resultinfoflex" });
		}
		catch (Exception e) {
			// Any exception from the steps above ends here and is reported as a missing mapping in
			// matchentry2. billName is still null if the failure came before the bill type was
			// read.
			logger.error(e);
			this.getModel().setValue("nomap", String.format(ResManager.loadKDString("单据对象 %1$s 没有匹配到可用的预留映射配置，请前往 预留映射配置菜单 进行检查。", "ReleaseCheckToolPlugin_15", "mpscmm-mscommon-reserve", new Object[0]), billName));
			// 异常反馈
			getView().setVisible(true, new String[] { "matchentry2", "mapflex" }); 
			getView().setVisible(false, new String[] { "matchentry1"});
		}
	}

	/** 预留记录合并检测
	 * @return 没有匹配到预留记录时返回 true
	 */
	private boolean mergeReserveRecord(String billName, List<Object> realIdList, DynamicObject releaseRule, IFormView formView) {
		// Shows the record panel before matching, then builds a RecordReleaseModle for these ids
		// and rule and passes it the view; an empty match list returns true so click stops.
		getView().setVisible(true, new String[] { "recordflex" });
		RecordReleaseModle releaseModel = RecordReleaseModle.getInstance(billName, realIdList, releaseRule);
		List<DynamicObject> matchReleaseRecord = releaseModel.matchReleaseRecordForCheck(formView);
		return matchReleaseRecord.size() == 0;
	}

	/** 验证预留释放规则
	 * @return 符合规则的单据ID列表，不符合规则过滤条件时返回 null
	 */
	private List<Object> checkReleaseRule(DynamicObject releaseRule, String billName, DynamicObject releaseBill) {
		// Performs the same rule step as click as a standalone method. It returns the ids to
		// match, or null when the bill passes no rule filter, and it fills the rule panel the same
		// way.
		QFilter fs = new QFilter("release_bill", "=", billName);
        fs.and("enable", "=", "1");
        Map<Object, DynamicObject> releaseRuleMap = BusinessDataServiceHelper.loadFromCache("msmod_release_rule", fs.toArray());
        List<Object> realIdList = new ArrayList<>(8);
        if (releaseRuleMap == null || releaseRuleMap.size() == 0) {
        	// 可视化错误原因
        	getView().setVisible(true, new String[] {"ruleflex"});
			getView().setVisible(true, new String[] { "ruleentry1" });
			this.getModel().setValue("ruleresult", String.format(ResManager.loadKDString("单据对象 %1$s 没有可用的预留释放规则，将按照 单据分录关系 释放对应的预留记录。", "ReleaseCheckToolPlugin_10", "mpscmm-mscommon-reserve", new Object[0]), billName));
			getView().setVisible(false, new String[] { "ruleentry", "rinfo1"});
        	realIdList.add(releaseBill.getLong("id"));
        } else {
        	// 按照释放规则进行处理
        	Map<Object, List<Object>> ruleBillListMap = ReleaseHelper.getValidateReleaseIdListMap(
    				Collections.singletonList(releaseBill), releaseRuleMap);
            for (Map.Entry<Object, List<Object>> entry : ruleBillListMap.entrySet()) {
                Object ruleId = entry.getKey();
                releaseRule = releaseRuleMap.get(ruleId);
                realIdList = entry.getValue();
            }
            if (realIdList.size() == 0) {
            	// 可视化错误原因
        		getView().setVisible(false, new String[] { "resultinfoflex" });
            	this.getModel().setValue("finalresult", ResManager.loadKDString("单据不符合预留释放规则的过滤条件，请检查释放规则过滤条件对应的单据值。", "ReleaseCheckToolPlugin_11", "mpscmm-mscommon-reserve", new Object[0]));
            	// 异常反馈
        		getView().setVisible(true, new String[] { "resultinfoflex" });
                return null;
            }
            getView().setVisible(true, new String[] { "ruleflex" });
        	this.getModel().setValue("rulenumber", releaseRule.getString("number"));
            this.getModel().setValue("rulename", releaseRule.getString("name"));
            this.getModel().setValue("ruleid", releaseRule.getLong("id"));
            getView().setVisible(false, new String[] { "rinfo1","ruleentry1" });
			getView().setVisible(true, new String[] { "ruleentry"});
        }
        return realIdList;
	}

	/** 验证预留服务
	 * @return 可执行出库预留释放服务的单据，未匹配到服务时返回 null
	 */
	private DynamicObject[] checkService(String opName, String billName, DynamicObject releaseBill) {
		// The service name comes from the form's servicename field. The helper returns the bills
		// in the one-element array for which that service is configured for this bill type and
		// operation, so the array is empty when nothing matches.
		String serviceName = (String) this.getModel().getValue("servicename");
		// 筛选当前单据和操作可执行该预留服务的单据
		DynamicObject[] validateReleaseBillArray = ReserveServiceCfgFilterHelper.
				canReserveBillIdDynamic(serviceName, billName, new DynamicObject[]{releaseBill}, opName);
		if (validateReleaseBillArray.length == 0) {
			// 异常反馈
			this.getModel().setValue("sinfo", String.format(ResManager.loadKDString("单据对象 %1$s 没有匹配到可用的出库预留释放服务，请前往 预留服务配置 菜单进行检查。", "ReleaseCheckToolPlugin_5", "mpscmm-mscommon-reserve", new Object[0]), billName));
			getView().setVisible(true, new String[] { "serviceflex" });
			return null;
		} else {
			// For ReleaseReserved, a bill that also qualifies for ReserveReplace does not run the
			// release service, so this case is reported as a conflict and the check fails.
			if ("ReleaseReserved".equals(serviceName)) {
				DynamicObject[] validateTransBillArray = ReserveServiceCfgFilterHelper.
					canReserveBillIdDynamic("ReserveReplace", billName, validateReleaseBillArray, opName);
				if (validateTransBillArray.length > 0) {
					this.getModel().setValue("sinfo", String.format(ResManager.loadKDString("单据对象 %1$s 同时配置了预留转移服务和出库预留释放服务，不执行出库预留释放服务，请前往 预留服务配置 菜单进行检查。", "ReleaseCheckToolPlugin_6", "mpscmm-mscommon-reserve", new Object[0]), billName));
					getView().setVisible(true, new String[] { "serviceflex" });
					return null;
				}
			}
			// On success the panel is still revealed, with a confirmation message.
			this.getModel().setValue("sinfo", String.format(ResManager.loadKDString("单据对象“%1$s”已匹配到可用的出库预留释放服务。", "ReleaseCheckToolPlugin_7", "mpscmm-mscommon-reserve", new Object[0]), billName));
			getView().setVisible(true, new String[] { "serviceflex" });
		}
		return validateReleaseBillArray;
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent paramEvent) {
		// The clicked field selects the grid and id column to read, and the event supplies the
		// row; fields not listed fall through to default and do nothing.
		String fieldName = paramEvent.getFieldName();
		int row = paramEvent.getRowIndex();
        switch (fieldName) {
		case "mapnumber":
			showForm(row, "matchentry1", "mapid", "msmod_reservemapping");
			break;
		case "rulenumber":
			showForm(row, "ruleentry", "ruleid", "msmod_release_rule");
			break;
		case "recordid":
			showForm(row, "entryentity", "recordid", "msmod_reserve_record");
			break;
		case "recordid1":
			showForm(row, "matchentry", "recordid1", "msmod_reserve_record");
			break;
		default:
			break;
		}
	}
	
	private void showForm(int row, String entryName, String idName, String formName) {
		// Reads the id from the clicked row of the given grid and opens that record of formName in
		// a new main tab in view status.
		Long mapId = getModel().getEntryRowEntity(entryName, row).getLong(idName);
		BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formName);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setPkId(mapId);
        showParameter.setStatus(OperationStatus.VIEW);
        getView().showForm(showParameter);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Only a change of bill object matters: the old operation list is cleared first so an
		// operation of the previous type cannot stay selected.
		String key = e.getProperty().getName();
		switch (key) {
		case BILLOBJECT:
			clearBillOp();
			updateBillOp();
		default:
			break;
		}
	}

	private void clearBillOp() {
		IDataModel model = this.getModel();
		// Clears both the selected value and the dropdown items.
		model.setValue(BILLOPERATION, null);
		ComboEdit comboEdit = this.getControl(BILLOPERATION);
		comboEdit.setComboItems(null);
	}

	private void updateBillOp() {
		DynamicObject objectType = (DynamicObject) this.getModel().getValue(BILLOBJECT);
		if (objectType != null) {
			// The primary key, read as a string, identifies the entity whose operation metadata is
			// read.
			String str = (String) objectType.getPkValue();
			List<Map<String, Object>> ops = EntityMetadataCache.getDataEntityOperate(str);
			List<ComboItem> comboItems = new ArrayList<>(16);
			for (Map<String, Object> op : ops) {
				String opTypeId = (String) op.get("type");
				// Only entity operations are offered. The label is the localized name followed by
				// the key in brackets, or just the key when there is no name; for example, name
				// Audit and key audit give "Audit(audit)". The stored value is the key, which
				// click reads as opName.
				if (OperationTypeCache.isEntityOperation(opTypeId)) {
					String opKey = (String) op.get("key");
					@SuppressWarnings("unchecked")
					Map<String, String> mapLocaleString = (Map<String, String>) op.get("name");
					String opName = opKey;
					if (mapLocaleString != null) {
						opName = LocaleString.fromMap(mapLocaleString).toString() + "(" + opKey + ")";
					}	
					ComboItem comboItem = new ComboItem(new LocaleString(opName), opKey);
					comboItems.add(comboItem);
				}
			}
			// When no bill object is selected this is skipped, and the dropdown stays empty as
			// clearBillOp left it.
			ComboEdit comboEdit = this.getControl(BILLOPERATION);
			comboEdit.setComboItems(comboItems);
		}
	}
}
