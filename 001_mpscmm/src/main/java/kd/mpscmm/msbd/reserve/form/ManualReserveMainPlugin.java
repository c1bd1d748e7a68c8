/*
 * Drives a manual stock reservation form. On open it loads the demand bill and the reservation
 * scheme named in the form's custom parameters, keeps only the selected entries whose material
 * allows reservation, and fills one demand row per entry. Under each demand row it adds supply
 * lines read by the scheme's strategy rules. Rule parameters (supply form, predicted flag) are
 * recorded per data set and per detail id, so the fill methods can stamp each line with them.
 * Edits to base, business and auxiliary quantities are kept in step by unit conversion, with a
 * flag that stops nested change events. The auto-assign button spreads available supply over the
 * demand rows in order, and the save button checks the totals and hands the result to
 * ReserveHelper.
 */
package kd.mpscmm.msbd.reserve.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.reserve.business.ConvRateContext;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import kd.mpscmm.msbd.reserve.business.SchemeHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.business.record.RequestBillEntryParam;
import kd.mpscmm.msbd.reserve.business.strategy.QtyStore;
import kd.mpscmm.msbd.reserve.business.strategy.RuleEngine;
import kd.mpscmm.msbd.reserve.business.strategy.StrategyEngine;
import kd.mpscmm.msbd.reserve.business.strategy.engine.parser.FilterParser;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.ReserveResultType;
import kd.mpscmm.msbd.reserve.business.strategy.result.StdInvResult;
import kd.mpscmm.msbd.reserve.common.colsAssist.ManualReserveEntryRuleParam;

/**
 * 手工预留插件
 */
public class ManualReserveMainPlugin extends AbstractFormPlugin {

    /**
     * Used only by click, to log a fixed message when a button action fails.
     */
    private static final Log logger = LogFactory.getLog(ManualReserveMainPlugin.class);

    // 供需字段关系
    private Map<String, String> supplyFieldMap = getSupplyFieldMap();
    /**
     * Reverse of supplyFieldMap: it maps a data set column to a form field, and also covers owner,
     * unit and baseunit. It is used when copying aggregate supply columns and when building saved
     * inventory info. Callers fall back to the same name when a column is not mapped.
     */
    private Map<String, String> supplyFieldBillMap = getSupplyFieldBilMap();
    // 供应实体行id与规则行参数的映射关系
    private Map<Long, ManualReserveEntryRuleParam> entryRuleParamMap = new HashMap<>(8);
    // 汇总供应数据集与规则行参数的映射关系
    private Map<DataSet, ManualReserveEntryRuleParam> aggregateRuleParamMap = new HashMap<>(8);
    // 供应实体行id,已经添加到表单中的供应信息的id集合
    private Set<Long> supplyEntryIdSet = new HashSet<>(8);
    // 数量联动中标记，避免联动赋值时重复触发
    private boolean qtyChanged;

    /**
     * Routes the two buttons to click, which sends auto_assign to autoAssign and bt_save to
     * doSave.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"auto_assign", "bt_save"});
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        try {
            // Reads the scheme id passed by the opener. A missing or non-numeric value fails in
            // Long.valueOf and lands in the catch below, as does any failure in the loading steps
            // that follow.
            String schemeId = (String) this.getView().getFormShowParameter().getCustomParam("schemeId");
            DynamicObject scheme = BusinessDataServiceHelper
                    .loadSingle(Long.valueOf(schemeId), "msmod_reserve_scheme");
            // Loads the demand bill and strips the entries that were not passed in billEntryIds.
            DynamicObject requestBill = getRequestBill();
            if (requestBill == null) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("选择的需求单据的分录信息有误。", "ManualReserveMainPlugin_12",
                                "mpscmm-mscommon-reserve",
                                new Object[0]));
                return;
            }

            // Maps the demand bill's own fields onto the standard request bill columns, so helpers
            // can resolve keys such as bill_entry.material. Demand rows must be filled before
            // dealSupplyInfo runs, because it moves to demand row i to attach supply lines under
            // it, using the same sorted list.
            ColsMap colsMap = ColsMapHelper.findBillColMaps(requestBill.getDataEntityType().getName(), "msmod_std_request_bill");
            // 组装单据所有的数据(需求信息)
            ReserveContext context = new ReserveContext(requestBill, scheme);
            // 获取分录参数&排除不允许被预留的库存信息
            List<RequestBillEntryParam> reserveEntryParams = getSortRequestBillEntryParamList(context, colsMap, requestBill);
            // 填充需求基础信息
            this.fillRequestInfo(context, requestBill, reserveEntryParams, colsMap);
            // 处理供应信息entry内容(实物库存信息(需求信息)符合条件的策略信息)
            this.dealSupplyInfo(scheme.getDynamicObjectCollection("strategy_entry"), context, reserveEntryParams);

        } catch (Exception ex) {
            // On any failure the form stays open, but both buttons are hidden inside an init
            // block, so the user can only read the error message.
            this.getModel().beginInit();
            this.getView().setVisible(false, new String[]{"auto_assign", "bt_save"});
            this.getView().updateView();
            this.getModel().endInit();
            this.getView().showErrorNotification(ex.getMessage());
        }
    }

    // 过滤排除不允许被预留的物料以及按照分录序号升序排列分录参数
    private List<RequestBillEntryParam> getSortRequestBillEntryParamList(ReserveContext context, ColsMap colsMap, DynamicObject requestBill) {
        // Works on the context's entry parameters. An entry is dropped when its material has no
        // inventory info record or when that record's isreserve flag is false.
        List<RequestBillEntryParam> reserveEntryParams = context.getRequestBillEntryParamList();
        List<RequestBillEntryParam> requestBillEntryParamList = new ArrayList<>(reserveEntryParams.size());
        for (RequestBillEntryParam reserveEntryParam : reserveEntryParams) {
            DynamicObject requestEntry = reserveEntryParam.getBillEntry();
            String materialName = "";
            // The mapped column carries the entry entity prefix, as in '<entry>.material'.
            // Stripping '<entry>.' leaves the property name, and its masterid is read next.
            if (colsMap.getByBalCol("bill_entry.material") != null) {
                materialName = colsMap.getByBalCol("bill_entry.material").replace(requestEntry.getDataEntityType().getName() + ".", "");
            }
            // masterid may come back as a loaded object or as a plain key; either way the filter
            // below receives the primary key value.
            Object materialpkValue = requestEntry.get(materialName + ".masterid");
            if (materialpkValue instanceof DynamicObject) {
                materialpkValue = ((DynamicObject) materialpkValue).getPkValue();
            }
            DynamicObject invorg = null;
            if (colsMap.getByBalCol("invorg") != null) {
                invorg = (DynamicObject) requestBill.get(colsMap.getByBalCol("invorg"));
            }
            // Scopes the inventory info lookup to the base data visible to the bill's inventory
            // org. A null org is passed when invorg is not mapped.
            QFilter orgQFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", (Long) (invorg != null ? invorg.getPkValue() : null));
            QFilter materialQFilter = new QFilter("masterid", "=", materialpkValue);
            String selectProperties = "isreserve";
            DynamicObject inventoryInfo = BusinessDataServiceHelper.loadSingle(
                    "bd_materialinventoryinfo", selectProperties, new QFilter[]{orgQFilter, materialQFilter});
            // Keeps the entry only when an inventory info record exists and its isreserve flag is
            // true.
            if (inventoryInfo != null && (Boolean) inventoryInfo.get(selectProperties)) {
                requestBillEntryParamList.add(reserveEntryParam);
            }
        }
        // 对分录信息按照分录的行号进行排序
        requestBillEntryParamList.sort(new Comparator<RequestBillEntryParam>() {
            @Override
            public int compare(RequestBillEntryParam o1, RequestBillEntryParam o2) {
                // Orders by entry seq ascending, so demand rows appear, and are later
                // auto-assigned, in the bill's own order.
                return o1.getBillEntry().getInt("seq") - o2.getBillEntry().getInt("seq");
            }
        });
        return requestBillEntryParamList;
    }

    /**
     * 处理供应信息entry内容<br>
     * 1.根据实物库存信息（需求信息）过滤策略条目信息<br>
     * 2.根据过滤后的策略条目信息生成供应信息entry信息<br>
     *
     * @param strategyList        全部策略条目信息
     * @param context             全部需要处理的预留信息
     * @param requestBillEntryParams 需要处理的需求单据分录
     */
    private void dealSupplyInfo(DynamicObjectCollection strategyList,
                                ReserveContext context, List<RequestBillEntryParam> requestBillEntryParams) {
        // 过滤每一行数据匹配的策略列表
        Map<Long, List<DynamicObject>> entryStrategyMap = getBillEntryMapValidateStrategies(strategyList, requestBillEntryParams);
        // Collects data sets across all demand rows. Sets already read by fillSupplierInfo for an
        // earlier row have no rows left to read, so its hasNext check passes over them.
        List<DataSet> dataSetList = new ArrayList<>(16);
        for (int i = 0; i < requestBillEntryParams.size(); i++) {
            // Reset for each demand row, so duplicate suppression of supply lines applies only
            // within one demand row. The same stock line can therefore appear under several demand
            // rows.
            this.supplyEntryIdSet = new HashSet<>(8);
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // The current entryentity row must be set before the fill methods call
            // createNewEntryRow on invaccsubentry, so the new supply lines attach under demand row
            // i. The bulk writes run in init mode.
            model.getDataEntity(true);
            model.beginInit();
            model.setEntryCurrentRowIndex("entryentity", i);
            RequestBillEntryParam billEntryParam = requestBillEntryParams.get(i);
            // Keyed by the entry's pk value, the same key getBillEntryMapValidateStrategies used.
            // An entry that matched no strategy gets an empty list and adds nothing.
            for (DynamicObject strategy : entryStrategyMap.get(billEntryParam.getPkvalue())) {
                // 校验策略的汇总配置
                ReserveHelper.checkAggregateConfig(context, strategy);
                // A strategy whose rules all returned null contributes no data sets and is
                // skipped.
                List<DataSet> oneDataSetList = this.getSupplyDataSetByOneStrategy(context, billEntryParam, strategy);
                if (oneDataSetList.size() == 0) {
                    continue;
                }
                dataSetList.addAll(oneDataSetList);
            }
            // Fills supply lines for this demand row, then refreshes only the supply grid.
            this.fillSupplierInfo(dataSetList, model);
            model.endInit();
            this.getView().updateView("invaccsubentry");
        }
    }

    // 以分录id匹配的策略列表
    private Map<Long, List<DynamicObject>> getBillEntryMapValidateStrategies(
            DynamicObjectCollection strategyList, List<RequestBillEntryParam> requestBillEntryParams) {
        // Every entry gets a list, possibly empty. A strategy is kept for an entry when
        // FilterParser evaluates its filter_value_tag expression against that entry as true.
        Map<Long, List<DynamicObject>> entryStrategyMap = new HashMap<>(8);
        // 获取到全部策略
        Collection<DynamicObject> allStrategyList = ReserveHelper.getStrategyMap(strategyList).values();
        for (RequestBillEntryParam entryParam : requestBillEntryParams) {
            List<DynamicObject> validateStrategyList = new ArrayList<>(8);
            for (DynamicObject strategy : allStrategyList) {
                String strategyFilter = strategy.getString("filter_value_tag");
                // Each strategy is tested independently against each entry, so one strategy can
                // match many entries.
                if (FilterParser.execExcelFormulaHasNoEntry(strategyFilter, entryParam.getBillEntry())) {
                    validateStrategyList.add(strategy);
                }
            }
            entryStrategyMap.put(entryParam.getPkvalue(), validateStrategyList);
        }
        return entryStrategyMap;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private Set<Long> getBillEntryIdSet() {
        Set<Long> billEntryIdList = new HashSet<>(8);

        // billEntryIds arrives as a JSON array string and its elements go into a set for contains
        // checks. Without the parameter an empty set is returned, and removeUnSelectBillEntry
        // treats that as keep all entries.
        String billEntryIds = (String) this.getView().getFormShowParameter().getCustomParam("billEntryIds");
        if (billEntryIds != null) {
            billEntryIdList = new HashSet<>((Collection) SerializationUtils.fromJsonString(billEntryIds, ArrayList.class));
        }
        return billEntryIdList;
    }

    /**
     * Reloads the bill from billName and billId each time it is called, both on open and on save.
     * The save therefore works on fresh data with the same entry selection.
     */
    private DynamicObject getRequestBill() {
        // 实体标识
        String billName = (String) this.getView().getFormShowParameter().getCustomParam("billName");
        // 单据id
        Long billId = Long.valueOf(this.getView().getFormShowParameter().getCustomParam("billId").toString());

        //需求单据
        DynamicObject requestBill = BusinessDataServiceHelper.loadSingle(billId, billName);
        // 移除掉非选中的需求单据分录信息,剩余的就是选中的了
        this.removeUnSelectBillEntry(billName, requestBill);
        return requestBill;
    }

    private void removeUnSelectBillEntry(String billName, DynamicObject requestBill) {
        Set<Long> billEntryIdList = this.getBillEntryIdSet();
        // An empty selection leaves every entry in place.
        if (billEntryIdList.isEmpty()) {
            return;
        }
        ColsMap billColsMap = ColsMapHelper.findDemandBillColMap(billName);
        // Without a bill_entry mapping the entry collection cannot be located, so loading stops
        // with a business exception that the caller's handler shows.
        if (billColsMap.getByBalCol("bill_entry") == null) {
            throw new KDBizException(
                    ResManager.loadKDString("请检查需求单据的映射配置：bill_entry没有配置。",
                            "ManualReserveMainPlugin_13",
                            "mpscmm-mscommon-reserve",
                            new Object[0]));
        }
        DynamicObjectCollection billEntryCol = requestBill.getDynamicObjectCollection(billColsMap.getByBalCol("bill_entry"));
        // Removes through the iterator, so the collection is edited in place while it is walked.
        for (Iterator<DynamicObject> it = billEntryCol.iterator(); it.hasNext(); ) {
            if (!billEntryIdList.contains(it.next().getLong("id"))) {
                it.remove();
            }
        }
    }

    /**
     * 根据一条需求分录信息与一条策略信息,获取到供应信息列表<br>
     *
     * @param context        用到的全部参数信息
     * @param billEntryParam 需求信息
     * @param strategy       当前满足需求单据的策略条目(一条)
     * @return 供应库存信息dataset列表
     */
    private List<DataSet> getSupplyDataSetByOneStrategy(ReserveContext context, RequestBillEntryParam billEntryParam, DynamicObject strategy) {
        // Rules run in rule_seq order, each against this single entry. A null result means the
        // rule produced no data set.
        List<DataSet> dataSetList = new ArrayList<>(16);
        DynamicObjectCollection orderRuleEntryList = this.getOrderRuleList(strategy);
        try {
            for (DynamicObject rule : orderRuleEntryList) {
                DataSet readData = RuleEngine.executeBatch(context, rule, Collections.singletonList(billEntryParam));
                if (readData == null) {
                    continue;
                }
                // 组装供应主单形态、名称(规则行参数对象)
                this.buildEntryRuleParamMap(rule, readData);
                // The rule parameters are recorded before the set is added, so the fill step can
                // look up every supply line's parameters.
                dataSetList.add(readData);
            }
            return dataSetList;
        } catch (Exception e) {
            // Any rule failure is rethrown as a business exception with the same message, which
            // afterCreateNewData catches and shows.
            throw new KDBizException(e.getMessage());
        }
    }

    // 组装供应主单形态、名称(手工预留-规则行参数对象)
    private void buildEntryRuleParamMap(DynamicObject rule, DataSet readData) {
        // 供应主单对象
        DynamicObject supSrcObj = rule.getDynamicObject("supsrcobj");
        // A rule without a supply source object falls back to the real balance entity key, used
        // for both the form id and the displayed name.
        String supBillFormId = supSrcObj == null ? "im_inv_realbalance" :
                (String) supSrcObj.getPkValue();
        String supBillFormName = supSrcObj == null ? "im_inv_realbalance" :
                supSrcObj.getLocaleString("name").getLocaleValue();

        ManualReserveEntryRuleParam reserveEntryRuleParam = new ManualReserveEntryRuleParam();
        reserveEntryRuleParam.setSupplyFormId(supBillFormId);
        reserveEntryRuleParam.setSupplyFormName(supBillFormName);
        reserveEntryRuleParam.setPredict(rule.getBoolean("ispredict"));
        // Aggregate rows carry no usable per-row id. Their parameters are therefore keyed by the
        // data set object and looked up with that same object in
        // fillSupplierInfoByAggregateReserve.
        aggregateRuleParamMap.put(readData, reserveEntryRuleParam);
        // Reads from a copy, so the original data set is left unread for fillSupplierInfo. Each
        // detail row's id column becomes its key in entryRuleParamMap.
        DataSet readDataCopy = readData.copy();
        while (readDataCopy.hasNext()) {
            entryRuleParamMap.put(readDataCopy.next().getLong("id"), reserveEntryRuleParam);
        }
    }

    /**
     * 从策略条目信息中按规则序号排序获取对应的库存预留规则行<br>
     *
     * @param strategy 策略条目信息
     * @return 排序后的策略规则行信息
     */
    private DynamicObjectCollection getOrderRuleList(DynamicObject strategy) {
        // Sorts the rule entries by rule_seq, then swaps each one for the rule row that getRuleMap
        // indexes under the referenced rule's key. Entries without a reserve_inv_rule are dropped,
        // so the result can be shorter than rule_entry.
        DynamicObjectCollection ruleEntryList = strategy.getDynamicObjectCollection("rule_entry");
        DynamicObjectCollection orderRuleList = SchemeHelper.sortCollectionByField(ruleEntryList, "rule_seq");
        Map<Object, DynamicObject> ruleMap = StrategyEngine.getRuleMap(ruleEntryList);
        DynamicObjectCollection tempCol = new DynamicObjectCollection();
        for (DynamicObject rule : orderRuleList) {
            DynamicObject ruleEntry = rule.getDynamicObject("reserve_inv_rule");
            // Only entries that point to a rule produce a row, and each keeps its sorted position.
            if (ruleEntry != null) {
                tempCol.add(ruleMap.get(ruleEntry.getPkValue()));
            }
        }
        return tempCol;
    }

    /**
     * 填充供应信息
     */
    private void fillSupplierInfo(List<DataSet> dataSetList, AbstractFormDataModel model) {
        // Every collected set goes through one of the two fill paths unless it has no rows.
        for (DataSet readData : dataSetList) {
            // The column names decide which optional quantity, owner and keeper fields are
            // written.
            Set<String> fieldNameSet = new HashSet<>(Arrays.asList(readData.getRowMeta().getFieldNames()));
            if (!readData.hasNext()) {
                // 当前供应读取不存在供应信息直接跳过
                continue;
            }
            // copy一个新的用来读取首行的明细id，明细id为0表示汇总供应
            long invId = readData.copy().next().getLong("id");
            // Only the first row's id decides the path for the whole set: 0 means aggregate rows,
            // any other value means detail rows. Reading the first row from a copy keeps that row
            // available for the fill loop.
            if (invId == 0) {
                // 汇总预留获取数据
                this.fillSupplierInfoByAggregateReserve(model, readData, fieldNameSet);
            } else {
                // 明细预留获取数据
                this.fillSupplierInfoByDetailReserve(model, readData, fieldNameSet);
            }

        }
    }

    /**
     * 填充供应信息<br> 明细预留（无汇总字段）
     */
    private void fillSupplierInfoByDetailReserve(AbstractFormDataModel model, DataSet readData, Set<String> fieldNameSet) {
        // Each row becomes one supply line under the current demand row, unless its entryid was
        // already added for this demand row, for example when two rules return the same stock
        // line.
        String[] rowMeta = readData.getRowMeta().getFieldNames();
        List<String> rowName = Arrays.asList(rowMeta);
        while (readData.hasNext()) {
            Row row = readData.next();
            // The key is entryid, the same key that is recorded at the end of the loop.
            if (this.supplyEntryIdSet.contains(row.getLong("entryid"))) {
                // 当前供应明细已经存在跳过
                continue;
            }
            int rowIndex = model.createNewEntryRow("invaccsubentry");
            model.setValue("material", row.get("materiel"), rowIndex);
            // Business unit quantities, including the locked and available columns, are copied
            // only when the data set has both a unit and a qty column.
            if (fieldNameSet.contains("unit") && fieldNameSet.contains("qty")) {
                model.setValue("unit", row.get("unit"), rowIndex);
                model.setValue("qty", row.getBigDecimal("qty"), rowIndex);
                model.setValue("lockqty", row.getBigDecimal("reserve_qty"), rowIndex);
                model.setValue("avbqty", row.getBigDecimal("avbqty"), rowIndex);
            }
            // Base quantities are always written. Locked and available values come straight from
            // the data set, unlike the aggregate path, which computes them.
            model.setValue("baseunit", row.get("baseunit"), rowIndex);
            model.setValue("baseqty", row.getBigDecimal("baseqty"), rowIndex);
            model.setValue("lockbaseqty", row.getBigDecimal("reserve_base_qty"), rowIndex);
            model.setValue("avbbaseqty", row.getBigDecimal("avbbaseqty"), rowIndex);

            if (fieldNameSet.contains("unit2nd") && fieldNameSet.contains("qty2nd")) {
                model.setValue("unit2nd", row.get("unit2nd"), rowIndex);
                model.setValue("qty2nd", row.getBigDecimal("qty2nd"), rowIndex);
                model.setValue("lockqty2nd", row.getBigDecimal("reserve_qty2nd"), rowIndex);
                model.setValue("avbqty2nd", row.getBigDecimal("avbqty2nd"), rowIndex);
            }
            // Copies every other mapped column that is present, including entryid into invaccid,
            // which autoAssign and the save step later use as the supply key.
            for (Map.Entry<String, String> map : supplyFieldMap.entrySet()) {
                String value = map.getValue();
                if (fieldNameSet.contains(value)) {
                    model.setValue(map.getKey(), row.get(value), rowIndex);
                }
            }

            // 赋值供应单据相关信息
            ManualReserveEntryRuleParam entryRuleParam = this.entryRuleParamMap.get(row.get("id"));
            // Parameters are looked up by the row's id, as recorded in buildEntryRuleParamMap.
            model.setValue("ispredict", entryRuleParam.isPredict(), rowIndex);
            model.setValue("bar_obj", entryRuleParam.getSupplyFormId(), rowIndex);
            model.setValue("bar_name", entryRuleParam.getSupplyFormName(), rowIndex);
            // Source type '1' is written on every line filled here and on the aggregate path.
            // bal_id and aggregateid are passed on to the saved result.
            model.setValue("bar_source_type", "1", rowIndex);
            model.setValue("barentryseq", row.get("seq"), rowIndex);
            model.setValue("bal_id", row.get("id"), rowIndex);
            model.setValue("aggregateid", row.getLong("aggid"), rowIndex);

            // The owner is rebuilt as a new object of the entity named by owner_type, carrying
            // only the owner id. It is skipped when the type is null, empty or '0'.
            if (fieldNameSet.contains("owner") && rowName.contains("owner_type") && row.getString("owner_type") != null && !"".equals(row.getString("owner_type")) && !"0".equals(row.getString("owner_type"))) {
                DynamicObject owner = BusinessDataServiceHelper.newDynamicObject(row.getString("owner_type"));
                owner.set("id", row.getLong("owner"));
                model.setValue("owner", owner, rowIndex);
            }
            // Keeper follows the same rule, using keeper_type and keeper.
            if (fieldNameSet.contains("keeper") && rowName.contains("keeper_type") && row.getString("keeper_type") != null && !"".equals(row.getString("keeper_type")) && !"0".equals(row.getString("keeper_type"))) {
                DynamicObject keeper = BusinessDataServiceHelper.newDynamicObject(row.getString("keeper_type"));
                keeper.set("id", row.getLong("keeper"));
                model.setValue("keeper", keeper, rowIndex);
            }
            // Recording entryid makes later rows with the same entryid under this demand row get
            // skipped.
            this.supplyEntryIdSet.add(row.getLong("entryid"));
            rowIndex++;
        }
    }

    /**
     * 汇总预留数据填充
     */
    @SuppressWarnings("unchecked")
    private void fillSupplierInfoByAggregateReserve(AbstractFormDataModel model, DataSet readData, Set<String> fieldNameSet) {
        // The aggregate fields come from the global aggregate config. They decide which columns
        // are copied and whether unit and unit2nd quantities are written.
        List<String> aggregateField =
                (List<String>) ReserveAggregateHelper.getAggregateConfig()
                        .get("aggregateField");
        String[] rowMeta = readData.getRowMeta().getFieldNames();
        List<String> rowName = Arrays.asList(rowMeta);
        while (readData.hasNext()) {
            Row row = readData.next();
            // Skips a row when its base quantity is missing or not positive, when it is fully
            // locked, or when its non-zero aggid was already added for this demand row. Example:
            // baseqty 5 with lockbaseqty 5 leaves 0, so the row is skipped; baseqty 5 with
            // lockbaseqty 2 passes.
            if (row.getBigDecimal("baseqty") == null ||
                    BigDecimal.ZERO.compareTo(row.getBigDecimal("baseqty")) >= 0 ||
                    (row.getBigDecimal("lockbaseqty") != null &&
                            BigDecimal.ZERO.compareTo(row.getBigDecimal("baseqty").subtract(row.getBigDecimal("lockbaseqty"))) >= 0) ||
                    (row.get("aggid") != null && row.getLong("aggid") != 0 && this.supplyEntryIdSet.contains(row.getLong("aggid")))) {
                continue;
            }
            int rowIndex = model.createNewEntryRow("invaccsubentry");
            model.setValue("material", row.get("materiel"), rowIndex);
            // 按照策略中的汇总公共字段值进行填充
            // 货主和保管者单独处理
            aggregateField.remove("owner");
            aggregateField.remove("keeper");
            // owner and keeper, removed just above, stay out of this loop because each needs an
            // object built from its type column, which is done further down. materiel is skipped
            // because material is already set.
            for (String field : aggregateField) {
                if ("materiel".equals(field)) {
                    continue;
                }
                // The form field comes from supplyFieldBillMap, or has the same name when the
                // column is not mapped. A column missing from the data set leaves its field blank.
                String key = supplyFieldBillMap.get(field);
                if (key == null) {
                    key = field;
                }
                // 数据集包含该字段时赋值
                if (rowName.contains(field)) {
                    model.setValue(key, row.get(field), rowIndex);
                }
            }

            // The available quantity is computed as qty minus lockqty, with a missing lock counted
            // as zero; for example qty 12 and lockqty 4 give avbqty 8. Without a unit aggregate
            // field no business quantities are written.
            if (aggregateField.contains("unit")) {
                model.setValue("qty", row.getBigDecimal("qty"), rowIndex);
                // 预留信息可能包含null的情况 为了避免后续不必要的空指针 优先做出一步处理
                if (row.getBigDecimal("qty") != null) {
                    BigDecimal lockQty = row.getBigDecimal("lockqty");
                    lockQty = lockQty == null ? BigDecimal.ZERO : lockQty;
                    model.setValue("lockqty", lockQty, rowIndex);
                    model.setValue("avbqty", row.getBigDecimal("qty").subtract(lockQty), rowIndex);
                }
            }
            // The skip check above guarantees a positive baseqty here. A null lockbaseqty counts
            // as zero, so baseqty 12 with no lock gives avbbaseqty 12.
            model.setValue("baseqty", row.getBigDecimal("baseqty"), rowIndex);
            BigDecimal lockBaseQty = row.getBigDecimal("lockbaseqty");
            lockBaseQty = lockBaseQty == null ? BigDecimal.ZERO : lockBaseQty;
            model.setValue("lockbaseqty", lockBaseQty, rowIndex);
            model.setValue("avbbaseqty", row.getBigDecimal("baseqty").subtract(lockBaseQty), rowIndex);
            // Auxiliary quantities are written only when unit2nd is both a column and an aggregate
            // field. avbqty2nd stays blank when qty2nd is null.
            if (fieldNameSet.contains("unit2nd") && aggregateField.contains("unit2nd")) {
                model.setValue("qty2nd", row.getBigDecimal("qty2nd"), rowIndex);
                BigDecimal lockQty2nd = row.getBigDecimal("lockqty2nd");
                lockQty2nd = lockQty2nd == null ? BigDecimal.ZERO : lockQty2nd;
                model.setValue("lockqty2nd", lockQty2nd, rowIndex);
                if (row.getBigDecimal("qty2nd") != null) {
                    model.setValue("avbqty2nd", row.getBigDecimal("qty2nd").subtract(lockQty2nd), rowIndex);
                }
            }

            // 赋值供应单据相关信息
            ManualReserveEntryRuleParam entryRuleParam = this.aggregateRuleParamMap.get(readData);
            // Every row of this data set shares the parameters registered for it in
            // buildEntryRuleParamMap.
            model.setValue("ispredict", entryRuleParam.isPredict(), rowIndex);
            model.setValue("bar_obj", entryRuleParam.getSupplyFormId(), rowIndex);
            model.setValue("bar_name", entryRuleParam.getSupplyFormName(), rowIndex);
            model.setValue("bar_source_type", "1", rowIndex);
            model.setValue("aggregateid", row.getLong("aggid"), rowIndex);

            // 填充货主/保管者的owner和keeper单独处理
            if (fieldNameSet.contains("owner") && rowName.contains("owner_type") && row.getString("owner_type") != null && !"".equals(row.getString("owner_type")) && !"0".equals(row.getString("owner_type"))) {
                DynamicObject owner = BusinessDataServiceHelper.newDynamicObject(row.getString("owner_type"));
                owner.set("id", row.getLong("owner"));
                model.setValue("owner", owner, rowIndex);
            }
            if (fieldNameSet.contains("keeper") && rowName.contains("keeper_type") && row.getString("keeper_type") != null && !"".equals(row.getString("keeper_type")) && !"0".equals(row.getString("keeper_type"))) {
                DynamicObject keeper = BusinessDataServiceHelper.newDynamicObject(row.getString("keeper_type"));
                keeper.set("id", row.getLong("keeper"));
                model.setValue("keeper", keeper, rowIndex);
            }
            // 汇总过程中key使用汇总id
            this.supplyEntryIdSet.add(row.getLong("aggid"));
            rowIndex++;
        }
    }

    /**
     * 填充需求信息
     */
    private void fillRequestInfo(ReserveContext context, DynamicObject requestBill, List<RequestBillEntryParam> reserveEntryParams, ColsMap colsMap) {
        // 清空分录
        this.getModel().deleteEntryData("entryentity");
        // Existing demand rows are cleared first. All new rows are then created in one batch from
        // the value setter, inside an init block.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.getDataEntity(true);
        model.beginInit();

        // The context's aggregate fields decide whether the business unit and auxiliary quantity
        // columns are filled.
        List<String> aggregateField = context.getAggregateField();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        for (int i = 0; i < reserveEntryParams.size(); i++) {
            RequestBillEntryParam requestBillEntryParam = reserveEntryParams.get(i);
            DynamicObject requestEntry = requestBillEntryParam.getBillEntry();
            // Locked quantities from the entry's default QtyStore are taken as absolute values,
            // with null counted as zero. Example: a locked base quantity of -30 becomes 30, so a
            // bill base quantity of 100 leaves realbaseqty 70.
            QtyStore qtyStore = requestBillEntryParam.getDefaultQtyStore();
            BigDecimal reserveBaseQty = qtyStore.getLockBaseQty() == null ? BigDecimal.ZERO : qtyStore.getLockBaseQty().abs();
            BigDecimal reserveQtyUnit2nd = qtyStore.getLockQty2end() == null ? BigDecimal.ZERO : qtyStore.getLockQty2end().abs();

            // Reservation bills also carry the reserve object and its type, which
            // getValidateSelectRow copies into the result.
            if ("msmod_reservebill".equals(requestBill.getDataEntityType().getName())) {
                Object pkValue = null;
                if (requestEntry.getDynamicObject("reserveobj") != null) {
                    pkValue = requestEntry.getDynamicObject("reserveobj").getPkValue();
                }
                vs.addField("reserveobjtype", new Object[]{requestEntry.get("reserveobjtype")});
                vs.addField("reserveobj", new Object[]{pkValue});
            }
            // The material is written as its id, read from '<property>_id' once the entity prefix
            // is stripped.
            if (colsMap.getByBalCol("bill_entry.material") != null) {
                String key = colsMap.getByBalCol("bill_entry.material").replace(requestEntry.getDataEntityType().getName() + ".", "");
                vs.addField("bill_entry_material", new Object[]{requestEntry.get(key + "_id")});
            }
            // setRequestFieldValue adds the column only when the field is mapped. The boolean asks
            // for the referenced id instead of the value itself.
            setRequestFieldValue(requestBill, vs, colsMap, requestEntry, "bill_entry_unit", true);
            vs.addField("bill_entry_qty", new Object[]{getBillEntryFieldDecimalValue(colsMap, requestEntry, "bill_entry_qty")});
            // The reserved business quantity is the reserved base quantity converted into the
            // bill's unit. realqty is the bill quantity minus that amount.
            if (aggregateField.contains("unit")) {
                BigDecimal reserveQty = getReserveQty(colsMap, requestEntry, reserveBaseQty);
                vs.addField("reservedqty", new Object[]{reserveQty});
                vs.addField("realqty", new Object[]{getBillEntryFieldDecimalValue(colsMap, requestEntry, "bill_entry_qty").subtract(reserveQty)});
            }

            setRequestFieldValue(requestBill, vs, colsMap, requestEntry, "bill_entry_base_unit", true);
            vs.addField("bill_entry_base_qty", new Object[]{getBillEntryFieldDecimalValue(colsMap, requestEntry, "bill_entry_base_qty")});
            vs.addField("basereservedqty", new Object[]{reserveBaseQty});

            // realbaseqty is the amount still open to reservation. autoAssign,
            // checkSupplyEqualDemand and the save step all start from it.
            vs.addField("realbaseqty", new Object[]{getBillEntryFieldDecimalValue(colsMap, requestEntry, "bill_entry_base_qty").subtract(reserveBaseQty)});

            setRequestFieldValue(requestBill, vs, colsMap, requestEntry, "bill_entry_aux_unit", true);
            // Auxiliary quantities are added only when unit2nd is an aggregate field.
            if (aggregateField.contains("unit2nd")) {
                vs.addField("bill_entry_aux_qty", new Object[]{getBillEntryFieldDecimalValue(colsMap, requestEntry, "bill_entry_aux_qty")});
                vs.addField("reservedunit2ndqty", new Object[]{reserveQtyUnit2nd});

                vs.addField("realunit2ndqty", new Object[]{getBillEntryFieldDecimalValue(colsMap, requestEntry, "bill_entry_aux_qty").subtract(reserveQtyUnit2nd)});
            }

            setRequestFieldValue(requestBill, vs, colsMap, requestEntry, "r_biz_date", false);
            setRequestFieldValue(requestBill, vs, colsMap, requestEntry, "r_invorg", true);
            setRequestFieldValue(requestBill, vs, colsMap, requestEntry, "bill_entry_flexfield", true);
            setRequestFieldValue(requestBill, vs, colsMap, requestEntry, "bill_entry_lot_number", false);
            setRequestFieldValue(requestBill, vs, colsMap, requestEntry, "bill_entry_warehouse", true);
            setRequestFieldValue(requestBill, vs, colsMap, requestEntry, "bill_entry_location", true);
            setRequestFieldValue(requestBill, vs, colsMap, requestEntry, "r_sale_org", true);
            setRequestFieldValue(requestBill, vs, colsMap, requestEntry, "r_bill_no", false);
            setRequestFieldValue(requestBill, vs, colsMap, requestEntry, "r_customer", true);
            setRequestFieldValue(requestBill, vs, colsMap, requestEntry, "r_sale_operator", true);
            setRequestFieldValue(requestBill, vs, colsMap, requestEntry, "r_sale_dept", true);

            // seq is added only when the demand object is an entry type. getValidateSelectRow
            // later reads bill_entry_seq back as an int.
            if (requestEntry.getDataEntityType() instanceof EntryType) {
                vs.addField("bill_entry_seq", new Object[]{requestEntry.getString("seq")});
            }
            // The bill form, bill id and entry id let the save step tie each demand row back to
            // its source entry.
            vs.addField("r_formid", new Object[]{requestBill.getDynamicObjectType().getName()});
            vs.addField("r_bill_id", new Object[]{requestBill.get("id")});
            vs.addField("bill_entry_entry_id", new Object[]{requestEntry.get("id")});
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();

        // An empty grid means no entry passed the isreserve filter, so the user is told this
        // before any supply is read.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity.size() == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString(
                    "没有需要预留的物料，请检查物料库存信息以及预留策略。",
                    "ManualReserveMainPlugin_5",
                    "mpscmm-mscommon-reserve", new Object[0]));
        }
        this.getView().updateView("entryentity");
    }

    // 将已预留基本数量换算为需求单据计量单位的数量
    private BigDecimal getReserveQty(ColsMap colsMap, DynamicObject requestEntry, BigDecimal reserveBaseQty) {
        // Converts the reserved base quantity into the bill's unit. The material id, target unit
        // and source unit are passed in that order. The objects created here only carry ids.
        ConvRateContext conRate = new ConvRateContext();
        DynamicObject materialDyc = BusinessDataServiceHelper.newDynamicObject("bd_material");
        materialDyc.set("id", requestEntry.get(getBillEntryRealFieldName(colsMap, requestEntry, "bill_entry_material") + "_id"));
        DynamicObject baseUnitDyc = BusinessDataServiceHelper.newDynamicObject("bd_measureunits");
        baseUnitDyc.set("id", requestEntry.get(getBillEntryRealFieldName(colsMap, requestEntry, "bill_entry_base_unit") + "_id"));

        DynamicObject unitDyc = BusinessDataServiceHelper.newDynamicObject("bd_measureunits");

        String unitName = getBillEntryRealFieldName(colsMap, requestEntry, "bill_entry_unit");
        // Returns zero when the bill has no unit mapping, so realqty then equals the bill
        // quantity.
        if (unitName == null) {
            return BigDecimal.ZERO;
        }
        unitDyc.set("id", requestEntry.get(unitName + "_id"));

        return conRate.getSrcQty(reserveBaseQty, materialDyc.getLong("id"), unitDyc.getLong("id"), baseUnitDyc.getLong("id"));

    }

    /**
     * 设置需求字段的值
     */
    private void setRequestFieldValue(DynamicObject requestBill, TableValueSetter vs,
                                             ColsMap colsMap, DynamicObject requestEntry,
                                             String modelField, boolean needId) {
        // The model field name encodes its mapping key. 'r_' fields are header columns, so
        // 'r_customer' becomes 'customer'. 'bill_entry_' fields are entry columns, so
        // 'bill_entry_unit' becomes 'bill_entry.unit'.
        String realModelField = modelField;
        if (modelField.startsWith("r_")) {
            realModelField = modelField.substring(2);
        } else if (modelField.startsWith("bill_entry_")) {
            realModelField = modelField.replace("bill_entry_", "bill_entry.");
        }
        String mapFieldName = colsMap.getByBalCol(realModelField);
        if (mapFieldName != null) {
            // A dot in the mapped name marks an entry field: the part after the dot is read from
            // the entry, so 'x.unit' reads 'unit_id' when needId is set. A name without a dot is
            // read from the bill header.
            int pointPos = mapFieldName.indexOf('.');
            if (pointPos > 0) {
                if (needId) {
                    vs.addField(modelField, new Object[]{requestEntry.get(mapFieldName.substring(pointPos + 1) + "_id")});
                } else {
                    vs.addField(modelField, new Object[]{requestEntry.get(mapFieldName.substring(pointPos + 1))});
                }
            } else {
                if (needId) {
                    vs.addField(modelField, new Object[]{requestBill.get(mapFieldName + "_id")});
                } else {
                    vs.addField(modelField, new Object[]{requestBill.get(mapFieldName)});
                }
            }
        }
    }

    /**
     * Returns zero when the field is not mapped; otherwise ColsMapHelper reads the quantity from
     * the entry.
     */
    private BigDecimal getBillEntryFieldDecimalValue(ColsMap colsMap, DynamicObject requestEntry, String modelField) {
        BigDecimal result = BigDecimal.ZERO;
        String fieldName = getBillEntryRealFieldName(colsMap, requestEntry, modelField);
        if (fieldName != null) {
            result = ColsMapHelper.getMpingQty(requestEntry, fieldName);
        }
        return result;
    }

    /**
     * Returns null when the field is not mapped; otherwise it returns the mapped name without the
     * entry entity prefix.
     */
    private String getBillEntryRealFieldName(ColsMap colsMap, DynamicObject requestEntry, String modelField) {
        String name = null;
        String colField = modelField.replace("bill_entry_", "bill_entry.");
        if (colsMap.getByBalCol(colField) != null) {
            name = colsMap.getByBalCol(colField).replace(requestEntry.getDataEntityType().getName() + ".", "");
        }
        return name;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The two grids' current rows locate the edited cell: index for entryentity and subIndex
        // for invaccsubentry under it. Only the first change in the change set is read.
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        int index = this.getModel().getEntryCurrentRowIndex("entryentity");
        int subIndex = this.getModel().getEntryCurrentRowIndex("invaccsubentry");
        Object newValue = e.getChangeSet()[0].getNewValue();
        // The demand row's material and units are read from the current demand row. Any of them is
        // null when the bill lacks that mapping.
        DynamicObject materialDyc = (DynamicObject) this.getModel().getValue("bill_entry_material", index);
        DynamicObject baseUnitDyc = (DynamicObject) this.getModel().getValue("bill_entry_base_unit", index);
        DynamicObject unitDyc = (DynamicObject) this.getModel().getValue("bill_entry_unit", index);
        DynamicObject unit2ndDyc = (DynamicObject) this.getModel().getValue("bill_entry_aux_unit", index);
        ConvRateContext conRate = new ConvRateContext();

        DynamicObjectCollection subDycCol = this.getModel().getEntryEntity("invaccsubentry");
        DynamicObject subMaterialDyc = null;
        DynamicObject subBaseUnitDyc = null;
        DynamicObject subUnitDyc = null;
        DynamicObject subUnit2ndDyc = null;
        // Supply line objects are read only when the current demand row has supply lines.
        if (subDycCol.size() > 0) {
            subMaterialDyc = (DynamicObject) subDycCol.get(subIndex).getDynamicObject("material");
            // Both material objects are swapped for their bd_material record, and checkDir then
            // reads the auxiliary unit settings from it.
            subMaterialDyc = getMaterialByMatBiz(subMaterialDyc);
            subBaseUnitDyc = (DynamicObject) subDycCol.get(subIndex).getDynamicObject("baseunit");
            subUnitDyc = (DynamicObject) subDycCol.get(subIndex).getDynamicObject("unit");
            subUnit2ndDyc = (DynamicObject) subDycCol.get(subIndex).getDynamicObject("unit2nd");
        }
        materialDyc = getMaterialByMatBiz(materialDyc);

        // Each edited quantity is converted into its two sibling quantities. qtyChanged is set
        // around the calls because their setValue calls can raise this event again. The set flag
        // makes those nested events skip the conversion.
        switch (key) {
            case "realqty": {
                // Editing the business quantity needs a unit; without one nothing is recalculated.
                if (!qtyChanged && materialDyc != null && unitDyc != null) {
                    qtyChanged = true;
                    changeBaseQtyAnd2ndQty(index, (BigDecimal) newValue, materialDyc, baseUnitDyc, unitDyc, unit2ndDyc, conRate);
                    qtyChanged = false;
                }
                break;
            }
            case "realbaseqty": {
                if (!qtyChanged && materialDyc != null) {
                    qtyChanged = true;
                    changeQtyAnd2ndQty(index, (BigDecimal) newValue, materialDyc, baseUnitDyc, unitDyc, unit2ndDyc, conRate);
                    qtyChanged = false;
                }
                break;
            }
            case "realunit2ndqty": {
                // Editing the auxiliary quantity needs an auxiliary unit on the demand row.
                if (!qtyChanged && unit2ndDyc != null && materialDyc != null) {
                    qtyChanged = true;
                    changeBaseQtyAndQty(index, (BigDecimal) newValue, materialDyc, baseUnitDyc, unitDyc, unit2ndDyc, conRate);
                    qtyChanged = false;
                }
                break;
            }

            case "reserveaccunitqty": {
                // A supply line with no business unit cannot hold a business quantity, so the
                // edited value is reset to zero.
                if (subUnitDyc == null) {
                    this.getModel().setValue("reserveaccunitqty", BigDecimal.ZERO, subIndex, index);
                    break;
                }
                if (!qtyChanged && subMaterialDyc != null) {
                    qtyChanged = true;
                    changeSubBaseQtyAnd2ndQty(index, subIndex, (BigDecimal) newValue, conRate, subMaterialDyc, subBaseUnitDyc, subUnitDyc, subUnit2ndDyc);
                    qtyChanged = false;
                }
                break;
            }
            case "reserveaccqty": {
                if (!qtyChanged && subMaterialDyc != null) {
                    qtyChanged = true;
                    changeSubQtyAnd2ndQty(index, subIndex, (BigDecimal) newValue, conRate, subMaterialDyc, subBaseUnitDyc, subUnitDyc, subUnit2ndDyc);
                    qtyChanged = false;
                }
                break;
            }
            case "reserveaccunit2ndqty": {
                if (!qtyChanged && subUnit2ndDyc != null && subMaterialDyc != null) {
                    qtyChanged = true;
                    changeSubBaseQtyAndQty(index, subIndex, (BigDecimal) newValue, conRate, subMaterialDyc, subBaseUnitDyc, subUnitDyc, subUnit2ndDyc);
                    qtyChanged = false;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Runs after a supply line's auxiliary quantity is edited, and only for direction B or C. The
     * base quantity is converted from the auxiliary unit, then the business quantity from that
     * base. Example: if one auxiliary unit equals 12 base units, entering 2 gives reserveaccqty
     * 24.
     */
    private void changeSubBaseQtyAndQty(int index, int subIndex, BigDecimal newValue, ConvRateContext conRate, DynamicObject subMaterialDyc, DynamicObject subBaseUnitDyc, DynamicObject subUnitDyc, DynamicObject subUnit2ndDyc) {
        if (checkDir(subMaterialDyc, "B")) {
            BigDecimal baseQty = conRate.getSrcQty(newValue, subMaterialDyc.getLong("id"),
                    subBaseUnitDyc.getLong("id"), subUnit2ndDyc.getLong("id"));
            getModel().setValue("reserveaccqty", baseQty, subIndex, index);
            if (subUnitDyc != null) {
                getModel()
                        .setValue("reserveaccunitqty",
                                conRate.getSrcQty(baseQty, subMaterialDyc.getLong("id"),
                                        subUnitDyc.getLong("id"), subBaseUnitDyc.getLong("id")),
                                subIndex, index);
            }
        }
    }

    /**
     * Runs after a supply line's business quantity is edited. The base quantity is converted from
     * the business unit. The auxiliary quantity follows only for direction A or C and is capped at
     * the line's avbqty2nd, so a converted 5 against an available 3 is written as 3.
     */
    private void changeSubBaseQtyAnd2ndQty(int index, int subIndex, BigDecimal newValue, ConvRateContext conRate, DynamicObject subMaterialDyc, DynamicObject subBaseUnitDyc, DynamicObject subUnitDyc, DynamicObject subUnit2ndDyc) {
        BigDecimal baseQty = conRate.getSrcQty(newValue, subMaterialDyc.getLong("id"), subBaseUnitDyc.getLong("id"), subUnitDyc.getLong("id"));
        this.getModel().setValue("reserveaccqty", baseQty, subIndex, index);
        if (subUnit2ndDyc != null && checkDir(subMaterialDyc, "A")) {
            BigDecimal unit2ndQty = conRate.getSrcQty(baseQty, subMaterialDyc.getLong("id"), subUnit2ndDyc.getLong("id"), subBaseUnitDyc.getLong("id"));
            BigDecimal realUnit2ndQty = (BigDecimal) this.getModel().getValue("avbqty2nd", subIndex, index);
            this.getModel().setValue("reserveaccunit2ndqty", unit2ndQty.compareTo(realUnit2ndQty) > 0 ? realUnit2ndQty : unit2ndQty, subIndex, index);
        }
    }

    /**
     * Runs after a supply line's base quantity is edited. The business quantity is zero without a
     * unit, otherwise it is converted from base. The auxiliary quantity follows with the same
     * avbqty2nd cap as above.
     */
    private void changeSubQtyAnd2ndQty(int index, int subIndex, BigDecimal newValue, ConvRateContext conRate, DynamicObject subMaterialDyc, DynamicObject subBaseUnitDyc, DynamicObject subUnitDyc, DynamicObject subUnit2ndDyc) {
        if (subUnitDyc == null) {
            getModel().setValue("reserveaccunitqty", BigDecimal.ZERO, subIndex, index);
        } else {
            BigDecimal qty = conRate.getSrcQty(newValue, subMaterialDyc.getLong("id"), subUnitDyc.getLong("id"), subBaseUnitDyc.getLong("id"));
            getModel().setValue("reserveaccunitqty", qty, subIndex, index);
        }
        if (subUnit2ndDyc != null && checkDir(subMaterialDyc, "A")) {
            BigDecimal unit2ndQty = conRate.getSrcQty(newValue, subMaterialDyc.getLong("id"), subUnit2ndDyc.getLong("id"), subBaseUnitDyc.getLong("id"));
            BigDecimal realUnit2ndQty = (BigDecimal) this.getModel().getValue("avbqty2nd", subIndex, index);
            this.getModel()
                    .setValue("reserveaccunit2ndqty",
                            unit2ndQty.compareTo(realUnit2ndQty) > 0 ? realUnit2ndQty : unit2ndQty,
                            subIndex, index);
        }
    }

    /**
     * Demand-row counterpart of changeSubBaseQtyAndQty. It runs only for direction B or C and
     * converts the auxiliary quantity to base, then base to the business unit.
     */
    private void changeBaseQtyAndQty(int index, BigDecimal newValue, DynamicObject materialDyc, DynamicObject baseUnitDyc, DynamicObject unitDyc, DynamicObject unit2ndDyc, ConvRateContext conRate) {
        if (checkDir(materialDyc, "B")) {
            BigDecimal baseQty = conRate.getSrcQty(newValue, materialDyc.getLong("id"), baseUnitDyc.getLong("id"), unit2ndDyc.getLong("id"));
            this.getModel().setValue("realbaseqty", baseQty, index);
            this.getModel().setValue("realqty", conRate.getSrcQty(baseQty, materialDyc.getLong("id"), unitDyc.getLong("id"), baseUnitDyc.getLong("id")), index);
        }
    }

    /**
     * Demand-row counterpart of changeSubBaseQtyAnd2ndQty. The auxiliary cap is the bill's
     * auxiliary quantity minus the reserved auxiliary quantity. Example: auxiliary 10 and reserved
     * 4 give a cap of 6, so a converted 8 is written as 6.
     */
    private void changeBaseQtyAnd2ndQty(int index, BigDecimal newValue, DynamicObject materialDyc, DynamicObject baseUnitDyc, DynamicObject unitDyc, DynamicObject unit2ndDyc, ConvRateContext conRate) {
        BigDecimal baseQty = conRate.getSrcQty(newValue, materialDyc.getLong("id"), baseUnitDyc.getLong("id"), unitDyc.getLong("id"));
        this.getModel().setValue("realbaseqty", baseQty, index);
        if (unit2ndDyc != null && checkDir(materialDyc, "A")) {
            BigDecimal unit2ndQty = conRate.getSrcQty(baseQty, materialDyc.getLong("id"), unit2ndDyc.getLong("id"), baseUnitDyc.getLong("id"));
            BigDecimal auxQty = (BigDecimal) this.getModel().getValue("bill_entry_aux_qty", index);
            BigDecimal reservedUnit2ndQty = (BigDecimal) this.getModel().getValue("reservedunit2ndqty", index);
            BigDecimal realUnit2ndQty = auxQty.subtract(reservedUnit2ndQty);
            this.getModel()
                    .setValue("realunit2ndqty",
                            unit2ndQty.compareTo(realUnit2ndQty) > 0 ? realUnit2ndQty : unit2ndQty,
                            index);
        }
    }

    /**
     * Runs after realbaseqty is edited. realqty is converted only when a unit exists.
     * realunit2ndqty follows for direction A or C, with the same cap as changeBaseQtyAnd2ndQty.
     */
    private void changeQtyAnd2ndQty(int index, BigDecimal newValue, DynamicObject materialDyc, DynamicObject baseUnitDyc, DynamicObject unitDyc, DynamicObject unit2ndDyc, ConvRateContext conRate) {
        if (unitDyc != null) {
            BigDecimal qty = conRate.getSrcQty(newValue, materialDyc.getLong("id"), unitDyc.getLong("id"), baseUnitDyc.getLong("id"));
            this.getModel().setValue("realqty", qty, index);
        }
        if (unit2ndDyc != null && checkDir(materialDyc, "A")) {
            BigDecimal unit2ndQty = conRate.getSrcQty(newValue, materialDyc.getLong("id"), unit2ndDyc.getLong("id"), baseUnitDyc.getLong("id"));
            BigDecimal auxQty = (BigDecimal) this.getModel().getValue("bill_entry_aux_qty", index);
            BigDecimal reservedUnit2ndQty = (BigDecimal) this.getModel().getValue("reservedunit2ndqty", index);
            BigDecimal realUnit2ndQty = auxQty.subtract(reservedUnit2ndQty);
            this.getModel()
                    .setValue("realunit2ndqty",
                            unit2ndQty.compareTo(realUnit2ndQty) > 0 ? realUnit2ndQty : unit2ndQty,
                            index);
        }
    }

    /**
     * Business info records point to their material through masterid, so the bd_material record is
     * loaded by that key. Any other material object is reloaded by its own id. Both loads go
     * through the cache loader.
     */
    private DynamicObject getMaterialByMatBiz(DynamicObject materialDyc) {
        if (materialDyc == null) {
            return null;
        }
        if (!"bd_materialinventoryinfo".equals(materialDyc.getDataEntityType().getName()) &&
                !"bd_materialpurchaseinfo".equals(materialDyc.getDataEntityType().getName()) &&
                !"bd_materialsalinfo".equals(materialDyc.getDataEntityType().getName())) {
            QFilter qfilter = new QFilter("id", "=", materialDyc.getPkValue());
            materialDyc = BusinessDataServiceHelper.loadSingleFromCache("bd_material", new QFilter[]{qfilter});
        } else {
            QFilter qfilter = new QFilter("id", "=", materialDyc.getDynamicObject("masterid").getPkValue());
            materialDyc = BusinessDataServiceHelper.loadSingleFromCache("bd_material", new QFilter[]{qfilter});
        }
        return materialDyc;
    }

    @Override
    public void click(EventObject evt) {
        // A failure in either button is shown to the user and a fixed message is logged; the form
        // stays open.
        try {
            super.click(evt);
            String key = ((Control) evt.getSource()).getKey();
            switch (key) {
                case "auto_assign":
                    autoAssign();
                    break;
                case "bt_save":
                    doSave();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            this.getView().showErrorNotification(e.getMessage());
            logger.info(ResManager.loadKDString("手工预留界面已失效。", "ManualReserveMainPlugin_6",
                    "mpscmm-mscommon-reserve", new Object[0]));
        }
    }

    // 保存(直接预留)
    private void doSave() {
        // The checks run in order: at least one demand row with something to reserve, then supply
        // totals against demand. Either failure stops before the bill is reloaded.
        IDataModel model = this.getView().getModel();

        if (!isBaseQtyGraterZero()) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先录入需求信息“可预留基本数量”。",
                    "ManualReserveMainPlugin_1",
                    "mpscmm-mscommon-reserve", new Object[0]));
            return;
        }
        // 需求数量 必须等于 供应数量
        String msg = checkSupplyEqualDemand();
        if (!msg.isEmpty()) {
            this.getView().showMessage(msg);
            return;
        }

        // The bill is reloaded with the same entry selection, so the context reflects current data
        // and not the form's copy.
        String schemeId = (String) this.getView().getFormShowParameter().getCustomParam("schemeId");
        DynamicObject scheme = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(schemeId), "msmod_reserve_scheme");
        DynamicObject requestBill = this.getRequestBill();
        ReserveContext context = new ReserveContext(requestBill, scheme);


        context.getDemandColsMap(requestBill.getDynamicObjectType().getName());

        // The result is built from the form rows, so the quantities entered on the form are the
        // ones reserved.
        BillReserveResult result = getValidateSelectRow(model, context);

        if (ReserveResultType.Failed == result.getReserveResultType()) {
            this.getView().showMessage(result.getErrorMsg());
            return;
        }

        // These thread-scoped markers are set just before handleBillResult, on the same thread,
        // and name the operation as a manual reserve save.
        ThreadCache.put("ReserveOpName", "save");
        ThreadCache.put("ReserveOpType", "manualreserve");

        // handleBillResult can mark the result as failed. On success the form is closed.
        ReserveHelper.handleBillResult(result, context);
        if (ReserveResultType.Failed == result.getReserveResultType()) {
            this.getView().showErrorNotification(result
                    .getErrorMsg());
        } else {
            this.getView().showMessage(ResManager
                    .loadKDString("预留成功。", "ManualReserveMainPlugin_16",
                            "mpscmm-mscommon-reserve", new Object[0]));
            this.getView().close();
        }

    }

    /**
     * Returns true as soon as any demand row has a positive realbaseqty, and false for an empty
     * grid.
     */
    private boolean isBaseQtyGraterZero() {
        boolean result = false;
        DynamicObjectCollection demandEntry = this.getView().getModel().getEntryEntity("entryentity");
        for (DynamicObject dynamicObject : demandEntry) {
            BigDecimal realDemandQty = dynamicObject.getBigDecimal("realbaseqty");
            if (realDemandQty.compareTo(BigDecimal.ZERO) > 0) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * 校验供应数量与需求数量的关系
     */
    protected String checkSupplyEqualDemand() {
        // Returns an empty string when every row balances; otherwise it returns one message per
        // failing check, with the 1-based row number.
        StringBuilder msgBuilder = new StringBuilder();
        DynamicObjectCollection demandEntry = this.getView().getModel().getEntryEntity("entryentity");
        for (int i = 0; i < demandEntry.size(); i++) {
            // Starts from each row's reservable quantities and subtracts every supply line's
            // reserved amount. Example: realbaseqty 10 with lines of 6 and 4 leaves 0 and passes;
            // lines of 6 and 3 leave 1 and fail.
            BigDecimal realDemandQty = demandEntry.get(i).getBigDecimal("realbaseqty");
            BigDecimal realDemandQty2nd = demandEntry.get(i).getBigDecimal("realunit2ndqty");
            this.getModel().setEntryCurrentRowIndex("entryentity", i);
            DynamicObjectCollection supplyCol = demandEntry.get(i)
                    .getDynamicObjectCollection("invaccsubentry");
            for (int j = 0; j < supplyCol.size(); j++) {
                realDemandQty = realDemandQty.subtract(supplyCol.get(j).getBigDecimal("reserveaccqty"));
                realDemandQty2nd = realDemandQty2nd.subtract(supplyCol.get(j).getBigDecimal("reserveaccunit2ndqty"));
            }
            // The base quantity must match exactly, while the auxiliary quantity may fall short
            // but must not exceed the demand.
            if (realDemandQty.compareTo(BigDecimal.ZERO) != 0) {
                String msg = ResManager.loadKDString(
                        "需求信息第%1$s行的供应信息的累计预留基本数量，不等于需求信息的可预留基本数量。",
                        "ManualReserveMainPlugin_3",
                        "mpscmm-mscommon-reserve", new Object[0]);
                msgBuilder.append(String.format(msg + "\r\n", i + 1));
            }
            if (realDemandQty2nd.compareTo(BigDecimal.ZERO) < 0) {
                String msg = ResManager.loadKDString(
                        "需求信息第%1$s行的供应信息的累计预留辅助数量，大于需求信息的可预留辅助数量。",
                        "ManualReserveMainPlugin_4",
                        "mpscmm-mscommon-reserve", new Object[0]);
                msgBuilder.append(String.format(msg, i + 1));
            }
        }
        return msgBuilder.toString();
    }

    /**
     * Only demand rows with a positive realbaseqty become entry results. The bill id and the
     * result handler type come from the context.
     */
    private BillReserveResult getValidateSelectRow(IDataModel model, ReserveContext context) {
        DynamicObjectCollection demandEntry = model.getEntryEntity("entryentity");
        BillReserveResult result = new BillReserveResult();
        result.setBillId(context.getRequestBillId());
        result.setBillResultHandler(context.getSchemeResultHandlerType());

        List<EntryReserveResult> entryReserveResultList = result.getEntryResultList();
        // 行处理
        for (int i = 0; i < demandEntry.size(); i++) {
            DynamicObject demand = demandEntry.get(i);
            BigDecimal realDemandQty = demand.getBigDecimal("realbaseqty");
            if (realDemandQty.compareTo(BigDecimal.ZERO) > 0) {
                model.setEntryCurrentRowIndex("entryentity", i);
                EntryReserveResult entryReserveResult = new EntryReserveResult();
                entryReserveResult.setEntryId(demand.get("bill_entry_entry_id"));
                entryReserveResult.setSeq(demand.getInt("bill_entry_seq"));
                // 判断当前的需求单据类型如果是预留单 赋值 预留对象与预留对象类型
                if ("msmod_reservebill".equals(demand.getString("r_formid_id"))) {
                    entryReserveResult.setReserveObjTypeId(demand.get("reserveobjtype"));
                    entryReserveResult.setReserveObj(demand.get("reserveobj"));
                }

                List<StdInvResult> invResultList = entryReserveResult.getStdInvResultList();
                BigDecimal realSupplyQty = new BigDecimal(0);
                BigDecimal realSupplyUnitQty = new BigDecimal(0);
                BigDecimal realSupply2ndQty = new BigDecimal(0);
                DynamicObjectCollection supplyCol = demand.getDynamicObjectCollection("invaccsubentry");
                for (int j = 0; j < supplyCol.size(); j++) {
                    DynamicObject supply = supplyCol.get(j);
                    BigDecimal realSubSupplyQty = supply.getBigDecimal("reserveaccqty");
                    BigDecimal realSubSupplyUnitQty = supply
                            .getBigDecimal("reserveaccunitqty");
                    BigDecimal realSubSupply2ndQty = supply
                            .getBigDecimal("reserveaccunit2ndqty");
                    // 辅助数量如果不大于0 将值设置为0
                    realSubSupply2ndQty = realSubSupply2ndQty.compareTo(BigDecimal.ZERO) > 0 ?
                    		realSubSupply2ndQty : BigDecimal.ZERO;
                    // Supply lines with no positive base quantity are left out of the result.
                    if (realSubSupplyQty.compareTo(BigDecimal.ZERO) > 0) {
                        invResultList.add(getStdInvResultForSave(supply, realSubSupplyQty,
                                realSubSupplyUnitQty, realSubSupply2ndQty, context));
                        realSupplyQty = realSupplyQty.add(realSubSupplyQty);
                        realSupplyUnitQty = realSupplyUnitQty.add(realSubSupplyUnitQty);
                        realSupply2ndQty = realSupply2ndQty.add(realSubSupply2ndQty);
                    }
                }
                // A demand row is added even when none of its supply lines qualified; its
                // inventory list is then empty.
                entryReserveResultList.add(entryReserveResult);
            }
        }
        result.setReserveResultType(ReserveResultType.FullSuccess);
        return result;

    }
    
    private StdInvResult getStdInvResultForSave(DynamicObject supply, BigDecimal realSubSupplyQty,
                                        BigDecimal realSubSupplyUnitQty,
                                        BigDecimal realSubSupply2ndQty,
                                        ReserveContext context) {
        // invInfo carries the supply keys back to the reserve logic: bal_id as id, bar_obj as
        // source form, invaccid as entryid, plus the source type, the predicted flag and the
        // aggregate id.
        StdInvResult stdInvResult = new StdInvResult();
        Map<String, Object> invInfo = new HashMap<>(8);
        invInfo.put("id", supply.getLong("bal_id"));
        invInfo.put("source_bal_obj", supply.getString("bar_obj"));
        invInfo.put("entryid", supply.getLong("invaccid"));
        // 供应来源类型
        invInfo.put("source_type", supply.getString("bar_source_type"));

        invInfo.put("ispredict", supply.getBoolean("ispredict"));
        invInfo.put("aggid", supply.getLong("aggregateid"));

        // 非预测供应且启用汇总时设置汇总字段值
        if (!supply.getBoolean("ispredict") && context.isAggregate() && context.getScheme().getBoolean("aggregate")) {
            // Aggregate fields are copied only for non-predicted lines, and only when both the
            // context and the scheme enable aggregation. Reference values are reduced to their id.
            invInfo.put("materiel", supply.getDynamicObject("material").get("id"));
            for (String field : context.getAggregateField()) {
                if ("materiel".equals(field)) {
                    continue;
                }
                // Form field names come from supplyFieldBillMap, or the same name when not mapped,
                // the same lookup the aggregate fill uses.
                String key = supplyFieldBillMap.get(field);
                if (key == null) {
                    key = field;
                }
                // 填充公共属性
                if (supply.get(key) instanceof DynamicObject) {
                    invInfo.put(field, supply.getDynamicObject(key).get("id"));
                } else {
                    invInfo.put(field, supply.get(key));
                }
            }
        }

        stdInvResult.setInvInfo(invInfo);
        // The base quantity is the one the checks above are based on; the business and auxiliary
        // quantities travel with it.
        stdInvResult.setPredict(supply.getBoolean("ispredict"));
        stdInvResult.setBaseQty(realSubSupplyQty);
        stdInvResult.setQty(realSubSupplyUnitQty);
        stdInvResult.setQty2nd(realSubSupply2ndQty);
        return stdInvResult;
    }

    // 自动分配（填充供应信息，填充供应信息的规则：先入先得，优先满足序号小的需求。）
    private void autoAssign() {
        // Like doSave, this requires at least one demand row with a positive reservable quantity.
        if (!isBaseQtyGraterZero()) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先录入需求信息“可预留基本数量”。",
                    "ManualReserveMainPlugin_1",
                    "mpscmm-mscommon-reserve", new Object[0]));
            return;
        }
        IDataModel model = this.getView().getModel();
        DynamicObjectCollection demandEntry = model.getEntryEntity("entryentity");
        // The first selected demand row is remembered and selected again after assignment; row 0
        // is used when none is selected.
        EntryGrid entryGrid = this.getControl("entryentity");
        int selectRow = 0;
        if (entryGrid.getSelectRows().length > 0) {
            selectRow = entryGrid.getSelectRows()[0];
        }
        // Shared across all demand rows. The key is the supply line's invaccid or aggregate id,
        // and the value holds the base, business and auxiliary amounts already handed out. A
        // supply line listed under several demand rows is therefore not over-assigned.
        Map<String, QtyStore> supplyHaveAssignMap = new HashMap<>(8);
        ConvRateContext conRate = new ConvRateContext();
        // Each demand row is made current before its supply lines are cleared and filled, because
        // setValue with (j, i) and getValue(field, j) address the supply lines of that row.
        model.beginInit();
        for (int i = 0; i < demandEntry.size(); i++) {
            DynamicObject demand = demandEntry.get(i);
            this.getModel().setEntryCurrentRowIndex("entryentity", i);
            DynamicObjectCollection supplyDycCol = demand.getDynamicObjectCollection("invaccsubentry");
            clearSupplyQty(model, i, supplyDycCol);
            signOneRequiredEntry(model, supplyHaveAssignMap, i, demand, supplyDycCol, conRate);
        }
        model.endInit();
        entryGrid.selectRows(selectRow, true);
    }

    // 标记一行需求信息对应的供应数量
    @SuppressWarnings("rawtypes")
    private void signOneRequiredEntry(IDataModel model, Map<String, QtyStore> supplyHaveAssignMap, int i, DynamicObject demand, DynamicObjectCollection supplyDycCol, ConvRateContext conRate) {
        // Remaining demand, reduced as supply lines are used.
        BigDecimal requiredBaseQty = demand.getBigDecimal("realbaseqty");
        BigDecimal requiredQty2end = demand.getBigDecimal("realunit2ndqty");

        for (int j = 0; j < supplyDycCol.size(); j++) {
            DynamicObject supplyDyc = supplyDycCol.get(j);
            // Detail lines are keyed by invaccid. Aggregate lines have none and are keyed by
            // aggregateid, or by an empty key when that is null.
            String supplyId = (String) supplyDyc.get("invaccid");
            if (StringUtils.isEmpty(supplyId)) {
                // 明细id为空时使用汇总id作为供应标识
                try {
                    supplyId = supplyDyc.get("aggregateid") == null ? "" : supplyDyc.get("aggregateid").toString();
                } catch (Exception ce) {

                }
            }

            // A new zero store is used for a supply not yet taken; storing it in the map below
            // records it.
            QtyStore qtyStore = supplyHaveAssignMap.get(supplyId) == null ?
                    new QtyStore(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO) :
                    supplyHaveAssignMap.get(supplyId);
            BigDecimal haveAssignBaseQty = qtyStore.getBaseQty();
            BigDecimal haveAssignQty2end = qtyStore.getQty2end();
            BigDecimal haveAssignQty = qtyStore.getQty();
            // 供应可用数量
            BigDecimal supplyBaseQty = supplyDyc.getBigDecimal("avbbaseqty");
            BigDecimal supplyQty2end = supplyDyc.getBigDecimal("avbqty2nd");
            // Negative auxiliary availability counts as zero.
            supplyQty2end = supplyQty2end.compareTo(BigDecimal.ZERO) > 0 ? supplyQty2end : BigDecimal.ZERO;
            BigDecimal supplyQty = supplyDyc.getBigDecimal("avbqty");



            // What is still available is the line's availability minus what earlier demand rows
            // took from the same supply. Example: avbbaseqty 8 with 5 taken earlier leaves 3.
            BigDecimal realSupplyBaseQty = supplyBaseQty.subtract(haveAssignBaseQty);

            BigDecimal realSupplyQty2end = supplyQty2end.compareTo(BigDecimal.ZERO) > 0 ?
                    supplyQty2end.subtract(haveAssignQty2end) : BigDecimal.ZERO;
            realSupplyQty2end = realSupplyQty2end.compareTo(BigDecimal.ZERO) > 0 ? realSupplyQty2end : BigDecimal.ZERO;

            BigDecimal realSupplyQty = supplyQty.subtract(haveAssignQty);

            // Lines with nothing left are skipped.
            if (realSupplyBaseQty.compareTo(BigDecimal.ZERO) > 0) {
                // Without a business unit the business quantity is written as zero.
                DynamicObject unitDyc = (DynamicObject) model.getValue("unit", j);
                if (unitDyc == null) {
                    realSupplyQty = BigDecimal.ZERO;
                }
                // Whole-line case: the demand is at least what remains, so the line gives
                // everything it has. Example: demand 10 and a line offering 6 give reserveaccqty
                // 6, and the demand drops to 4.
                if (requiredBaseQty.compareTo(realSupplyBaseQty) >= 0) {
                    model.setValue("reserveaccqty", realSupplyBaseQty, j, i);
                    requiredBaseQty = requiredBaseQty.subtract(realSupplyBaseQty);

                    model.setValue("reserveaccunitqty", realSupplyQty, j, i);

                    // The auxiliary quantity is the smaller of what the line has and what the
                    // demand still needs.
                    realSupplyQty2end = realSupplyQty2end.min(requiredQty2end);
                    model.setValue("reserveaccunit2ndqty", realSupplyQty2end, j, i);
                    requiredQty2end = requiredQty2end.subtract(realSupplyQty2end);

                    qtyStore.setBaseQty(haveAssignBaseQty.add(realSupplyBaseQty));
                } else {
                    // Partial case: the line has more than is needed, so only the remaining demand
                    // is taken and the business quantity is converted from it. Example: 4 needed
                    // from 8 gives reserveaccqty 4, and the supply records 4 more as taken.
                    model.setValue("reserveaccqty", requiredBaseQty, j, i);
                    DynamicObject materialDyc = (DynamicObject) model.getValue("material", j);
                    DynamicObject baseUnitDyc = (DynamicObject) model.getValue("baseunit", j);

                    if (unitDyc != null) {
                        realSupplyQty = conRate.getSrcQty(requiredBaseQty, materialDyc.getLong("id"), unitDyc.getLong("id"), baseUnitDyc.getLong("id"));
                    }

                    model.setValue("reserveaccunitqty", realSupplyQty, j, i);
                    realSupplyQty2end = realSupplyQty2end.min(requiredQty2end);

                    model.setValue("reserveaccunit2ndqty", realSupplyQty2end, j, i);

                    qtyStore.setBaseQty(haveAssignBaseQty.add(requiredBaseQty));
                    requiredBaseQty = BigDecimal.ZERO;
                }
                // Updated totals for this supply are stored for later demand rows.
                qtyStore.setQty(haveAssignQty.add(realSupplyQty));
                qtyStore.setQty2end(haveAssignQty2end.add(realSupplyQty2end));

                supplyHaveAssignMap.put(supplyId, qtyStore);
                // Stops once the demand row is satisfied; the remaining lines keep the null values
                // set by clearSupplyQty.
                if (requiredBaseQty.compareTo(BigDecimal.ZERO) <= 0) {
                    return;
                }
            }
        }
    }

    /**
     * Blanks the three reserved quantities on every supply line of demand row i, so a repeated
     * auto-assign starts fresh.
     */
    private void clearSupplyQty(IDataModel model, int i, DynamicObjectCollection supplyDycCol) {
        for (int j = 0; j < supplyDycCol.size(); j++) {
            model.setValue("reserveaccqty", null, j, i);
            model.setValue("reserveaccunitqty", null, j, i);
            model.setValue("reserveaccunit2ndqty", null, j, i);
        }
    }

    // 物料启用辅助单位且换算方向为dir或C时返回true
    protected boolean checkDir(DynamicObject material, String dir) {
        // Returns false for a null material, or for one without an auxiliary unit or a conversion
        // direction. Example: direction 'C' passes both the 'A' and 'B' checks, while 'A' passes
        // only 'A'.
        if (material == null) {
            return false;
        }
        String unitConvertDir = material.getString("unitconvertdir");
        Object auxptyUnitId = material.get("auxptyunit");
        boolean isUseAuxptyUnit = auxptyUnitId != null && unitConvertDir != null;
        return isUseAuxptyUnit && (unitConvertDir.equalsIgnoreCase(dir) || "C".equalsIgnoreCase(unitConvertDir));
    }

    /**
     * The detail fill uses this map to copy every data set column present into its form field.
     */
    private static Map<String, String> getSupplyFieldMap() {
        // 供需匹配字段，key 是供应Model字段，value是原始供应字段
        Map<String, String> fieldMap = new HashMap<>(64);
        fieldMap.put("org", "org");
        fieldMap.put("ownertype", "owner_type");
        fieldMap.put("warehouse", "warehouse");
        fieldMap.put("location", "location");
        fieldMap.put("project", "project");
        fieldMap.put("producedate", "producedate");
        fieldMap.put("expirydate", "expirydate");
        fieldMap.put("invstatus", "invstatus");
        fieldMap.put("invtype", "invtype");
        fieldMap.put("keepertype", "keeper_type");
        fieldMap.put("bar_no", "billnum");
        fieldMap.put("bizdate", "bizdate");
        fieldMap.put("supplier", "supplier");
        fieldMap.put("lotnumber", "lotnum");
        fieldMap.put("supplyauxpty", "auxpty");
        fieldMap.put("invaccid", "entryid");
        return fieldMap;
    }


    private static Map<String, String> getSupplyFieldBilMap() {
        // 供需匹配字段，key 是原始供应字段，value是供应Model字段
        Map<String, String> fieldMap = new HashMap<>(64);
        fieldMap.put("org", "org");
        fieldMap.put("owner_type", "ownertype");
        fieldMap.put("warehouse", "warehouse");
        fieldMap.put("location", "location");
        fieldMap.put("project", "project");
        fieldMap.put("producedate", "producedate");
        fieldMap.put("expirydate", "expirydate");
        fieldMap.put("invstatus", "invstatus");
        fieldMap.put("invtype", "invtype");
        fieldMap.put("keeper_type", "keepertype");
        fieldMap.put("billnum", "bar_no");
        fieldMap.put("bizdate", "bizdate");
        fieldMap.put("supplier", "supplier");
        fieldMap.put("lotnum", "lotnumber");
        fieldMap.put("auxpty", "supplyauxpty");
        fieldMap.put("entryid", "invaccid");
        fieldMap.put("owner", "owner");
        fieldMap.put("unit", "unit");
        fieldMap.put("baseunit", "baseunit");
        return fieldMap;
    }
}
