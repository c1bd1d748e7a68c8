/*
 * Form plugin for a reserve strategy bill that ties a strategy filter grid and a rule_entry grid
 * to whichever bill is chosen in require_bill. Picking that bill rebuilds the grid's columns from
 * the bill's entry fields, resets the condition and rule rows. The condition is stored as JSON in
 * filter_value_tag on save or submit and read back before data binding. In rule_entry,
 * rule_result_plugin is editable only when rule_way is "4" and rule_seq values may not repeat.
 * Clicking pick_inv_rule opens a modal rule form whose close callback writes the chosen rule back
 * to the row that opened it.
 */
package kd.mpscmm.msbd.reserve.form;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeClosedEvent;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ReserveStrategyEditPlugin extends AbstractBillPlugIn
    implements
        BeforeF7SelectListener,
        BeforeFilterF7SelectListener,
        EntryGridBindDataListener {

    /**
     * Used only for the debug trace of changed property names in propertyChanged.
     */
    private static final Log logger = LogFactory.getLog(ReserveStrategyEditPlugin.class);

    /**
     * Hooks this plugin to the pick_inv_rule click, the strategy filter grid's field lookups,
     * rule_entry data binding and the require_bill lookup.
     */
    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[] {"pick_inv_rule"});
        final FilterGrid filterGrid = this.getView().getControl("strategy_filter");
        filterGrid.addBeforeF7SelectListener(this);
        EntryGrid entryGrid = this.getView().getControl("rule_entry");
        entryGrid.addDataBindListener(this);
        // The null check lets the form open even when its layout has no require_bill control;
        // registration is then skipped.
        BasedataEdit datas = (BasedataEdit)this.getControl("require_bill");
        if (datas != null)
            datas.addBeforeF7SelectListener(this);
    }

    /**
     * New rule_entry rows start with rule_result_plugin locked; it is unlocked only when rule_way
     * becomes "4" or when the grid rebinds with that value.
     */
    @Override
    public void afterAddRow(final AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        final String entryName = e.getEntryProp().getName();
        if ("rule_entry".equals(entryName)) {
            final RowDataEntity[] rows = e.getRowDataEntities();
            for (final RowDataEntity row : rows) {
                final int rowIndex = row.getRowIndex();
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"rule_result_plugin"});
            }
        }
    }

    /**
     * Only the first ChangeData is read, so the value and row index always come from the first
     * changed row.
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        final String key = e.getProperty().getName();
        final ChangeData[] valueSet = e.getChangeSet();
        Object newValue = valueSet[0].getNewValue();
        final int index = valueSet[0].getRowIndex();
        if (logger.isDebugEnabled())
            logger.debug("ReserveStrategyEditPlugin.propertyChanged" + key);
        switch (key) {
            // A new required bill clears the filter condition, rebuilds its columns for the new
            // bill, then empties rule_entry and leaves one blank row, so rows and conditions set
            // up for the previous bill do not carry over.
            case "require_bill" :
                this.updateStrategyFilterCols(true);
                this.getModel().deleteEntryData("rule_entry");
                this.getModel().batchCreateNewEntryRow("rule_entry", 1);
                break;
            // Clearing the rule description clears the linked rule on the same row.
            case "pick_inv_rule" :
                this.updatePickInvRule(newValue, index);
                break;
            case "rule_seq" :
                this.RuleSeqValidate(newValue, index);
                break;
            case "rule_way" :
                this.HandleRuleResultPluginVisible(newValue, index);
                break;
        }
    }

    /**
     * Lookups from inside the strategy filter grid arrive here; the match is by substring, so any
     * field name containing delivery_way gets the delivery type filter.
     */
    @Override
    public void beforeF7Select(final BeforeFilterF7SelectEvent e) {
        final String fieldName = e.getFieldName();
        if (fieldName.contains("delivery_way")) {
            this.handleDeliveryWayF7Select(e);
        }
    }

    @Override
    public void beforeF7Select(final BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if ("require_bill".equals(fieldKey))
            this.requireBillF7Select(beforeF7SelectEvent);
    }

    /**
     * 需求单据只能选择可关联到统一需求单的单据
     */
    private void requireBillF7Select(final BeforeF7SelectEvent e) {
        // Each field mapping whose target is the standard request bill names, through
        // sourcebill_id, a bill that can be linked to it; collecting them into a set drops
        // duplicates.
        Map<Object, DynamicObject> fieldMap = BusinessDataServiceHelper.loadFromCache("sbs_billfieldmapping",
                "sourcebill", new QFilter("targetobj", "=", "msmod_std_request_bill").toArray());
        // 需求类型单据：下游单据表数据+自身
        Set<Object> sourcebillIds =
                fieldMap.values().stream().map(v -> v.get("sourcebill_id")).collect(Collectors.toSet());
        // The request bill itself is added so it stays selectable alongside its source bills.
        sourcebillIds.add("msmod_std_request_bill");
        // 过滤单据类型
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", sourcebillIds));
    }

    private void handleDeliveryWayF7Select(final BeforeFilterF7SelectEvent e) {
        // 设置物流类型的数据过滤条件
        final List<QFilter> filterList = new ArrayList<>(1);
        // Limits the lookup to items whose group number is deliverytype.
        final QFilter filter = new QFilter("group.number", "=", "deliverytype");
        filterList.add(filter);
        e.setQfilters(filterList);
    }

    /**
     * Null and the empty string both mean the description was cleared, and the stored rule on that
     * row is then set to null so the two fields stay in step.
     */
    private void updatePickInvRule(final Object newValue, final int index) {
        if (newValue == null || newValue.equals("")) {
            this.getModel().setValue("reserve_inv_rule", null, index);
        }
    }

    /**
     * Walks every rule_entry row and enables rule_result_plugin only where rule_way is exactly
     * "4"; for rows with rule_way 1, 4 and null, only the second row becomes editable.
     */
    private void setResultPluginVisible() {

        final IDataModel model = this.getModel();
        final IFormView view = this.getView();
        final int entryRowCount = model.getEntryRowCount("rule_entry");
        for (int i = 0; i < entryRowCount; i++) {
            String ruleWay = (String)model.getValue("rule_way", i);
            boolean enable = false;
            if (ruleWay != null && ruleWay.equals("4"))
                enable = true;
            view.setEnable(enable, i, new String[] {"rule_result_plugin"});
        }
    }

    /**
     * Handles a single row after rule_way changes: "4" unlocks the plugin cell, any other value
     * blanks rule_result_plugin and locks the cell at that row.
     */
    private void HandleRuleResultPluginVisible(final Object newValue, final int index) {
        boolean enable = false;
        if ("4".equals(newValue)) {
            enable = true;
        } else {
            this.getModel().setValue("rule_result_plugin", "");
        }

        this.getView().setEnable(enable, index, new String[] {"rule_result_plugin"});
    }

    /**
     * 设置规则优先级不能重复
     */
    private void RuleSeqValidate(final Object newValue, final int index) {
        // Compares the new value with every other row, skipping nulls on either side, so several
        // blank priorities are allowed. With rows 1, 2, 3, setting the third row to 1 matches the
        // first row, so the third row is reset to null and a tip is shown.
        final IDataModel model = this.getModel();
        final int entryRowCount = model.getEntryRowCount("rule_entry");
        for (int i = 0; i < entryRowCount; i++) {
            if (i != index) {
                final Integer ruleSeq = (Integer)model.getValue("rule_seq", i);
                if (ruleSeq == null || newValue == null)
                    continue;
                // The new value is cast to Integer, so rule_seq is expected to hold integer
                // values.
                if (((Integer)newValue).intValue() == ruleSeq.intValue()) {
                    // The reset runs between beginInit and endInit so it does not raise another
                    // rule_seq change, and updateView pushes the null to the grid because the
                    // change happens in that init mode.
                    model.beginInit();
                    model.setValue("rule_seq", null, index);
                    this.getView().updateView("rule_seq", index);
                    model.endInit();
                    final String msg =
                        ResManager.loadKDString("存在重复优先级，请重新设置。", "ReserveStrategyEditPlugin_1",
                            "mpscmm-mscommon-reserve", new Object[0]);
                    this.getView().showTipNotification(msg);
                    // Stops at the first duplicate because one reset and one tip are enough.
                    break;
                }
            }
        }
    }

    /**
     * The only click handled opens the reserve inventory rule picker for the current row.
     */
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case "pick_inv_rule" :
                this.showPickInvRuleForm(evt, key);
                break;
        }
    }

    /**
     * Save and submit both copy the filter grid's condition into filter_value_tag before the
     * operation runs, so the condition is stored with the bill.
     */
    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        final String key = ((AbstractOperate)args.getSource()).getOperateKey();
        switch (key) {
            case "save" :
            case "submit" :
                this.beforeSave();
                break;
        }
    }

    /**
     * If the strategy_filter control is missing, the condition string is null and filter_value_tag
     * is set to null.
     */
    private void beforeSave() {
        final IDataModel model = getModel();
        final String requestFilter = getRequestFilterStr();
        model.setValue("filter_value_tag", requestFilter);
    }

    /**
     * Columns are set for the current required bill before the stored condition is pushed into the
     * grid.
     */
    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);

        updateRequestFilterCols();

        initRequestFilters();
        EntryGrid entryGrid = this.getView().getControl("rule_entry");
        entryGrid.addDataBindListener(this);
    }

    /**
     * A blank tag gives an empty condition; otherwise the JSON written by beforeSave is turned
     * back into a FilterCondition.
     */
    private void initRequestFilters() {
        final IDataModel model = this.getModel();
        String reserveFsStr = model.getDataEntity().getString("filter_value_tag");
        FilterCondition condition;
        if (StringUtils.isBlank(reserveFsStr)) {
            condition = new FilterCondition();
        } else {
            condition = SerializationUtils.fromJsonString(reserveFsStr, FilterCondition.class);
        }

        setFilterGrid("strategy_filter", condition);
    }

    /**
     * Unlike updateStrategyFilterCols, this keeps the current condition, so loading a saved bill
     * does not wipe it; with no required bill the grid gets no columns.
     */
    private void updateRequestFilterCols() {
        final MainEntityType entityType = this.getRequireBillMainEntityType();
        final FilterGrid filterGrid = this.getView().getControl("strategy_filter");
        if (entityType == null) {
            filterGrid.setFilterColumns(Collections.EMPTY_LIST);
        } else
            setEntryColsFilter(entityType, filterGrid);
        this.getView().updateView("strategy_filter");
    }

    /**
     * Keeps only filter columns whose entryEntity names an entry of the required bill, and drops
     * auxiliary property fields. The same list serves as both filter and field columns, and the
     * grid is bound to the bill's entity number.
     */
    private void setEntryColsFilter(MainEntityType entityType, FilterGrid filterGrid) {
        final EntityTypeUtil helper = new EntityTypeUtil();
        final List<Map<String, Object>> filterColumns = helper.getFilterColumns(entityType);
        final Map<String, EntityType> allEntities = entityType.getAllEntities();
        final Set<String> entryFormIds = new HashSet<>();
        // Only EntryType entities are collected, so any column whose entryEntity is not one of
        // those entry names is left out.
        for (final EntityType entitie : allEntities.values()) {
            if (entitie instanceof EntryType)
                entryFormIds.add(entitie.getName());
        }
        List<Map<String, Object>> cols = new ArrayList<>();
        for (final Map<String, Object> col : filterColumns) {
            if (entryFormIds.contains(col.get("entryEntity"))
                    && canAddField(col.get("fieldName").toString())) {
                cols.add(col);
            }
        }

        filterGrid.setEntityNumber(entityType.getName());
        filterGrid.setFilterColumns(cols);
        filterGrid.setFieldColumns(cols);
    }

    /**
     * Rejects auxpty itself and any path containing "auxpty." anywhere, for example both auxpty
     * and material.auxpty.size.
     */
    private boolean canAddField(final String fieldName) {
        boolean result = false;
        if (!"auxpty".equals(fieldName) && fieldName.indexOf("auxpty.") == -1)
            result = true;
        return result;
    }

    protected void setFilterGrid(final String gridKey, final FilterCondition condition) {
        final FilterGrid reserveFilter = this.getControl(gridKey);
        reserveFilter.SetValue(condition);
    }

    /**
     * Uses the current rule_entry row. An existing rule on that row is opened by its primary key,
     * and with none the form opens without a key. The row index goes into the custom params so the
     * callback can target the same row.
     */
    private void showPickInvRuleForm(final EventObject evt, final String key) {
        IDataModel model = this.getModel();
        int index = model.getEntryCurrentRowIndex("rule_entry");
        DynamicObject rule = (DynamicObject)model.getValue("reserve_inv_rule", index);
        Long ruleId = null;
        if (rule != null)
            ruleId = (Long)rule.getPkValue();

        // A required bill must be chosen first, because its number is passed to the rule form.
        DynamicObject requireBill = model.getDataEntity().getDynamicObject("require_bill");
        if (requireBill == null) {
            MainEntityType type = model.getDataEntityType();
            DynamicProperty pro = type.getProperty("require_bill");
            // The missing-field message is used when the bill type has no require_bill property;
            // otherwise the tip names the field's display name.
            String msg = pro == null ? String.format(getMsgFormNoFiled(), "require_bill")
                    : String.format(getMsgFormChoose(), pro.getDisplayName());
            this.getView().showTipNotification(msg);
            return;
        }

        String requireBillNumber = requireBill.getString("number");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("requirebillNumber", requireBillNumber);
        jsonObject.put("selectRowIndex", index);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("msmod_reserve_inv_rule");
        parameter.setCustomParam("customParam", jsonObject);
        parameter.setPkId(ruleId);
        parameter.setCustomParam("selectRowIndex", index);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id matches the case in closedCallBack, which routes the returned data to
        // callBackInvRule.
        parameter.setCloseCallBack(new CloseCallBack(this, "msmod_reserve_inv_rule"));
        this.getView().showForm(parameter);
    }

    /**
     * Template whose %1$s is filled with the field key by String.format.
     */
    private static String getMsgFormNoFiled() {
        return ResManager.loadKDString("字段“%1$s”不存在。", "FormUtil_0",
            "mpscmm-mscommon-reserve", new Object[0]);
    }

    /**
     * Template whose %1$s is filled with the field's display name.
     */
    private static String getMsgFormChoose() {
        return ResManager.loadKDString("请先选择“%1$s”。", "FormUtil_1",
            "mpscmm-mscommon-reserve", new Object[0]);
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        super.closedCallBack(e);
        final String key = e.getActionId();
        switch (key) {
            case "msmod_reserve_inv_rule" :
                this.callBackInvRule(e);
                break;
        }
    }

    /**
     * Closing the rule form without return data leaves the row unchanged. The target row comes
     * from the returned selectRowIndex rather than the current row; fastjson's getIntValue gives 0
     * when that key is missing.
     */
    private void callBackInvRule(final ClosedCallBackEvent e) {
        JSONObject jsonObject = (JSONObject)e.getReturnData();
        if (jsonObject == null)
            return;
        int index = jsonObject.getIntValue("selectRowIndex");
        final String ruleDesc = (String)jsonObject.get("rule_desc");
        final Long ruleId = (Long)jsonObject.get("rule_id");
        this.getModel().setValue("pick_inv_rule", ruleDesc, index);
        this.getModel().setValue("reserve_inv_rule", ruleId, index);

    }

    /**
     * Resets the condition when there is no required bill or when changed is true, then rebuilds
     * the columns; its only caller passes true.
     */
    private void updateStrategyFilterCols(boolean changed) {
        final  MainEntityType entityType = getRequireBillMainEntityType();
        final FilterGrid filterGrid = this.getView().getControl("strategy_filter");
        if (entityType == null) {
            filterGrid.SetValue(new FilterCondition());
            filterGrid.setFilterColumns(Collections.EMPTY_LIST);
        } else {
            if (changed)
                filterGrid.SetValue(new FilterCondition());
            setEntryColsFilter(entityType, filterGrid);
        }
        this.getView().updateView("strategy_filter");
    }

    /**
     * Uses the chosen bill's number as an entity metadata number; returns null when no bill is
     * chosen.
     */
    private MainEntityType getRequireBillMainEntityType() {
        IDataModel model = getModel();
        final DynamicObject requireBill = model.getDataEntity().getDynamicObject("require_bill");
        if (requireBill == null)
            return null;
        final String metaDataNo = requireBill.getString("number");
        final MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(metaDataNo);
        return mainEntityType;
    }

    private String getRequestFilterStr() {
        return this.getFilterGridCondition("strategy_filter");
    }

    /**
     * Returns null when the grid control is absent; otherwise returns the JSON of the grid's
     * current condition, in the format initRequestFilters reads back.
     */
    private String getFilterGridCondition(final String filterName) {
        final FilterGrid grid = this.getControl(filterName);
        if (grid == null)
            return null;
        final FilterCondition condition = grid.getFilterGridState().getFilterCondition();
        final String jsonStr = SerializationUtils.toJsonString(condition);
        return jsonStr;
    }

    /**
     * Runs on each rule_entry bind, so qty stays locked and the per-row rule_result_plugin state
     * is applied again from rule_way.
     */
    @Override
    public void entryGridBindData(final EntryGridBindDataEvent e) {
        this.getView().setEnable(false, -1, new String[] {"qty"}); // 设置所有行的qty字段不允许编辑
        // 设置规则结果插件可编辑状态
        this.setResultPluginVisible();
    }

    /**
     * 关闭前清除分录中预留库存规则字段的业务变更标记
     */
    @Override
    public void beforeClosed(final BeforeClosedEvent e) {
        super.beforeClosed(e);
        final IDataModel model = getModel();
        final DynamicObject dataEntity = model.getDataEntity(true);
        setBizChanged(dataEntity);
    }

    /**
     * Visits every collection property of the bill and skips those whose row type has no
     * reserve_inv_rule. On each row it clears the change flag of that field, and for a basedata
     * field also the flag of its reserve_inv_rule_id companion when present.
     */
    private static void setBizChanged(final DynamicObject dataEntity) {
        final DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        final List<ICollectionProperty> collectionProperties = properties.getCollectionProperties(false);
        for (final ICollectionProperty collectionPropertie : collectionProperties) {
            final String entryName = collectionPropertie.getName();
            final DynamicObjectCollection entryColl = dataEntity.getDynamicObjectCollection(entryName);
            final DataEntityPropertyCollection treeEntryProperties =
                entryColl.getDynamicObjectType().getProperties();
            final String propKey = "reserve_inv_rule";
            IDataEntityProperty property = (IDataEntityProperty)treeEntryProperties.get(propKey);
            if (property == null)
                continue;
            for (final DynamicObject entry : entryColl) {
                if (property instanceof BasedataProp) {
                    String baseDataIdPropKey = "reserve_inv_rule_id";
                    IDataEntityProperty baseDataIdProperty =
                        (IDataEntityProperty)treeEntryProperties.get(baseDataIdPropKey);
                    if (baseDataIdProperty != null)
                        entry.getDataEntityState().setBizChanged(baseDataIdProperty.getOrdinal(), false);
                }
                entry.getDataEntityState().setBizChanged(property.getOrdinal(), false);
            }
        }
    }
}
