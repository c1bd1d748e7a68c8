/*
 * Backs the edit form of a reserve release rule, whose choices depend on the bill picked in
 * release_bill. The F7 for that field lists only source bills of field-mapping rows whose target
 * is msmod_releasebill. The picked bill's metadata feeds the columns of the bill_filter grid and
 * the field-tree pickers. A picker opened from click carries its control key as the callback
 * action id, so closedCallBack can write the chosen field back into the right entry. On save, the
 * filter condition is stored as JSON in filter_value_tag, and beforeBindData later reads it back
 * into the grid.
 */
package kd.mpscmm.msbd.reserve.form;

import com.alibaba.fastjson.JSONArray;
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import kd.mpscmm.msbd.reserve.business.helper.MetaHelper;
import kd.mpscmm.msbd.reserve.business.strategy.FilterStrategy;
import kd.mpscmm.msbd.reserve.business.strategy.IColsSelectStrategy;
import kd.mpscmm.msbd.reserve.business.strategy.SimpleStrategy;
import kd.mpscmm.msbd.reserve.common.colsAssist.SelectParams;
import kd.mpscmm.msbd.reserve.common.util.ColsTreeUtil;
import kd.mpscmm.msbd.reserve.common.util.FormUtil;

/**
 * Acts as the F7 listener for release_bill and the data-bind listener for rule_entry and
 * sort_entry; registerListener hooks both up.
 */
public class ReserveReleaseEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, EntryGridBindDataListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These four keys are the cases of click, and each key is reused as the close-callback
        // action id.
        this.addClickListeners(new String[] { "std_inv_col", "release_col", "sort_field","releasebillfield"});
        EntryGrid ruleEntryGrid = this.getView().getControl("rule_entry");
        ruleEntryGrid.addDataBindListener(this);
        EntryGrid sortEntryGrid = this.getView().getControl("sort_entry");
        sortEntryGrid.addDataBindListener(this);
        // The null check lets the plugin run on a layout that has no release_bill control.
        BasedataEdit datas = getControl("release_bill");
        if (datas != null) {
            datas.addBeforeF7SelectListener(this);
        }
    }

       /**
     * 释放单据F7选择，只显示单据映射规则中目标单为释放单的源单
     * 
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if ("release_bill".equals(fieldKey)){
            requireBillF7Select(beforeF7SelectEvent);
        }
    }

    /**
     * Restricts the release_bill F7 list to the ids found in the sourcebill field of every
     * billfieldmapping row whose targetobj is msmod_releasebill.
     */
    private void requireBillF7Select(BeforeF7SelectEvent e) {
        // 查找目标单为释放单的单据映射规则
        Map<Object, DynamicObject> fieldMap = BusinessDataServiceHelper.loadFromCache(
                "sbs_billfieldmapping", "sourcebill", new QFilter("targetobj", "=", "msmod_releasebill").toArray());
        // The ids are collected into a set, so a source bill shared by several mapping rows
        // appears once in the in filter.
        Set<Object> srcIds = fieldMap.values().stream().map(v -> v.get("sourcebill_id")).collect(Collectors.toSet());
        // The cast assumes the F7 opens a list form, whose list filter then receives the id
        // restriction.
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", srcIds));
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Columns are set up before the saved condition is applied, because
        // updateReleaseFilterCols resets the grid value to an empty condition. Done the other way
        // round, that reset would wipe the restored filter.
        updateReleaseFilterCols(false);
        initReleaseFilters();// 初始化释放单据筛选条件
        EntryGrid ruleEntryGrid = this.getView().getControl("rule_entry");
        ruleEntryGrid.addDataBindListener(this);
        EntryGrid sortEntryGrid = this.getView().getControl("sort_entry");
        sortEntryGrid.addDataBindListener(this);
    }

    /**
     * Always clears the grid's current condition first. With no release bill chosen it empties the
     * column list; otherwise it loads the filter columns from the chosen bill's entity metadata.
     */
    private void updateReleaseFilterCols(boolean changed) {
        MainEntityType entityType = getRequireBillMainEntityType();
        FilterGrid filterGrid = this.getView().getControl("bill_filter");
        filterGrid.SetValue(new FilterCondition());
        if (entityType == null) {
            filterGrid.SetValue(new FilterCondition());
            filterGrid.setFilterColumns(Collections.emptyList());
        } else {
            if (changed) {
                // 条件状态先置空，后面会重新加载
                filterGrid.SetValue(new FilterCondition());
            }
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols = helper.getFilterColumns(entityType, true);
            // The entity number ties the grid to the bill type whose columns it now shows.
            filterGrid.setEntityNumber(entityType.getName());
            filterGrid.setFilterColumns(cols);
        }
        this.getView().updateView("bill_filter");
    }

    private void initReleaseFilters() {
        // Holds the JSON written by beforeDoOperation on save. When it is blank, the grid starts
        // with an empty condition.
        String reserveFsStr = this.getModel().getDataEntity().getString("filter_value_tag");
        FilterCondition condition;
        if (StringUtils.isBlank(reserveFsStr)) {
            condition = new FilterCondition();
        } else {
            condition = (FilterCondition)SerializationUtils.fromJsonString(reserveFsStr, FilterCondition.class);
        }
        FilterGrid reserveFilter =  this.getControl("bill_filter");
        reserveFilter.SetValue(condition);
    }

    /**
     * Returns null when no release bill is chosen; both click branches turn that null into a tip
     * asking the user to pick a bill first.
     */
    private MainEntityType getRequireBillMainEntityType() {
        IDataModel model = this.getModel();
        DynamicObject requireBill = model.getDataEntity().getDynamicObject("release_bill");
        if (requireBill == null) {
            return null;
        }
        // The base data's number is used as the metadata entity number when the entity type is
        // looked up.
        String metaDataNo = requireBill.getString("number");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(metaDataNo);
        return mainEntityType;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
        case "std_inv_col":
        case "sort_field":
            // Both keys open the tree for the fixed entity msmod_std_inv_field, and the key is
            // passed on so the result returns to the matching column.
            ReserveHelper.showColsTreePage(this.getView(), this, "msmod_std_inv_field", key);
            break;
        case "release_col":
            MainEntityType mainEntityType = getRequireBillMainEntityType();
            if (mainEntityType == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请先选择释放单据。", "ReserveReleaseEditPlugin_2", "mpscmm-mscommon-reserve", new Object[0]));
                return;
            }
            // 打开字段列表
            if (mainEntityType.getName() != null) {
                // Opens the field tree of the chosen release bill rather than a fixed entity.
                ReserveHelper.showColsTreePage(this.getView(), this, mainEntityType.getName(), key);
            }
            break;
        case "releasebillfield":
            //释放单据字段
            MainEntityType mainEntity=getRequireBillMainEntityType();
            if (mainEntity == null) {
                this.getView().showTipNotification(
                   ResManager.loadKDString("请先选择释放单据。", "ReserveReleaseEditPlugin_2", "mpscmm-mscommon-reserve", new Object[0]));
                return;
            }

            if (mainEntity.getName() != null) {
                // Gathers the property names of all fields of the release bill, keeping out
                // BasedataProp fields. The list goes to FilterStrategy with a custom caption, and
                // the result lands in objresentity.
                Map<String, IDataEntityProperty> allFields = mainEntity.getAllFields();
                List<String> Cols=new ArrayList<>(16);
                for(Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()){//entry.getKey()就是属性名
                    // 过滤基础资料
                    if(!(entry.getValue() instanceof BasedataProp)){
                        Cols.add(entry.getKey());
                    }
                }
                showColsTreePage(mainEntity.getName(), new FilterStrategy(Cols), key,ResManager.loadKDString("请选择字段","plsselectfield_0",
                "scmc-sbs-form", new Object[0]));
            }
            break;
            default:
                break;
        }
    }
    /**
     * Builds the field tree as JSON through MetaHelper and opens it with a CloseCallBack keyed by
     * key. A null strategy becomes SimpleStrategy, and an empty caption keeps the page's default.
     */
    private void showColsTreePage(String entityNumber, IColsSelectStrategy strategy, String key, String caption) {
        IColsSelectStrategy selectStrategy = strategy;
        if (selectStrategy == null) {
            selectStrategy = new SimpleStrategy();
        }
        SelectParams params = new SelectParams();
        MetaHelper metaHelper = new MetaHelper(selectStrategy, entityNumber);
        String jsonTree = metaHelper.buildTree2JSON();
        params.setJsonTree(jsonTree);
        FormShowParameter fp = FormUtil.readyColsTreePage(params, new CloseCallBack(this, key));
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(caption)) {
            fp.setCaption(caption);
        }
        this.getView().showForm(fp);
    }
    /**
     * Compares the new value with the other rows of entryentity and stops at the first clash. It
     * then resets the edited row (priority to 0, releasetype to "") and shows an error. Example:
     * rows hold priorities 1 and 2; setting row index 1 to 1 clashes with row 0, so row 1 becomes
     * 0.
     */
    private void prioritySeqValidate(Object newValue, int index, String filedNum) {
        IDataModel model = this.getModel();
        int entryRowCount = model.getEntryRowCount("entryentity");
        for (int i = 0; i < entryRowCount; i++) {
            if (i != index) {
                Object ruleSeq = model.getValue("priority", i);
                if ("priority".equals(filedNum) && ruleSeq != null && (int)newValue == (int)ruleSeq) {
                    // beginInit/endInit keep the reset from firing propertyChanged again, which
                    // would otherwise rerun this check on the reset value.
                    model.beginInit();
                    model.setValue("priority", Integer.valueOf(0), index);
                    this.getView().updateView("priority", index);
                    model.endInit();
                    String msg = ResManager.loadKDString("存在重复优先级，请重新设置。", "ReserveReleaseEditPlugin_3", "mpscmm-mscommon-reserve", new Object[0]);
                    this.getView().showErrorNotification(msg);
                    return;
                }
                String releaseType = (String)model.getValue("releasetype", i);
                // Checked only when the edited field is releasetype; a blank type on another row
                // never counts as a duplicate.
                if (StringUtils.isNotEmpty(releaseType) && "releasetype".equals(filedNum) && releaseType.equals(newValue)) {
                    model.beginInit();
                    model.setValue("releasetype", "", index);
                    this.getView().updateView("releasetype", index);
                    model.endInit();
                    String msg = ResManager.loadKDString("存在重复预留对象类型，请重新设置。", "ReserveReleaseEditPlugin_5", "mpscmm-mscommon-reserve", new Object[0]);
                    this.getView().showErrorNotification(msg);
                    return;
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate)args.getSource()).getOperateKey();
        switch (key) {
        // The filter state is copied into the model before the save runs so it is persisted with
        // the record. If checkResObj throws, the exception stops the save.
        case "save":
            IDataModel model = this.getModel();
            // 获取设置的筛选项
            String requestFilter = this.getFilterGridCondition("bill_filter");
            model.setValue("filter_value_tag", requestFilter);
            checkResObj();
            relSpace();
        default:
            break;
        }

    }
    //释放编码去掉全角空格
    private void relSpace() {
        IDataModel model = this.getModel();
        String currentValue = (String)model.getValue("number");
        if(currentValue!=null){
            currentValue = currentValue.replaceAll("　", " ").trim();
            // Set under init so the cleanup fires no change event during save.
            model.beginInit();
            model.setValue("number", currentValue);
            model.endInit();
        }
    }

    /**
     * Only the last objresentity row is checked. If its objreleasetype is empty, that row is
     * dropped as an unfinished line. Example: three rows with the last one empty leave two rows,
     * and an empty entryentity then makes the save fail.
     */
    private void checkResObj() {
        DynamicObjectCollection objMatDyna = this.getModel().getEntryEntity("objresentity");
        DynamicObjectCollection objRelease = this.getModel().getEntryEntity("entryentity");
        if(objMatDyna.size() != 0) {
            Object o = ((DynamicObject)objMatDyna.get(objMatDyna.size() - 1)).get("objreleasetype");
            if (o == null){
                this.getModel().deleteEntryRow("objresentity", objMatDyna.size() - 1);
                this.getView().updateView("objresentity");
            }
            // Re-reads the row count from the model, because objMatDyna.size() was taken before
            // the possible delete.
            if (this.getModel().getEntryRowCount("objresentity") > 1 && objRelease.size() == 0){
                throw new KDBizException(
                        ResManager.loadKDString("对象预留匹配存在多个预留对象，请维护对象预留释放顺序。", "ReserveReleaseEditPlugin_4", "mpscmm-mscommon-reserve", new Object[0]));
            }                
        }
    }

    /**
     * 获取筛选条件的JSON串
     */
    private String getFilterGridCondition(String filterName) {
        FilterGrid grid = this.getControl(filterName);
        if (grid == null) {
            // With no such grid, null is returned, and save then stores null in filter_value_tag.
            return null;
        }
        FilterCondition condition = grid.getFilterGridState().getFilterCondition();
        String jsonStr = SerializationUtils.toJsonString(condition);
        return jsonStr;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // 获取选择的数据
        JSONArray data = ColsTreeUtil.parseReturnData(e);
        if (data == null || data.isEmpty()) {
            return;
        }
        // The action id is the key given to the CloseCallBack in click or showColsTreePage.
        String key = e.getActionId();
        switch (key){
        case "std_inv_col":
            // std_inv_col and release_col both write into rule_entry; the duplicate check looks
            // only at the _no column of the same entry.
            handleF7CallBackValue(data, "std_inv_col", "std_inv_col_no", "rule_entry");
            break;
        case "sort_field":
            handleF7CallBackValue(data, "sort_field", "sort_field_no", "sort_entry");
            break;
        case "release_col":
            handleF7CallBackValue(data, "release_col", "release_col_no", "rule_entry");
            break;
        case "releasebillfield":
            handleF7CallBackValue(data, "releasebillfield", "releasebillfield_no", "objresentity");
            break;
        default:
            break;
        }
         

    }

    /**
     * Uses only the first selected node. Its id is compared with the colNo values of every row in
     * entryField; a match shows a tip and writes nothing. Otherwise the text fills the display
     * field and the id fills the paired _no field.
     */
    private void handleF7CallBackValue(JSONArray data, String col, String colNo, String entryField) {
        IDataModel model = this.getModel();
        JSONObject info = data.getJSONObject(0);
        Set<String> existSortCols = this.getExistCols(colNo, entryField);
        if (existSortCols.contains(info.getString("id"))) {
            //所选字段已经存在。
            this.getView().showTipNotification(
                   ResManager.loadKDString("所选字段已经存在。", "ReserveReleaseEditPlugin_0", "mpscmm-mscommon-reserve", new Object[0]));
        }
        else {
            model.setValue(col, info.getString("text"));
            model.setValue(colNo, info.getString("id"));
        }
    }

    /**
     * 获取分录中已经存在的字段列
     */
    private Set<String> getExistCols(String colNo, String entryField) {
        // Blank rows add a null code to the set; a picked id is never null, so that entry never
        // matches.
        Set<String> sortCols = new HashSet<>();
        DynamicObjectCollection sortList = this.getModel().getEntryEntity(entryField);
        for (DynamicObject row : sortList) {
            sortCols.add(row.getString(colNo));
        }
        return sortCols;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read, for both the value and the row.
        String key = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // newValue and index matter only for the priority and releasetype cases.
        Object newValue = valueSet[0].getNewValue();
        int index = valueSet[0].getRowIndex();
        switch (key) {
        case "release_bill":
            dealReleaseBillChange(valueSet[0]);
            break;
        case "std_inv_col":
            // Clearing a display field must also clear its paired code field, or a stale code
            // would outlive a blank name.
            clearRelaseBillMark(valueSet[0],"std_inv_col");
            break;
        case "release_col":
            clearRelaseBillMark(valueSet[0],"release_col");
            break;
        case "priority":
            prioritySeqValidate(newValue, index, "priority");
            break;
        case "releasetype":
            prioritySeqValidate(newValue, index, "releasetype");
        default:
            break;
        }
        
    }

    /**
     * 字段被清空时清除对应的字段编码--标准存货字段或释放单据字段
     */
    private void clearRelaseBillMark(ChangeData changeData,String stdInvColOrRelease) {
        // Acts only when the new value is null or an empty string. The paired _no field is cleared
        // under init so no further change event is fired, and then rule_entry is refreshed.
        Object newValue = changeData.getNewValue();
        if ("std_inv_col".equals(stdInvColOrRelease)) {
            if (newValue == null || "".equals(newValue)) {
                AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
                model.beginInit();
                model.setValue("std_inv_col_no", null);
                model.endInit();
                this.getView().updateView("rule_entry");
            }
        } else if ("release_col".equals(stdInvColOrRelease)){
            if (newValue == null || "".equals(newValue)) {
                AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
                model.beginInit();
                model.setValue("release_col_no", null);
                model.endInit();
                this.getView().updateView("rule_entry");
            }
        }
    }

    /**
     * Runs when the release bill changes. The filter columns are rebuilt with the grid condition
     * reset, and every field tied to the old bill's metadata is cleared.
     */
    private void dealReleaseBillChange(ChangeData changeData) {
        // 更新释放单据筛选列
        updateReleaseFilterCols(true);
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // All rows of rule_entry, objresentity and entryentity are reset inside one init block, so
        // no per-field events fire. priority and releasetype are cleared too, which means
        // prioritySeqValidate does not run here.
        model.beginInit();
        DynamicObjectCollection ruleEntity = this.getModel().getEntryEntity("rule_entry");
        for (DynamicObject ruleDynamic : ruleEntity) {
            ruleDynamic.set("release_col", null);
            ruleDynamic.set("release_col_no", null);
        }
        DynamicObjectCollection objresEntity = this.getModel().getEntryEntity("objresentity");
        for (DynamicObject entity : objresEntity) {
            entity.set("releasebillfield", null);
            entity.set("releasebillfield_no", null);
            entity.set("objreleasetype", null);
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entity : entryEntity) {
            entity.set("releasetype", null);
            entity.set("priority", null);
        }
        model.endInit();
        // The three entries are refreshed only after endInit, because changes made directly on the
        // DynamicObjects are not pushed to the view by themselves.
        this.getView().updateView("rule_entry");
        this.getView().updateView("objresentity");
        this.getView().updateView("entryentity");
  
    }



}
