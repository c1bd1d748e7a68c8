/*
 * Drives the edit form of a reserve scheme. At registration it wires click and F7 listeners. On
 * binding it loads the require bill's filter columns into the req_reserve_filter grid and restores
 * the saved condition from req_filter_value. Changing require_bill resets the filter grid, the
 * strategy entry (leaving one blank row) and the sort entry, because both the strategy F7 and the
 * sort-field picker read require_bill. On save or submit the grid's condition is serialized back
 * into req_filter_value. The sort-field picker opens a column-tree page, and its close callback,
 * keyed by sort_field, writes the chosen fields into sort_entry.
 */
package kd.mpscmm.msbd.reserve.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.mpscmm.msbd.reserve.common.colsAssist.SelectParams;
import kd.mpscmm.msbd.reserve.common.util.ColsTreeUtil;
import kd.mpscmm.msbd.reserve.common.util.FormUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 预留方案编辑插件
 *
 */
public class ReserveSchemeEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, BeforeFilterF7SelectListener {
	  private static final Log logger = LogFactory.getLog(ReserveStrategyEditPlugin.class);

	    @Override
	    public void registerListener(EventObject e) {
	        super.registerListener(e);
	        //排序字段注册点击事件
	        this.addClickListeners("sort_field");
	        FormUtil.addF7Listener(this, this, "strategy");
	        FilterGrid filterGrid = ((FilterGrid)this.getView().getControl("req_reserve_filter"));
	        filterGrid.addBeforeF7SelectListener(this);
	        BasedataEdit control = (BasedataEdit)getControl("require_bill");
	        control.addBeforeF7SelectListener(this);
	    }

	    /**
	     * Order matters here. The filter columns for the current require bill are set first,
	     * without clearing the grid, and only then is the stored condition loaded into the grid.
	     * The strategy descriptions are filled after both.
	     */
	    @Override
	    public void beforeBindData(EventObject e) {
	        super.afterBindData(e);
	        //更新字段
	        this.updateRequestFilterCols(false);
	        this.initRequestFilters();
	        //初始化策略描述
	        this.initStrategyDesc();

	        this.initReserveAggregate();
	    }

	    /**
	     * Enables the aggregate field only when the global aggregate config reports isAggregate as
	     * true. Otherwise the field keeps whatever enabled state the form gives it.
	     */
	    private void initReserveAggregate() {
	        Map<String, Object> aggregateConfig = ReserveAggregateHelper.getAggregateConfig();
	        Boolean isAggregate = (Boolean)aggregateConfig.get("isAggregate");
	        if(isAggregate){
	            this.getView().setEnable(isAggregate, new String[]{"aggregate"});
	        }
	    }

	    @Override
	    public void afterCreateNewData(EventObject e) {
	        super.afterCreateNewData(e);
	        this.initCreateOrg();
	    }

	    @Override
	    public void afterCopyData(EventObject e) {
	        super.afterCopyData(e);
	        this.initCreateOrg();
	        this.initStrategyDesc();
	    }

	    @Override
	    public void propertyChanged(PropertyChangedArgs e) {
	        // Only the first entry of the change set is read, so newValue and index describe that
	        // single row.
	        String key = e.getProperty().getName();
	        ChangeData[] valueSet = e.getChangeSet();
	        Object newValue = valueSet[0].getNewValue();
	        int index = valueSet[0].getRowIndex();

	        if (logger.isDebugEnabled()) {
	            logger.debug("ReserveStrategyEditPlugin.propertyChanged" + key);
	        }

	        switch (key) {
	            case "require_bill":
	                // A new require bill invalidates the filter columns and condition, every
	                // chosen strategy (strategies are filtered by require_bill) and every sort
	                // field (fields of the old bill). All of these are cleared, and strategy_entry
	                // is left with one blank row.
	                this.updateRequestFilterCols(true);
	                getModel().deleteEntryData("strategy_entry");
	                getModel().batchCreateNewEntryRow("strategy_entry", 1);
	                getModel().deleteEntryData("sort_entry");
	                break;
	            case "strategy_seq":
	                this.StrategySeqValidate(newValue, index);
	                break;
	            case "strategy":
	                this.setStrategyDesc(newValue, index);
	                break;
	            default:
	                break;
	        }
	    }

	    private void setStrategyDesc(Object newValue, int index) {
	        // Copies the chosen strategy's desc into the same row's strategy_desc, or blanks it
	        // when the strategy is cleared.
	        IDataModel model = this.getModel();
	        if(newValue != null){
	            DynamicObject strategy = (DynamicObject)newValue;
	            model.setValue("strategy_desc", strategy.get("desc"), index);
	        }else{
	            model.setValue("strategy_desc", "", index);
	        }
	    }

	    @Override
	    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	        super.beforeDoOperation(args);
	        String key = ((AbstractOperate) args.getSource()).getOperateKey();
	        switch (key) {
	            case "save":
	            case "submit":
	                //写入需求过滤条件
	                this.beforeSave();
	                break;
	            case "applyorg":
	                //打开预留方案适用组织表单
	                this.showFormByOrg(this.getModel().getValue("id"));
	                break;
	            default:
	                break;
	        }
	    }

	    @Override
	    public void beforeF7Select(BeforeF7SelectEvent e) {
	        IDataEntityProperty property = e.getProperty();
	        String key = property.getName();
	        switch (key) {
	            case "strategy":
	                this.beforeSelectStrategy(e);
	                break;
	            case "require_bill":
	                this.beforeSelectRequestBill(e);
	                break;
	            default:
	                break;
	        }
	    }

	    @Override
	    public void click(EventObject evt) {
	        super.click(evt);
	        String key = ((Control) evt.getSource()).getKey();
	        switch (key) {
	            case "sort_field":
	                this.clickSortFieldCol(evt, key);
	                break;
	            default:
	                break;
	        }
	    }

	    private void clickSortFieldCol(EventObject evt, String key) {
	        // The picker lists fields of the entity whose number is the require bill's primary
	        // key. For example, a bill with id msmod_std_request_bill lists that entity's fields.
	        // Without a bill the click only shows a tip.
	        IDataModel model = this.getModel();
	        DynamicObject requireBill = (DynamicObject)model.getValue("require_bill");
	        if (requireBill == null) {
	            this.getView().showTipNotification(ResManager.loadKDString("请先选择“需求单据”。", "ReserveSchemeEditPlugin_0", "mpscmm-mscommon-reserve", new Object[0]));
	            return;
	        }
	        this.showColsTreePage(requireBill.getPkValue().toString(), key);
	    }

	    private void showColsTreePage(String entityNumber, String key) {
	        // Builds the property tree with entry-entity keys as prefixes and prunes it to the
	        // billhead branch. It then opens the column picker with the tree as JSON.
	        // CloseCallBack carries key (sort_field), so closedCallBack routes the reply to
	        // callBack4SortFieldCol.
	        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);
	        //获取实体树
	        PropTreeBuildOption option = new PropTreeBuildOption();
	        option.setIncludeEntryEntityAsKeyPrefix(true);
	        TreeNode node = FormTreeBuilder.buildDynamicPropertyTree(type, option);
	        //只保留单据头字段
	        Set<String> fieldSet = new HashSet<>(8);
	        this.removeTreeNode(node, fieldSet);

	        SelectParams params = new SelectParams();
	        params.setJsonTree(SerializationUtils.toJsonString(node));
	        FormShowParameter fp = FormUtil.readyColsTreePage(params, new CloseCallBack(this, key));
	        this.getView().showForm(fp);
	    }

	    private void removeTreeNode(TreeNode node, Set<String> field) {
	        // Removes, in place, every direct child of node whose id is not billhead. Only this
	        // top level is pruned, so billhead keeps all of its descendants.
	        List<TreeNode> children = node.getChildren();
	        Iterator<TreeNode> iterator = children.iterator();
	        while(iterator.hasNext()){
	            TreeNode child = iterator.next();
	            if(!"billhead".equals(child.getId())){
	                iterator.remove();
	            }
	        }
	    }

	    private void beforeSelectRequestBill(BeforeF7SelectEvent e) {
	        // Limits the require-bill list to the source bills that sbs_billfieldmapping maps to
	        // msmod_std_request_bill, plus msmod_std_request_bill itself.
	        Map<Object, DynamicObject> fieldMap = BusinessDataServiceHelper.loadFromCache("sbs_billfieldmapping", "sourcebill", new QFilter("targetobj", "=", "msmod_std_request_bill").toArray());
	        // Duplicate source ids collapse in the set. With no mapping rows, the filter becomes
	        // id in {msmod_std_request_bill}, so it is never empty.
	        Set<Object> srcIds = fieldMap.values().stream().map(v -> v.get("sourcebill_id")).collect(Collectors.toSet());
	        srcIds.add("msmod_std_request_bill");
	        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
	        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", srcIds));
	    }

	    @Override
	    public void beforeF7Select(BeforeFilterF7SelectEvent e) {
	        // 获取当前F7点击的字段标识
	        String fieldName = e.getFieldName();
	        if (fieldName.contains("delivery_way")) {
	            this.handleDeliveryWayF7Select(e);
	        }
	    }

	    /**
	     * 交货方式F7过滤
	     * @param e
	     */
	    private void handleDeliveryWayF7Select(BeforeFilterF7SelectEvent e) {
	        List<QFilter> filterList = new ArrayList<>(1);
	        QFilter filter = new QFilter("group.number", "=", "deliverytype");
	        filterList.add(filter);
	        e.setQfilters(filterList);
	    }

	    private void initCreateOrg() {
	        // Reads the org id from the request context of the current session.
	        long orgId = RequestContext.get().getOrgId();
	        this.getModel().setValue("create_org", orgId);
	    }

	    private void initStrategyDesc() {
	        IDataModel model = this.getModel();
	        // strategy_desc is set directly on the data entity rows, not through model.setValue,
	        // so no propertyChanged fires for it.
	        DynamicObjectCollection strategyEntrys = model.getDataEntity().getDynamicObjectCollection("strategy_entry");
	        for (DynamicObject entry : strategyEntrys) {
	            DynamicObject strategy = entry.getDynamicObject("strategy");
	            if(strategy != null){
	                String desc = (String) strategy.get("desc");
	                entry.set("strategy_desc", desc);
	                // Resets the changed flag so that this display-only fill is not counted as an
	                // edit of the scheme.
	                this.getModel().setDataChanged(false);
	            }
	        }
	    }

	    private void StrategySeqValidate(Object newValue, int index) {
	        // Rejects a priority already used by another strategy row. For example, rows 0 to 2
	        // hold 1, 2 and null, and row 2 is set to 1. The loop matches row 0, clears row 2 and
	        // shows a tip. Null values and the edited row itself are skipped.
	        if (newValue == null) {
	            return;
	        }
	        IDataModel model = this.getModel();
	        int entryRowCount = model.getEntryRowCount("strategy_entry");
	        for (int i = 0; i < entryRowCount; i++) {
	            if (i == index) {
	                continue;
	            }
	            Integer strategySeq = (Integer)model.getValue("strategy_seq", i);
	            if (strategySeq != null && newValue.equals(strategySeq)) {
	                // The null is written in init mode, so it is not handled as a user change.
	                // updateView then pushes the cleared cell to the client.
	                model.beginInit();
	                model.setValue("strategy_seq", null, index);
	                this.getView().updateView("strategy_seq", index);
	                model.endInit();
	                String msg = ResManager.loadKDString("存在重复优先级，请重新设置。", "ReserveStrategyEditPlugin_1", "mpscmm-mscommon-reserve");
	                this.getView().showTipNotification(msg);
	                return;
	            }
	        }
	    }

	    private void beforeSelectStrategy(BeforeF7SelectEvent e) {
	        // Offers only strategies whose require_bill equals this scheme's. Strategies already
	        // chosen in other rows are excluded, so each one appears once per scheme.
	        IDataModel model = this.getModel();
	        DynamicObject requireBill = (DynamicObject)model.getValue("require_bill");
	        if (requireBill == null) {
	            this.getView().showTipNotification(ResManager.loadKDString("请先选择“需求单据”。", "ReserveSchemeEditPlugin_0", "mpscmm-mscommon-reserve", new Object[0]));
	            // Cancelling stops the list from opening while no require bill is chosen.
	            e.setCancel(true);
	            return;
	        }
	        Object pk = requireBill.getPkValue();
	        QFilter fs = new QFilter("require_bill", "=", pk);
	        int rowCount = model.getEntryRowCount("strategy_entry");
	        // A single row has no other rows to exclude. For example, three rows with S1, S2 and
	        // the current row empty give id not in {S1, S2}.
	        if (rowCount > 1) {
	            Set<Object> strategyIds = new HashSet<>(rowCount-1);
	            int row = this.getModel().getEntryCurrentRowIndex("strategy_entry");
	            for (int i = 0; i < rowCount; i++) {
	                DynamicObject strategy = (DynamicObject) model.getValue("strategy", i);
	                // The current row is skipped so that its own strategy stays selectable.
	                if (i != row && strategy != null) {
	                    strategyIds.add(strategy.getPkValue());
	                }
	            }
	            // The set is empty only when the other rows have no strategy. In that case no
	            // not-in clause is added.
	            if(!strategyIds.isEmpty()){
	                fs = fs.and(new QFilter("id", "not in", strategyIds));
	            }
	        }
	        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
	        showParameter.getListFilterParameter().setFilter(fs);
	    }

	    private void beforeSave() {
	        // getRequestFilterStr returns null when the grid control cannot be found, and that
	        // null is what gets written.
	        IDataModel model = this.getModel();
	        String requestFilter = this.getRequestFilterStr();
	        model.setValue("req_filter_value", requestFilter);
	    }

	    private void initRequestFilters() {
	        // A blank stored value yields an empty FilterCondition. Otherwise the JSON written by
	        // beforeSave is read back, with SerializationUtils used on both sides.
	        String reserveFsStr = getModel().getDataEntity().getString("req_filter_value");
	        FilterCondition condition;
	        if (StringUtils.isBlank(reserveFsStr)) {
	            condition = new FilterCondition();
	        }else{
	            condition = SerializationUtils.fromJsonString(reserveFsStr, FilterCondition.class);
	        }
	        this.setFilterGrid("req_reserve_filter", condition);
	    }

	    protected void setFilterGrid(String gridKey, FilterCondition condition) {
	        // Replaces the grid's displayed condition with the one given.
	        FilterGrid reserveFilter = (FilterGrid)getControl(gridKey);
	        reserveFilter.SetValue(condition);
	    }

	    /** 刷新
	     * 更新需求过滤器的可选字段列表
	     * */
	    private void updateRequestFilterCols(boolean changed) {
	        // With no require bill, the grid is emptied and offers no columns. Otherwise its
	        // entity number and columns come from the bill's entity. changed=true (an edit of
	        // require_bill) also wipes the old condition. Binding passes false so the stored
	        // condition survives until initRequestFilters loads it.
	        MainEntityType entityType = this.getRequireBillMainEntityType();
	        FilterGrid filterGrid = (FilterGrid)this.getView().getControl("req_reserve_filter");
	        if (entityType == null) {
	            filterGrid.SetValue(new FilterCondition());
	            filterGrid.setFilterColumns(Collections.EMPTY_LIST);
	        }else{
	            if (changed) {
	                filterGrid.SetValue(new FilterCondition());
	            }
	            EntityTypeUtil helper = new EntityTypeUtil();
	            List<Map<String, Object>> cols = helper.getFilterColumns(entityType, true);
	            filterGrid.setEntityNumber(entityType.getName());
	            filterGrid.setFilterColumns(cols);
	        }
	        this.getView().updateView("req_reserve_filter");
	    }

	    /** 需求单据主实体 */
	    private MainEntityType getRequireBillMainEntityType() {
	        // Uses the require bill's number field as the entity number for the metadata cache
	        // lookup. Returns null when no bill is chosen.
	        IDataModel model = this.getModel();
	         DynamicObject requireBill = (DynamicObject) model.getDataEntity().getDynamicObject("require_bill");
	         if (requireBill == null) {
	             return null;
	         }
	         String metaDataNo = requireBill.getString("number");
	         MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(metaDataNo);
	         return mainEntityType;
	    }



	    private String getRequestFilterStr() {
	        return this.getFilterGridCondition("req_reserve_filter");
	    }

	    private String getFilterGridCondition(String filterName) {
	        // Serializes the grid's live condition to JSON, the format initRequestFilters reads
	        // back. Returns null only when the control is not found.
	        FilterGrid grid = (FilterGrid) getControl(filterName);
	        if(grid == null) {
	            return null;
	        }

	        FilterCondition condition = grid.getFilterGridState().getFilterCondition();
	        String jsonStr = SerializationUtils.toJsonString(condition);
	        return jsonStr;
	    }

	    /**
	     * 根据当前预留方案打开适用组织动态表单
	     */
	    public void showFormByOrg(Object schemeId) {
	        // Only a scheme loaded from the database is treated as saved. Unsaved schemes get a
	        // tip instead, and saved ones open the org form modally with the id as
	        // reserveschemeid.
	        DynamicObject dataEntity = this.getModel().getDataEntity();
	        boolean fromDatabase = dataEntity.getDataEntityState().getFromDatabase();
	        if (!fromDatabase) {
	            this.getView().showTipNotification(ResManager.loadKDString("请先保存预留方案。", "ReserveSchemeEditPlugin_1", "mpscmm-mscommon-reserve"));
	            return;
	        }
	        Map<String, Object> params = new HashMap<>(16);
	        params.put("reserveschemeid", schemeId);
	        FormShowParameter showParameter = new FormShowParameter();
	        showParameter.setFormId("msmod_scheme_org");
	        showParameter.getOpenStyle().setShowType(ShowType.Modal);
	        showParameter.setCustomParams(params);
	        this.getView().showForm(showParameter);
	    }

	    @Override
	    public void closedCallBack(ClosedCallBackEvent e) {
	        super.closedCallBack(e);
	        String key = e.getActionId();
	        switch (key) {
	            case "sort_field":
	                this.callBack4SortFieldCol(e);
	                break;
	            default:
	                break;
	        }
	    }

	    private void callBack4SortFieldCol(ClosedCallBackEvent e) {
	        // Returns without changes when parseReturnData yields null or an empty array.
	        JSONArray data = ColsTreeUtil.parseReturnData(e);
	        if(data == null || data.isEmpty()){
	            return;
	        }
	        this.handleValues(data, "sort_field", "sort_field_no", "sort_entry");
	    }

	    private void handleValues(JSONArray data, String col, String colNo, String entryField) {
	        // Writes the text and id of each picked field into entryField, skipping ids already
	        // present in colNo. Item 0 of data fills the focused row, and each later new item gets
	        // a new row. For example, picking A, B and C with B already present puts A in the
	        // focused row and C in a new row. If item 0 is already present, the focused row stays
	        // untouched.
	        IDataModel model = this.getModel();
	        Set<String> existSortCols = this.getExistCols(colNo, entryField);
	        int index;
	        for (int i = 0; i < data.size(); i++) {
	            JSONObject info = data.getJSONObject(i);
	            if (!existSortCols.contains(info.getString("id"))) {
	                if (i == 0) {
	                    index = this.getModel().getEntryCurrentRowIndex(entryField);
	                } else {
	                    index = model.createNewEntryRow(entryField);
	                }

	                String text = info.getString("text");
	                // Only a require_bill_col column gets the localized bill prefix. A call with
	                // sort_field keeps the plain text.
	                if ("require_bill_col".equals(col)) {
	                    text = String.format(ResManager.loadKDString("单据.%1$s","ReserveStrategyEditPlugin_0", "mpscmm-mscommon-reserve"), text);
	                }

	                model.setValue(col, text, index);
	                model.setValue(colNo, info.getString("id"), index);
	            }
	        }
	    }

	    private Set<String> getExistCols(String colNo, String entryField) {
	        // Collects the colNo value of every current row, and handleValues checks picked ids
	        // against this set.
	        Set<String> sortCols = new HashSet<>();
	        DynamicObjectCollection sortList = this.getModel().getEntryEntity(entryField);
	        for (DynamicObject row : sortList) {
	            sortCols.add(row.getString(colNo));
	        }
	        return sortCols;
	    }


}
