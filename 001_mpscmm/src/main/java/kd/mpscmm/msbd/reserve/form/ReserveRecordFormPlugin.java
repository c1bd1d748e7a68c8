/*
 * Shows reserve records in the entryentity grid and lets the user release them. Binding data
 * invokes "queryap", which afterDoOperation routes to the query. The query builds a select from
 * the msmod_reserveform fields and loads msmod_reserve_record with the caller's filter. It then
 * left-joins supply and demand bill data, looked up per object type through column mappings, and
 * writes the result to the grid in one batch. Hyperlinks open the demand or supply bill, and
 * release removes the selected records, logs each removed one and queries again. The field sets
 * are instance state shared by select building and model writing.
 */
package kd.mpscmm.msbd.reserve.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;

/**
 * 预留记录界面插件
 */
public class ReserveRecordFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

	private static final Log logger = LogFactory.getLog(ReserveRecordFormPlugin.class);

	/**
	 * Built by buildRecordSelectSql and read by queryAp; it stays null until the first query.
	 */
	private String recordSelectSql = null;
	// 预留记录字段集合
	private static final List<String> recordFieldList = Arrays.asList("bill_obj", "bal_obj", "bal_id", "bal_entryid",
			"bill_no", "bill_id", "billentry_id", "reserve_scheme", "create_date", "reserveprctype", "base_qty", "qty",
			"qty2nd", "billentry_seq");
	/**
	 * Starts with the fixed record fields; initSelectInfo adds form fields to it and never clears
	 * it, so repeated queries re-add the same keys without duplicates.
	 */
	private Set<String> recordFieldSet = new HashSet<>(recordFieldList);
	/**
	 * Holds the r_ fields plus bill_entry, the alias of the demand entry id that the demand join
	 * matches on; initSelectInfo replaces it on every query.
	 */
	private Set<String> billModelFieldSet = new HashSet<>(Collections.singletonList("bill_entry"));
	/**
	 * Holds the s_ fields and is replaced on every query.
	 */
	private Set<String> balModelFieldSet = new HashSet<>(16);

	/**
	 * Alias of the supply entry sequence. getEntrySeqMap appends it to each supply select, so
	 * getSelectByCol skips it to keep it from being selected twice.
	 */
	private static final String SUP_SEQ = "s_entryseq";
	/**
	 * Newest create date first, then bill number descending, then entry sequence ascending. It is
	 * applied only when demand data was found.
	 */
	private static final String[] orderBySel = { "create_date desc", "bill_no desc", "billentry_seq asc " };

	/**
	 * App id stamped on every release log entry.
	 */
	private static final String MPSCMM_APPID = "0ZACM0PE=J24";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Clicks on hyperlink cells of this grid reach hyperLinkClick.
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		entryGrid.addHyperClickListener(this);
	}

	/**
	 * 按钮操作后执行查询或解除
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		String opKey = event.getOperateKey();

		// Only "queryap" and "release" do anything; other operations pass through.
		switch (opKey) {
		case "queryap":
			queryAp();
			break;
		case "release":
			release();
			break;
		default:
			break;
		}
	}

	/**
	 * 查询按钮
	 */
	private void queryAp() {

		// 查询预留记录表并关联字段获取需求字段
		initSelectInfo();
		// initSelectInfo must already have run, because the query below reads recordSelectSql.
		List<QFilter> recordFilter = getRecordFilter();
		// copy dataset 优化点:可以不用加入大字段值,只记录id信息等

		DataSet reserveRecord = null;
		// One key shared by the record query and the supply and demand queries of the same run.
		String algoKey = this.getClass().getName() + ":queryAp";
		try {
			reserveRecord = QueryServiceHelper.queryDataSet(algoKey, "msmod_reserve_record", recordSelectSql,
					recordFilter.toArray(new QFilter[recordFilter.size()]), null);
		} catch (Exception e) {
			// On a failed record query the grid is left untouched and keeps its previous rows.
			getView().showErrorNotification(e.getCause().getMessage());
			return;
		}

		// Any failure from here on is reported as a mapping-configuration problem, since unmapped
		// source fields make the select or join fail.
		try {
			// 收集需求单、供应单id
			Map<String, Set<Object>> billIdMap = new HashMap<>(16);
			Map<String, Set<Object>> balIdMap = new HashMap<>(16);
			// Ids are read from a copy so the original DataSet can still be joined and written. If
			// either map stays empty (no records), the records are written without bill data.
			collectBalIdAndBillId(reserveRecord.copy(), billIdMap, balIdMap);

			// 如果id集合不为空则查询需求单和供应单
			if (!(billIdMap.isEmpty() || balIdMap.isEmpty())) {
				// 查询需求单和供应单，并与预留记录合并
				reserveRecord = getBalAndBillData(algoKey, reserveRecord, billIdMap, balIdMap);
			}
			// 写入数据集到分录中
			write2Model(reserveRecord);
		} catch (Exception e) {
			// 预留表映射配置可能没有配置，导致源字段查询不到
			logger.info(e.getMessage());
			// The real exception text is only logged at info level; the user sees the fixed
			// mapping message.
			getView().showErrorNotification(ResManager.loadKDString("预留映射配置匹配错误，请检查预留需求模型和预留供应模型的预留映射配置。",
					"ReserveRecordFormPlugin_6", "mpscmm-mscommon-reserve", new Object[0]));
		}

	}

	/**
	 * 按单据标识收集需求单id和供应单id
	 * 
	 * @param copy
	 * @param billIdMap
	 * @param balIdMap
	 */
	private void collectBalIdAndBillId(DataSet copy, Map<String, Set<Object>> billIdMap,
			Map<String, Set<Object>> balIdMap) {
		// Groups ids by object type. Two records reserving from the same supply bill add its
		// bal_id once, because the sets drop duplicates.
		while (copy.hasNext()) {
			Row next = copy.next();
			String billNum = next.getString("bill_obj");
			String balNum = next.getString("bal_obj");

			Set<Object> billIds = billIdMap.get(billNum);
			Set<Object> balIds = balIdMap.get(balNum);

			if (billIds == null) {
				billIds = new HashSet<>(16);
				billIdMap.put(billNum, billIds);
			}
			if (balIds == null) {
				balIds = new HashSet<>(16);
				balIdMap.put(balNum, balIds);
			}
			billIds.add(next.get("bill_id"));
			balIds.add(next.get("bal_id"));
		}
	}

	/**
	 * 初始化基础数据，准备查询sql语句。
	 */
	private void initSelectInfo() {
		// Sorts msmod_reserveform fields by prefix: r_ goes to demand, s_ to supply, and the rest
		// to record fields. reserveid is excluded because buildRecordSelectSql adds it as an alias
		// of id.
		Map<String, IDataEntityProperty> allFieldMap = MetadataServiceHelper
				.getDataEntityType("msmod_reserveform").getAllFields();
		// bill_entry is re-seeded so the demand select always returns the column the demand join
		// needs.
		billModelFieldSet = new HashSet<>(Collections.singletonList("bill_entry"));
		balModelFieldSet = new HashSet<>(16);
		for (String key : allFieldMap.keySet()) {
			if (key.startsWith("r_")) {// 需求
				billModelFieldSet.add(key);
			} else if (key.startsWith("s_")) {
				balModelFieldSet.add(key);
			} else if (!"reserveid".equals(key)) {
				recordFieldSet.add(key);
			}
		}
		buildRecordSelectSql();

	}

	/**
	 * 生成预留记录查询sql语句
	 */
	private void buildRecordSelectSql() {
		// 查询预留记录字段
		StringBuilder sb = new StringBuilder();
		// Comma-joins the set. For example, {bill_no, qty} gives "bill_no,qty,id as reserveid", in
		// HashSet order.
		for (String field : recordFieldSet) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(field);
		}
		// The record primary key becomes reserveid, which release later reads to remove records.
		recordSelectSql = sb.append(",id as reserveid").toString();
	}

	/**
	 * 查询供应单和需求单数据并与预留记录合并
	 * 
	 * @param reserveRecord
	 * @return
	 */
	private DataSet getBalAndBillData(String algoKey, DataSet reserveRecord, Map<String, Set<Object>> billIdMap,
			Map<String, Set<Object>> balIdMap) {
		// 查询供应单
		Map<String, String> balSelectMap = getSupBillSelectSqlMap(balIdMap.keySet(), balModelFieldSet,
				ReserveHelper.getBalDefaultMap(), "msmod_std_inv_field");

		// Supply rows are left-joined on record bal_entryid = supply entryid, where entryid comes
		// from the suffix built in getEntrySeqMap. Records without a match keep null s_ columns.
		DataSet balData = ReserveHelper.queryObjData(algoKey, balIdMap, balSelectMap);

		// 合并预留记录与供应单
		reserveRecord = reserveRecord.join(balData, JoinType.LEFT).on("bal_entryid", "entryid")
				.select(reserveRecord.getRowMeta().getFieldNames(), balData.getRowMeta().getFieldNames()).finish();

		// 查询需求单
		Map<String, String> billSelectMap = getBillSelectSqlMap(billIdMap.keySet(), billModelFieldSet,
				ReserveHelper.getBillDefaultMap(), "msmod_std_request_bill");
		// When no demand data comes back, the supply-joined records are returned unsorted.
		DataSet billData = ReserveHelper.queryObjData(algoKey, billIdMap, billSelectMap);
		if (billData == null) {
			return reserveRecord;
		}
		// 合并供需数据
		reserveRecord = reserveRecord.join(billData, JoinType.LEFT).on("billentry_id", "bill_entry")
				.select(reserveRecord.getRowMeta().getFieldNames(), billData.getRowMeta().getFieldNames()).finish();

		// Sorting happens after both joins, because the joins do not keep any row order.
		reserveRecord = reserveRecord.orderBy(orderBySel);
		return reserveRecord;
	}

	/**
	 * 将数据集写入分录
	 * 
	 * @param reserveRecord
	 */
	private void write2Model(DataSet reserveRecord) {
		// Clears the old rows so the grid shows only this query's result.
		getModel().deleteEntryData("entryentity");
		AbstractFormDataModel model = (AbstractFormDataModel) getModel();

		// 获取单据实体结构
		model.getDataEntity(true);
		// Rows are created between beginInit and endInit, and the view is refreshed afterwards.
		model.beginInit();
		// Each record adds one value to every field, so the values line up by row index when the
		// rows are created.
		TableValueSetter vs = new TableValueSetter();
		// 收集字段值到数据集中
		while (reserveRecord.hasNext()) {
			Row row = reserveRecord.next();
			// bill_entry is skipped; it serves only as the join key added in initSelectInfo.
			for (String billField : billModelFieldSet) {
				if (!"bill_entry".equals(billField)) {
					vs.addField(billField, row.get(billField));
				}
			}
			for (String recordField : recordFieldSet) {
				// bal_entryid is only used for the supply join and is not written.
				if ("bal_entryid".equals(recordField)) {
					continue;
				}
				vs.addField(recordField, row.get(recordField));
			}
			for (String balField : balModelFieldSet) {
				if (!"id".equals(balField)) {
					vs.addField(balField, row.get(balField));
				}
			}
			// Kept per row because release reads it to know which records to remove.
			vs.addField("reserveid", row.get("reserveid"));

		}
		// Creates all rows in a single batch; an empty DataSet adds none.
		model.batchCreateNewEntryRow("entryentity", vs);

		model.endInit();
		this.getView().updateView("entryentity");
	}

	/**
	 * 获取需求单查询的列sql
	 * 
	 * @param billObjs
	 * @param modelFields
	 * @param fieldDefaultMap
	 * @param modelFormId
	 * @return
	 */
	private Map<String, String> getBillSelectSqlMap(Set<String> billObjs, Set<String> modelFields,
			Map<String, Object> fieldDefaultMap, String modelFormId) {
		// Builds one select string per demand object type from the column mappings stored under
		// modelFormId.
		Map<String, String> billSelectSqlMap = new HashMap<>(16);

		Map<String, ColsMap> billColMaps = ColsMapHelper.findBillColMaps(billObjs, modelFormId);

		// select 描述覆盖行字段
		for (Map.Entry<String, ColsMap> entry : billColMaps.entrySet()) {
			String formId = entry.getKey();
			ColsMap colsMap = entry.getValue();

			// key 行字段 value 单据字段
			Map<String, String> balColMap = colsMap.getBalColMap();
			// The map's keys are model field names and its values are bill field paths.
			String select = getSelectByCol(balColMap, modelFields, fieldDefaultMap);

			billSelectSqlMap.put(formId, select);
		}
		return billSelectSqlMap;
	}

	/**
	 * 获取供应单查询的列sql
	 * 
	 * @param billObjs
	 * @param modelFields
	 * @param fieldDefaultMap
	 * @param modelFormId
	 * @return
	 */
	private Map<String, String> getSupBillSelectSqlMap(Set<String> billObjs, Set<String> modelFields,
			Map<String, Object> fieldDefaultMap, String modelFormId) {
		Map<String, ColsMap> billColMaps = ColsMapHelper.findBillColMaps(billObjs, modelFormId);
		// 供应预测单分录序号和行ID
		Map<String, String> sqlKeyMap = getEntrySeqMap(billObjs, billColMaps);
		// select 描述覆盖行字段
		Map<String, String> billSelectSqlMap = getBillSelectSqlMap(billObjs, modelFields, fieldDefaultMap, modelFormId);
		// 遍历集合添加供应预测分录序号
		for (Map.Entry<String, String> entrySql : billSelectSqlMap.entrySet()) {
			String key = entrySql.getKey();
			StringBuilder sqlSb = new StringBuilder(entrySql.getValue());
			if (sqlKeyMap != null) {
				sqlSb.append(sqlKeyMap.get(key));
				entrySql.setValue(sqlSb.toString());
			}

		}
		return billSelectSqlMap;
	}

	/**
	 * 获取供应预测单分录序号字段sql语句，用于查询对应行分录序号
	 * 
	 * @param billObjs
	 * @param billColMaps
	 * @return
	 */
	private Map<String, String> getEntrySeqMap(Set<String> billObjs, Map<String, ColsMap> billColMaps) {
		// Builds, per supply type, a suffix that adds the s_entryseq and entryid columns.
		Map<String, String> sqlKeyMap = new HashMap<>(billColMaps.size());
		Map<String, Boolean> isPredictMap = ReserveHelper.getIsPredictMap(billObjs);
		for (Map.Entry<String, ColsMap> entry : billColMaps.entrySet()) {
			String formId = entry.getKey();
			ColsMap colsMap = entry.getValue();
			// key 行字段 value 单据字段
			Map<String, String> balColMap = colsMap.getBalColMap();
			// 未配置物料时序号取0
			String materiel = balColMap.get("materiel");
			// A missing materiel mapping is treated as "", which splits into one part and falls to
			// the header case.
			if (materiel == null) {
				materiel = "";
			}
			// More than one part means the material sits on an entry. For example,
			// "billentry.material" gives two parts and "material" gives one.
			String[] materielArray = materiel.split("\\.");

			Boolean isPredict = isPredictMap.get(formId);
			// Non-predict types, and types absent from the map, get ",0 AS s_entryseq,id AS
			// entryid".
			if (isPredict == null || !isPredict) {
				// 非供应预测单
				StringBuilder sb = new StringBuilder();
				sb.append(',').append(0).append(" AS ").append(SUP_SEQ).append(',').append("id").append(" AS ")
						.append("entryid");
				sqlKeyMap.put(formId, sb.toString());
			} else {
				// 追加供应预测单的源分录seq id
				String entryKey = balColMap.get("billentry");
				StringBuilder sb = new StringBuilder();
				// A predict type with entry key "billentry" and an entry-level material gets
				// ",billentry.seq AS s_entryseq,billentry.id AS entryid". Otherwise both columns
				// are 0.
				if (entryKey != null && materielArray.length > 1) {
					sb.append(',').append(entryKey).append('.').append("seq").append(" AS ").append(SUP_SEQ)
							.append(',').append(entryKey).append('.').append("id").append(" AS ").append("entryid");
				} else {
					// 主表bill
					sb.append(',').append(0).append(" AS ").append(SUP_SEQ).append(',').append(0).append(" AS ")
							.append("entryid");
				}
				sqlKeyMap.put(formId, sb.toString());
			}
		}

		return sqlKeyMap;
	}

	/**
	 * 根据 字段映射和模型字段组合sql查询描述
	 * 
	 * @param colMap
	 * @param modelFields
	 * @param fieldDefaultMap
	 * @return
	 */
	private String getSelectByCol(Map<String, String> colMap, Set<String> modelFields,
			Map<String, Object> fieldDefaultMap) {
		StringBuilder sb = new StringBuilder();
		for (String modelField : modelFields) {
			// 根据上个方法追加，不做查询
			if (SUP_SEQ.equals(modelField)) {
				continue;
			}
			String field = modelField;
			// The prefix is stripped before lookup, so r_qty is looked up as qty.
			if (modelField.startsWith("r_") || modelField.startsWith("s_")) {
				field = modelField.substring(2);
			}

			// A direct mapping is tried first, then the same name under bill_entry.
			String billField = colMap.get(field);
			if (StringUtils.isBlank(billField)) {
				billField = colMap.get("bill_entry." + field);
			}

			if (sb.length() > 0) {
				sb.append(" , ");
			}
			// A mapped bill_entry gets ".id" so it yields the entry id used in the join. An
			// unmapped field selects fieldDefaultMap's value as a literal under the model field
			// name.
			if (StringUtils.isNotBlank(billField)) {
				// 若字段存在则select 两字段
				if ("bill_entry".equals(modelField)) {
					billField += ".id";
				}
				sb.append(billField).append(" as ").append(modelField);
			} else {
				// 字段不存在则使用默认值
				sb.append(fieldDefaultMap.get(field)).append(" as ").append(modelField);
			}
		}
		return sb.toString();
	}

	/**
	 * 获取预留记录查询条件
	 * 
	 * @return
	 */
	private List<QFilter> getRecordFilter() {
		List<QFilter> recordFilters = new ArrayList<>(16);
		// Serialized QFilter passed by whoever opened this form.
		String filter = (String) this.getView().getFormShowParameter().getCustomParam("filter");
		if (StringUtils.isNotBlank(filter)) {
			recordFilters.add(QFilter.fromSerializedString(filter));
		}
		// 校验基本单位预留数量 = 0，且预留数量 = 0 的记录不展示。
		recordFilters.add(new QFilter("base_qty", "<>", BigDecimal.ZERO)
				.or(new QFilter("qty", "<>", BigDecimal.ZERO)));
		// The list always ends with the quantity rule. A record with base_qty 0 but qty 5 is still
		// shown.
		return recordFilters;

	}

	/**
	 * 页超链接事件，查看单据
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent paramEvent) {
		// bill_no opens the demand bill and s_billnum opens the supply bill; other columns are
		// ignored.
		String fieldName = paramEvent.getFieldName();
		int row = paramEvent.getRowIndex();

		switch (fieldName) {
		case "bill_no":// 基础单据编号
			showSrcBill(row);
			break;
		case "s_billnum":
			showSupplyBill(row);
			break;
		default:
			break;
		}

	}

	/**
	 * 打开需求单单据
	 * 
	 * @param row
	 */
	private void showSrcBill(int row) {
		// 直接使用id
		DynamicObject singleEntry = getModel().getEntryRowEntity("entryentity", row);
		// bill_obj's id is the form id of the demand bill, so it opens that form with bill_id as
		// its key.
		long billId = singleEntry.getLong("bill_id");
		DynamicObject billObj = singleEntry.getDynamicObject("bill_obj");
		String billTpye = billObj.getString("id");
		showBillEdit(this.getView(), billTpye, billId);
	}

	/**
	 * 打开供应单据
	 * 
	 * @param row
	 */
	private void showSupplyBill(int row) {
		// 直接使用id
		DynamicObject singleEntry = getModel().getEntryRowEntity("entryentity", row);
		// Same as the demand case, using the supply type and bal_id.
		long billId = singleEntry.getLong("bal_id");
		DynamicObject balObj = singleEntry.getDynamicObject("bal_obj");
		String billTpye = balObj.getString("id");
		showBillEdit(this.getView(), billTpye, billId);
	}

	/**
	 * 解除操作 删除记录.
	 */
	private void release() {
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		// Indexes of the selected grid rows.
		int[] rows = entryGrid.getSelectRows();
		if (rows.length == 0) {
			getView().showErrorNotification(
					ResManager.loadKDString("请先选择一条记录进行解除。", "ReserveRecordFormPlugin_1", "mpscmm-mscommon-reserve", new Object[0]));
			return;
		}
		List<Object> reserveIds = new ArrayList<>(rows.length);
		Map<Object, AppLogInfo> logInfoMap = new HashMap<>(rows.length);
		for (int i : rows) {
			// Log details are captured now, before the removal and re-query replace the grid rows.
			Object reserveId = getModel().getValue("reserveid", i);
			reserveIds.add(reserveId);
			logInfoMap.put(reserveId, getAppLogInfo(i));
		}
		if (reserveIds.isEmpty()) {
			return;
		}
		// Removal can partly succeed, so only the successful ids are logged below.
		OperationResult executeOperate = OperationServiceHelper.executeOperate("remove", "msmod_reserve_record",
				reserveIds.toArray(new Object[reserveIds.size()]));
		if (executeOperate.isSuccess()) {
			getView().showSuccessNotification(ResManager.loadKDString("预留记录解除成功。", "ReserveRecordFormPlugin_0",
					"mpscmm-mscommon-reserve", new Object[0]));
		} else {
			// Appends the validation and error details to the summary message.
			getView().showErrorNotification(executeOperate.getMessage() + getErroInfo(executeOperate));
		}

		// 写日志
		ILogService logService = ServiceFactory.getService(ILogService.class);
		// Each removed id finds the log entry built from its row before removal.
		for (Object reserveId : executeOperate.getSuccessPkIds()) {
			logService.addLog(logInfoMap.get(reserveId));
		}
		if (!executeOperate.getSuccessPkIds().isEmpty()) {
			// The grid is queried again only when something was removed.
			this.getView().invokeOperation("queryap");
		}

	}

	/**
	 * 获取记录日志的实体
	 * 
	 * @param i
	 * @return
	 */
	private AppLogInfo getAppLogInfo(int i) {

		// Describes one released record for the application log.
		AppLogInfo logInfo = new AppLogInfo();
		logInfo.setBizAppID(MPSCMM_APPID);
		logInfo.setBizObjID("msmod_reserveform");
		logInfo.setOpName(ResManager.loadKDString("预留解除", "ReserveRecordFormPlugin_2", "mpscmm-mscommon-reserve", new Object[0]));
		String billNo = (String) getModel().getValue("bill_no", i);
		DynamicObject billObj = (DynamicObject) getModel().getValue("bill_obj", i);
		DynamicObject material = (DynamicObject) getModel().getValue("s_materiel", i);
		BigDecimal baseQty = (BigDecimal) getModel().getValue("base_qty", i);
		StringBuilder sb = new StringBuilder();
		// For example, base quantity 5.000 is written as "5" after stripTrailingZeros. A missing
		// bill type or material is simply left out.
		if (billObj != null) {
			sb.append(billObj.getString("name"));
		}
		sb.append(billNo);

		if (material != null) {
			sb.append(": ").append(ResManager.loadKDString("物料", "ReserveRecordFormPlugin_3", "mpscmm-mscommon-reserve", new Object[0])).append("( ")
					.append(material.getString("number")).append(" , ").append(material.getString("name"))
					.append(" ), ");
		}
		sb.append(ResManager.loadKDString("预留基本数量", "ReserveRecordFormPlugin_4", "mpscmm-mscommon-reserve", new Object[0]))
				.append(baseQty.stripTrailingZeros().toPlainString()).append(" ，").append(ResManager
						.loadKDString("预留解除成功。", "ReserveRecordFormPlugin_5", "mpscmm-mscommon-reserve", new Object[0]));
		logInfo.setOpDescription(sb.toString());
		return logInfo;
	}

	/**
	 * 显示单据
	 * 
	 * @param view       当前界面
	 * @param entityName 单据标识
	 * @param pkValue    单据 主键ID
	 */
	private void showBillEdit(IFormView view, String entityName, Object pkValue) {
		// 显示单据
		BillShowParameter showParameter = new BillShowParameter();
		// The form id is the bill type id taken from the clicked row.
		showParameter.setFormId(entityName);
		// 设置界面类型
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// 设置单据主键
		showParameter.setPkId(pkValue);
		// 显示
		view.showForm(showParameter);
	}

	/**
	 * 获取操作结果中的错误信息
	 * 
	 * @param result 操作结果
	 */
	private String getErroInfo(OperationResult result) {
		StringBuilder sb = new StringBuilder();
		// Messages are concatenated with no separator.
		result.getAllErrorOrValidateInfo().forEach(info -> sb.append(info.getMessage()));
		result.getAllErrorInfo().forEach(info -> sb.append(info.getMessage()));
		return sb.toString();
	}

	/**
	 * 在绑定数据后直接进行查询
	 */
	@Override
	public void afterBindData(EventObject e) {

		super.afterBindData(e);
		// Loads the records as soon as the form shows.
		this.getView().invokeOperation("queryap");
	}

}
