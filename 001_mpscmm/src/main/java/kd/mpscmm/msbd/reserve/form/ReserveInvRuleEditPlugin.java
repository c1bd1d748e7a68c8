/*
 * Backs the edit form of a reserve inventory rule, whose rule_entry rows each pair a field of
 * msmod_std_inv_field with a comparison type and either a value or a field of the demand bill.
 * Clicks on entry cells open a field tree, a basedata list, or a text or combo picker. The
 * CloseCallBack action id of each opened form lets closedCallBack route the result to a handler
 * that writes it back into the row. The page cache shares two entries between these steps:
 * selectRowIndex, the row a value picker was opened for, and key, which is set while handlers
 * write require_bill_col so that propertyChanged does not clear or reparse the value. Per-row
 * enable states are recomputed on grid binding and on field or comparison changes, and a
 * successful save hands the rule id and description back to the parent form.
 */
package kd.mpscmm.msbd.reserve.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.reserve.business.strategy.result.handler.billresult.RuleResultHandlerFactory;
import kd.mpscmm.msbd.reserve.common.colsAssist.SelectParams;
import kd.mpscmm.msbd.reserve.common.util.ColsTreeUtil;
import kd.mpscmm.msbd.reserve.common.util.FormUtil;

import org.apache.commons.beanutils.ConvertUtils;

public class ReserveInvRuleEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, EntryGridBindDataListener {

    private static final Log logger = LogFactory.getLog(ReserveInvRuleEditPlugin.class);
    private static final String BTN_SELECT = "btnselect";
    /**
     * Entity whose records callBack4ExtendField loads by primary key to resolve the selected enum
     * values.
     */
    private static final String P_ENUM_VALUE = "msmod_enumvalue";
    /**
     * The modeltype value of the chosen supply source object for which setIsPredict sets ispredict
     * to false; any other value, null included, sets it to true.
     */
    private static final String BAL_MODEL = "BalanceModel";
    /**
     * 基础参数界面对应的标识
     */
    private static final String BOS_MULTITEXT = "bos_multitext";
    /**
     * Form ids of the single-select and multi-select combo pickers. showParameter also uses each
     * one as the close-callback action id, so closedCallBack dispatches on the same strings.
     */
    private static final String IDE_COMBOITEMSSELECT = "ide_comboitemsselect";
    private static final String MSCOMMON_COMBOITEMSSELECT = "mscommon_comboitemsselect";
    /**
     * Comparison types for which clickRequireBillCol opens a value picker of the field's own kind
     * instead of the demand bill field tree. On date fields, handleRequireBillEnable also enables
     * require_bill_date for these types.
     */
    private static final List<String> COMPARE_TYPE_LIST = new ArrayList<>();
    /**
     * Operator-style comparison types. When a user types into require_bill_col under one of these,
     * handleRequireBillColChanged clears the value and its number column.
     */
    private static final List<String> COMPARE_TYPEFILED_LIST = new ArrayList<>();
    /**
     * Keys of the map built by getBaseEntityId, each naming the kind of property the chosen field
     * resolved to; that map holds at most one of them.
     */
    private static final String BASEDATAPROP = "BasedataProp";
    private static final String TEXTPROP = "TextProp";
    private static final String COMBOPROP = "CombProp";

    static {
        COMPARE_TYPE_LIST.add("A");
        COMPARE_TYPE_LIST.add("H");
        COMPARE_TYPE_LIST.add("B");
        COMPARE_TYPE_LIST.add("C");
        /**
         * 多选下拉、基础资料
         */
        COMPARE_TYPE_LIST.add("D");
        COMPARE_TYPE_LIST.add("I");

        COMPARE_TYPEFILED_LIST.add("=");
        COMPARE_TYPEFILED_LIST.add(">");
        COMPARE_TYPEFILED_LIST.add("<");


    }

    @Override
    public void registerListener(EventObject e) {
        // Click listeners cover the two field-tree cells, the rule select button and the sort
        // field cell. The grid bind listener drives per-row enabling, and the F7 listener narrows
        // the supply source list.
        super.registerListener(e);
        this.addClickListeners("require_bill_col", "std_inv_col", BTN_SELECT, "sort_field");
        EntryGrid entryGrid = this.getView().getControl("rule_entry");
        entryGrid.addDataBindListener(this);

        BasedataEdit control = (BasedataEdit) this.getControl("supsrcobj");
        control.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        EntryGrid entryGrid = this.getView().getControl("rule_entry");
        // Registers entryGridBindData for the rule grid before data is bound, so row enable states
        // are applied while binding.
        entryGrid.addDataBindListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Shows rule_plugin only when use_plugin is on; propertyChanged keeps it in step
        // afterwards through handleRulePluginVisible.
        setRulePluginVisible();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Only the first added row is read. Its require_bill_date starts disabled until a date
        // field and a matching comparison type enable it.
        int rowIndex = e.getRowDataEntities()[0].getRowIndex();
        this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{"require_bill_date"});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        // Only the save operation is handled; handleBtnOkEvent itself skips failed saves.
        String key = ((AbstractOperate)e.getSource()).getOperateKey();
        switch(key){
            case "save":
                this.handleBtnOkEvent(e);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change is read, and the entry row used below is the grid's current row
        // rather than the row that raised the change.
        Object newValue = valueSet[0].getNewValue();

        if(logger.isDebugEnabled()){
            logger.debug("ReserveInvRuleEditPlugin.propertyChanged: "+key);
        }
        int index = this.getModel().getEntryCurrentRowIndex("rule_entry");
        switch(key){
            case "use_plugin":
                handleRulePluginVisible(newValue);
                break;
            case "std_inv_col":
                //单据清除数据
                this.getModel().setValue("compare_type",null,index,2);
                this.getModel().setValue("require_bill_col",null,index,3);
                this.getModel().setValue("require_bill_col_no",null,index,4);
                //关联单据字段
                ((DynamicObject)this.getModel().getEntryEntity("rule_entry").get(index)).set("compare_type", null);
                ((DynamicObject)this.getModel().getEntryEntity("rule_entry").get(index)).set("require_bill_col", null);
                ((DynamicObject)this.getModel().getEntryEntity("rule_entry").get(index)).set("require_bill_col_no", null);
                //单据期间
                ((DynamicObject)this.getModel().getEntryEntity("rule_entry").get(index)).set("require_bill_date", null);
                // The same fields, plus require_bill_date, are also cleared directly on the row
                // object, which raises no change event. updateView then redraws the date cell from
                // that row.
                this.getView().updateView("require_bill_date",index);
                break;
            case "compare_type":
                // A new comparison type invalidates the chosen value and date in the same way,
                // before handleCompareTypeChanged resets the row's enable states for the new type.
                this.getModel().setValue("require_bill_col",null,index,3);
                this.getModel().setValue("require_bill_col_no",null,index,4);
                ((DynamicObject)this.getModel().getEntryEntity("rule_entry").get(index)).set("require_bill_col", null);
                ((DynamicObject)this.getModel().getEntryEntity("rule_entry").get(index)).set("require_bill_col_no", null);
                ((DynamicObject)this.getModel().getEntryEntity("rule_entry").get(index)).set("require_bill_date", null);
                this.getView().updateView("require_bill_date",index);

                this.handleCompareTypeChanged(newValue, index);
                break;
            case "require_bill_col":
                // Fires for user edits and for callback writes alike; the handler tells them apart
                // by the key page-cache entry.
                this.handleRequireBillColChanged(newValue, index);
                break;
            case "supsrcobj":
                // The chosen supply source object decides ispredict through its modeltype.
                setIsPredict(newValue);
                break;
            case "std_inv_col_no":
                // Re-evaluates whether require_bill_date may be filled once the row's field path
                // is known.
                handleBillEnable(index);
                break;
            default:
                break;
        }
    }

    /**
     * Enables require_bill_date on the given row exactly when the row's supply field resolves to a
     * date-typed property, and disables it otherwise.
     */
    private void handleBillEnable(int index){

        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String invColField = (String) model.getValue("std_inv_col_no", index);
        boolean dateField = checkIfDateField(invColField);
        view.setEnable(dateField,index,new String[]{"require_bill_date"});
    }



    /**
     *@Description 根据所选对象设置是否预测
     *@param newValue
     */
    private void setIsPredict(Object newValue) {
        // A cleared supply source leaves ispredict as it was.
        if(newValue==null){
            return;
        }
        String modeltype = ((DynamicObject) newValue).getString("modeltype");
        this.getModel().setValue("ispredict", !BAL_MODEL.equals(modeltype));

    }

    /**
     * 处理关联单据字段值变化事件
     *
     * @param newValue
     * @param index
     */
    private void handleRequireBillColChanged(Object newValue, int index) {
        // The field kind comes from getBaseEntityId and checkIfBigDecimalField for the row's
        // std_inv_col_no. Every branch acts only when the key cache entry is empty, that is, when
        // a user typed the value rather than a picker callback writing it.
        IDataModel model = this.getModel();
        String colName = (String)model.getValue("std_inv_col_no", index);
        String compare = (String)model.getValue("compare_type",index);
        Map<String, Object> fieldProp = getBaseEntityId(colName);
        boolean isDecimalProp = checkIfBigDecimalField(colName);
        IPageCache pageCache = this.getPageCache();
        Set<String> baseDataProp = fieldProp.keySet();
        // Basedata values must come from the list picker, so a typed value is discarded.
        if (baseDataProp.contains(BASEDATAPROP)) {
            String key = pageCache.get("key");
            if(StringUtils.isEmpty(key)){
                model.setValue("require_bill_col", null, index);
            }
        }
        else if(isDecimalProp){
            // Decimal fields: under =, > or < the typed value is cleared. Otherwise it is parsed,
            // e.g. "5" becomes 5.0 and "1,2" under D stays "1,2". The result, or null when parsing
            // fails, is written to both columns.
            String key = pageCache.get("key");
            if(StringUtils.isEmpty(key)){
                if (COMPARE_TYPEFILED_LIST.contains(compare)) {
                    model.setValue("require_bill_col", null, index);
                    model.setValue("require_bill_col_no", null, index);
                } else {
                    Object qty = parseToBigDecimal(newValue,compare);
                    model.setValue("require_bill_col", qty, index);
                    model.setValue("require_bill_col_no",qty, index);
                }
            }
        }
        else if(baseDataProp.contains(COMBOPROP)){
            // Combo values must come from a combo picker, so a typed value is discarded.
            String key = pageCache.get("key");
            if(StringUtils.isEmpty(key)){
                model.setValue("require_bill_col", null, index);
            }
        }
        else {
            // Any other kind, such as text: under =, > or < the value is cleared; otherwise it is
            // copied unchanged into require_bill_col_no.
            String key = pageCache.get("key");
            if(StringUtils.isEmpty(key)){
                if (COMPARE_TYPEFILED_LIST.contains(compare)) {
                    model.setValue("require_bill_col", null, index);
                    model.setValue("require_bill_col_no", null, index);
                } else {
                    model.setValue("require_bill_col", newValue, index);
                    model.setValue("require_bill_col_no",newValue, index);
                }
            }
        }
        // Runs whatever the key entry holds, so emptying the value always empties its number
        // column as well.
        if (StringUtils.isEmpty((String) newValue)) {
            model.setValue("require_bill_col_no", null, index);
        }
    }

    /**
     * For D and I, returns the comma-separated text unchanged after checking that each part parses
     * as a double, e.g. "1,2.5". For other types, returns a BigDecimal built through a double, so
     * "5" gives 5.0. Any failure, including a null value or "1,a", is logged and yields null.
     */
    private static Object parseToBigDecimal(Object value, String compre) {
        try {
            if ("D".equals(compre) || "I".equals(compre)) {
                String values = (String) value;
                String[] split = values.split(",");
                for (String s : split) {
                    Double.valueOf(s);
                }
                return value;
            } else {
                return BigDecimal.valueOf(Double.parseDouble(value.toString())) ;
            }
        }catch (Exception e){
            logger.error(e);
            return null;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Routes each registered control to its handler by control key; the tree pickers pass this
        // key on as their close-callback action id.
        String key = ((Control)evt.getSource()).getKey();
        switch(key){
            case "require_bill_col":
                this.clickRequireBillCol(key);
                break;
            case "std_inv_col":
                this.clickReserveBillCol(evt,key);
                break;
            case BTN_SELECT:
                this.handleBtnSelectEvent();
                break;
            case "sort_field":
                this.clickSortFieldCol(evt, key);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        // The action id is the one given to the CloseCallBack when the form was opened. Field-tree
        // keys come from showColsTreePage, BTN_SELECT from handleBtnSelectEvent, baseData from
        // clickRequireBillCol, and the form ids from showParameter.
        String key = e.getActionId();
        switch(key){
            case "require_bill_col":
                this.callBack4RequireBillCol(e);
                break;
            case "std_inv_col":
                this.callBack4ReserveBillCol(e);
                break;
            case BTN_SELECT:
                this.callBack4SelectRule(e);
                break;
            case "custom":
                this.callBack4ExtendField(e);
                break;
            case "baseData":
                this.callBack4BaseDataField(e);
                break;
            case BOS_MULTITEXT:
                this.callBack4TextActionIdField(e);
                break;
            case IDE_COMBOITEMSSELECT:
                this.callBack4ComboActionIdField(e);
                break;
            case MSCOMMON_COMBOITEMSSELECT:
                this.callBack4MultipleComboField(e);
                break;

            case "sort_field":
                this.callBack4SortFieldCol(e);
                break;
            default:
                break;
        }
    }

    /**
     *多选下拉字段回调方法
     * @param e
     */
    private void callBack4MultipleComboField(ClosedCallBackEvent e) {
        // The multi-select combo picker returns a JSON list of CRFormula items. Each exprTran
        // becomes a display part and each expression a value part, joined by commas; for example,
        // items A/1 and B/2 give A,B and 1,2.
        IDataModel model = this.getModel();

        Object returnData = e.getReturnData();
        StringBuilder col = new StringBuilder();
        StringBuilder colNo = new StringBuilder();
        if (returnData != null) {
            List<CRFormula> combPropValueList = SerializationUtils.fromJsonStringToList(returnData.toString(), CRFormula.class);
            for (CRFormula crFormula : combPropValueList) {
                if(col.length() > 0){
                    col.append(",");
                }
                if(colNo.length() > 0){
                    colNo.append(",");
                }

                String name =  crFormula.getExprTran();
                String value =  crFormula.getExpression();
                col.append(name);
                colNo.append(value);
            }
            // The row comes from the selectRowIndex saved by clickRequireBillCol, not from the
            // current row. The key entry is set only around the two writes, so
            // handleRequireBillColChanged leaves them alone.
            int index = Integer.parseInt(this.getPageCache().get("selectRowIndex"));
            getPageCache().put("key", "value");
            model.setValue("require_bill_col", col, index);
            model.setValue("require_bill_col_no", colNo, index);
            getPageCache().remove("key");
        }
    }

    /**
     *@Description 下拉框字段回调方法
     */
    private void callBack4ComboActionIdField(ClosedCallBackEvent e) {
        // Works like the multi-select callback but for a single CRFormula: its exprTran is shown
        // in require_bill_col and its expression is stored in require_bill_col_no.
        IDataModel model = this.getModel();

        Object returnData = e.getReturnData();
        if (returnData != null) {
            CRFormula combPropValue = (CRFormula) SerializationUtils.fromJsonString(returnData.toString(), CRFormula.class);
            String value = combPropValue.getExpression();
            String name = combPropValue.getExprTran();
            int index = Integer.parseInt(this.getPageCache().get("selectRowIndex"));
            getPageCache().put("key", "value");
            model.setValue("require_bill_col", name, index);
            model.setValue("require_bill_col_no", value, index);
            getPageCache().remove("key");
        }
    }


    /**
     * @Description 文本类型字段回调方法
     * @param e 回调函数
     */
    private void callBack4TextActionIdField(ClosedCallBackEvent e)  {
              //获取返回的结果集
        String returnDataObj = (String) e.getReturnData();
         // An empty or null return changes nothing. Otherwise each line becomes one
         // comma-separated item, e.g. a and b on two lines give a,b, which is written to both
         // columns of the current row under the key guard.
         if(!StringUtils.isEmpty(returnDataObj)){
             String value = returnDataObj.replaceAll("\n", ",");
             getPageCache().put("key", "value");
             this.getModel().setValue("require_bill_col", value);
             this.getModel().setValue("require_bill_col_no", value);
             getPageCache().remove("key");
         }
    }

    /**
     * 处理关联单据字段enable设置
     */
    private void handleRequireBillEnable(int index) {
        // Runs for each row during grid binding. Without a comparison type the date cell is
        // disabled. With a type from COMPARE_TYPE_LIST on a date field, the date cell is enabled
        // and the value cell disabled; in every other case the row's date is cleared and its cell
        // disabled.
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        String compareType = (String) model.getValue("compare_type", index);
        String invColField = (String) model.getValue("std_inv_col_no", index);
        boolean dateField = checkIfDateField(invColField);
        if(compareType == null){
            view.setEnable(Boolean.FALSE, index, new String[]{"require_bill_date"});
            return;
        }
        boolean dateColEnable;
        if (COMPARE_TYPE_LIST.contains(compareType) && dateField) {
            dateColEnable = Boolean.TRUE;
            view.setEnable(Boolean.FALSE, index, new String[]{"require_bill_col"});
        } else {
            dateColEnable = Boolean.FALSE;
            model.setValue("require_bill_date", null, index);
        }
        view.setEnable(dateColEnable, index, new String[]{"require_bill_date"});
    }

    private void setRulePluginVisible() {
        IDataModel model = this.getModel();
        // use_plugin is unboxed directly, so it must hold a value when data is bound.
        boolean usePlugin = (Boolean)model.getValue("use_plugin");
        this.getView().setVisible(usePlugin, new String[]{"rule_plugin"});
    }

    /**
     * 处理比较方式字段值变化事件
     * @param newValue
     * @param index
     */
    private void handleCompareTypeChanged(Object newValue,int index) {
        // E and F take no value: both value cells are disabled, and the row's value, number and
        // date are cleared directly on the row object.
        boolean isEnable =true;
        if("E".equals(newValue) || "F".equals(newValue)){
            isEnable=false;
            ((DynamicObject)this.getModel().getEntryEntity("rule_entry").get(index)).set("require_bill_col", null);
            ((DynamicObject)this.getModel().getEntryEntity("rule_entry").get(index)).set("require_bill_col_no", null);
            ((DynamicObject)this.getModel().getEntryEntity("rule_entry").get(index)).set("require_bill_date", null);
        }
        String invColField = (String) this.getModel().getValue("std_inv_col_no", index);

        boolean dateField = checkIfDateField(invColField);
        // For a non-date field only the value cells follow the E/F rule. The changes run between
        // beginInit and endInit, and the two cells are then redrawn.
        if (!dateField) {
            this.getModel().beginInit();
            this.getView().setEnable(isEnable,index,new String[]{"require_bill_col"});
            this.getView().setEnable(isEnable,index,new String[]{"require_bill_col_no"});
            this.getView().updateView("require_bill_col",index);
            this.getView().updateView("require_bill_col_no",index);
            this.getModel().endInit();
        } else if ("<".equals(newValue) || ">".equals(newValue) || ("=".equals(newValue) && dateField)) {
            // On a date field with <, > or =, a value is compared, so the value cell is enabled
            // and the date cell disabled.
            this.getView().setEnable(Boolean.TRUE,index,new String[]{"require_bill_col"});
            this.getView().setEnable(Boolean.FALSE,index,new String[]{"require_bill_date"});
        }
        else {
            // Any other type on a date field, E and F included, disables the value cell and
            // enables the date cell.
            this.getView().setEnable(Boolean.FALSE,index,new String[]{"require_bill_col"});
            this.getView().setEnable(Boolean.TRUE,index,new String[]{"require_bill_date"});
        }
    }

    private void handleRulePluginVisible(Object newValue) {
        // newValue is the new use_plugin state and is unboxed directly.
        this.getView().setVisible((Boolean)newValue, new String[]{"rule_plugin"});
    }

    /**
     * 处理扩展字段回调事件
     *
     * @param e
     */
    private void callBack4ExtendField(ClosedCallBackEvent e) {
        // Takes the selected enum value rows and looks up their records in one cache load. It
        // joins dbvalue into require_bill_col_no and colvalue into require_bill_col, skipping rows
        // whose record is missing.
        IDataModel model = this.getModel();

        ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
        // Writes happen in init mode, so no change events fire and no key guard is needed; the
        // whole grid is redrawn afterwards.
        model.beginInit();
        if (rows != null && rows.size() != 0) {
            Map<Object, DynamicObject> enumValueData = getAllEnumValueData(rows);

            StringBuilder nameSb = new StringBuilder();
            StringBuilder valueSb = new StringBuilder();
            DynamicObject singleEnumValue;

            for (ListSelectedRow row : rows) {
                singleEnumValue = enumValueData.get(row.getPrimaryKeyValue());
                if (singleEnumValue != null) {
                    nameSb.append(singleEnumValue.getString("dbvalue")).append(",");
                    valueSb.append(singleEnumValue.getString("colvalue")).append(",");
                }
            }
            int index = Integer.parseInt(this.getPageCache().get("selectRowIndex"));
            // The trailing comma is dropped, e.g. x,y, becomes x,y. When no record is found, both
            // columns are set to null.
            model.setValue("require_bill_col_no",
                    nameSb.length() > 0 ? nameSb.substring(0, nameSb.length() - 1) : null, index);
            model.setValue("require_bill_col",
                    valueSb.length() > 0 ? valueSb.substring(0, valueSb.length() - 1) : null, index);
        }
        model.endInit();
        this.getView().updateView("rule_entry");
    }

    /**
     * 获取所有的枚举值数据
     *
     * @param rows
     * @return
     */
    private Map<Object, DynamicObject> getAllEnumValueData(ListSelectedRowCollection rows) {
        // Collects the primary keys in selection order and loads all matching msmod_enumvalue
        // records in one call, keyed by primary key.
        Object[] enumValueIds = new Object[rows.size()];
        for(int i = 0; i < rows.size(); i++){
            enumValueIds[i] = rows.get(i).getPrimaryKeyValue();
        }
        Map<Object, DynamicObject> enumDatas = BusinessDataServiceHelper.loadFromCache(enumValueIds, P_ENUM_VALUE);
        return enumDatas;
    }

    /**
     * 基础资料回调方法
     *
     * @param e
     */
    private void callBack4BaseDataField(ClosedCallBackEvent e) {

        IDataModel model = this.getModel();
        // A null return changes nothing, while a non-null but empty selection still writes empty
        // strings to both columns.
        ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();

        StringBuilder col = new StringBuilder();
        StringBuilder colNo = new StringBuilder();

        if(rows == null){
            return;
        }
        for(int i = 0; i < rows.size(); i++){
            ListSelectedRow row = rows.get(i);
            if(col.length() > 0){
                col.append(",");
            }
            if(colNo.length() > 0){
                colNo.append(",");
            }
            // The display text is the row's name, or its number when the name is empty. The value
            // part is the primary key, so ids 101 and 102 give 101,102.
            String name = row.getName();
            if (StringUtils.isEmpty(name)){
                col.append(row.getNumber());
            }else {
                col.append(name);
            }
            Object valueId = row.getPrimaryKeyValue();
            colNo.append(valueId);
        }
        int index = Integer.parseInt(this.getPageCache().get("selectRowIndex"));
        getPageCache().put("key", "value");
        model.setValue("require_bill_col", col.toString(), index);
        model.setValue("require_bill_col_no", colNo.toString(), index);
        getPageCache().remove("key");
    }

    /**
     * 排序字段回调
     * @param e
     */
    private void callBack4SortFieldCol(ClosedCallBackEvent e) {
        // Field-tree picks for sorting fill sort_entry in the same way that rule fields fill
        // rule_entry.
        JSONArray data = ColsTreeUtil.parseReturnData(e);
        if (data == null || data.isEmpty()) {
            return;
        }
        this.handleValues(data, "sort_field", "sort_field_no", "sort_entry");
    }

    private void handleBtnSelectEvent() {
        // Opens a single-select list of saved rules that share this rule's demandsrcobj; the pick
        // returns through callBack4SelectRule.
        ListShowParameter baseDataF7Param = ShowFormHelper.createShowListForm("msmod_reserve_inv_rule", false);
        ListFilterParameter filterParameter = new ListFilterParameter();
        filterParameter.setFilter(new QFilter("demandsrcobj", "=", this.getModel().getValue("demandsrcobj_id")));
        baseDataF7Param.setListFilterParameter(filterParameter);
        baseDataF7Param.setCloseCallBack(new CloseCallBack(this, BTN_SELECT));
        this.getView().showForm(baseDataF7Param);
    }

    private void handleBtnOkEvent(AfterDoOperationEventArgs e) {
        // Only a successful save is returned; after a failed save the form stays open.
        if(!e.getOperationResult().isSuccess()){
            return;
        }
        IDataModel model = this.getModel();
        String ruleDesc = (String)model.getValue("rule_desc");
        Long ruleId = (Long)model.getValue("id");
        JSONObject jsonReturnObject = new JSONObject();
        jsonReturnObject.put("rule_desc",ruleDesc);
        // The opening form must have passed selectRowIndex as an Integer custom parameter. It gets
        // that index back together with the saved rule's id and description, and this form then
        // closes.
        int index = (Integer)this.getView().getFormShowParameter().getCustomParam("selectRowIndex");
        jsonReturnObject.put("selectRowIndex", index);
        jsonReturnObject.put("rule_id",ruleId);
        this.getView().returnDataToParent(jsonReturnObject);
        this.getView().close();
    }

    /**
     * 选择规则回调
     *
     * @param e
     */
    private void callBack4SelectRule(ClosedCallBackEvent e) {

        // The model is marked unchanged before the selection is checked, so this happens even when
        // nothing is picked.
        this.getModel().setDataChanged(false);
        ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
        if(rows == null || rows.size() == 0){
            return;
        }
        // Only the first selected rule is used. Its description is read from cache and left empty
        // if the rule cannot be loaded.
        ListSelectedRow row = rows.get(0);
        Object ruleId = row.getPrimaryKeyValue();
        QFilter filter = new QFilter("id", "=", ruleId);
        String ruleDesc = "";
        DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache("msmod_reserve_inv_rule", filter.toArray());
        if(rule != null){
            ruleDesc = rule.getString("rule_desc");
        }
        // The parent receives the picked rule in the same shape that handleBtnOkEvent uses, and
        // this form closes without saving the current rule.
        JSONObject jsonReturnObject = new JSONObject();
        int index = (Integer)this.getView().getFormShowParameter().getCustomParam("selectRowIndex");
        jsonReturnObject.put("selectRowIndex", index);
        jsonReturnObject.put("rule_desc",ruleDesc);
        jsonReturnObject.put("rule_id",ruleId);
        this.getView().returnDataToParent(jsonReturnObject);
        this.getView().close();
    }

    /**
     * 单据字段选择后回调
     *
     * @param e
     */
    private void callBack4ReserveBillCol(ClosedCallBackEvent e) {
        JSONArray data = ColsTreeUtil.parseReturnData(e);
        if (data == null || data.isEmpty()) {
            return;
        }
        // Rule field picks go into std_inv_col and its number column in rule_entry.
        this.handleValues(data, "std_inv_col", "std_inv_col_no", "rule_entry");
    }

    /**
     * 关联单据字段选择后回调
     *
     * @param e
     */
    private void callBack4RequireBillCol(ClosedCallBackEvent e) {
        JSONArray data = ColsTreeUtil.parseReturnData(e);
        if (data == null || data.isEmpty()) {
            return;
        }
        // Demand bill field picks go into require_bill_col; handleValues wraps their display text
        // in a localized format.
        this.handleValues(data, "require_bill_col", "require_bill_col_no", "rule_entry");
    }

    private void handleValues(JSONArray data, String col, String colNo, String entryField) {
        // Ids already present in the target column are skipped, checked only against rows that
        // existed before the loop. The first item fills the current row and each later item a new
        // row. The choice tests the loop position, so if item 0 is skipped as a duplicate, item 1
        // still gets a new row and the current row is left as it was.
        IDataModel model = this.getModel();
        Set<String> existSortCols = getExistCols(colNo, entryField);//放入已设置的字段，避免重复
        // The key entry stays set for the whole loop, so handleRequireBillColChanged ignores these
        // writes.
        getPageCache().put("key", "value");
        int index;
        for(int i = 0; i < data.size(); i++){
            JSONObject info = data.getJSONObject(i);
            if(existSortCols.contains(info.getString("id"))){
                continue;
            }
            if(i == 0){
                index = this.getModel().getEntryCurrentRowIndex(entryField);
            } else {
                index = model.createNewEntryRow(entryField);
            }
            String text = info.getString("text");
            // Only demand bill fields get the localized display format; the stored id stays raw.
            if("require_bill_col".equals(col)){
                text = String.format(ResManager.loadKDString("单据.%1$s","ReserveStrategyEditPlugin_0", "mpscmm-mscommon-reserve", new Object[0]), text);
            }
            model.setValue(col, text, index);
            model.setValue(colNo, info.getString("id"), index);
        }
        getPageCache().remove("key");
    }

    private Set<String> getExistCols(String colNo, String entryField) {
        // Collects the colNo value of every row, current row included, so re-picking a field
        // already in use is ignored.
        Set<String> sortCols = new HashSet<>();
        DynamicObjectCollection sortList = this.getModel().getEntryEntity(entryField);
        for(DynamicObject row : sortList){
            sortCols.add(row.getString(colNo));
        }
        return sortCols;
    }

    /**
     * 选择关联单据字段
     *
     * @param key
     */
    private void clickRequireBillCol(String key) {

        IDataModel model = this.getModel();

        // The current row is stored as selectRowIndex so the value callbacks can read it back
        // after the picker closes.
        int index = model.getEntryCurrentRowIndex("rule_entry");
        String compareType = (String) model.getValue("compare_type",index);
        this.getPageCache().put("selectRowIndex",String.valueOf(index));
        //得到规则字段名称
        String colName = (String) model.getValue("std_inv_col_no",index);
        //得到存在过滤字段的值
        String value = (String)model.getValue("require_bill_col_no", index);
        // Existing numbers are split on commas and converted to Long so that a basedata list can
        // preselect them; this conversion runs before the blank-field check.
        String[] split = value.split(",");
        Long[] strArrNum = (Long[]) ConvertUtils.convert(split,Long.class);
        if(StringUtils.isBlank(colName)){
            this.getView().showMessage(ResManager.loadKDString("请先选择供应来源字段。", "ReserveInvRuleEditPlugin_1", "mpscmm-mscommon-reserve", new Object[0]));
            return;
        }
        // Types in COMPARE_TYPE_LIST pick concrete values according to the field's kind; any other
        // type picks a field of the demand bill instead.
        if(COMPARE_TYPE_LIST.contains(compareType)){
            boolean isMultiSelect = false;
            //判断是否为多选下拉或者多选基础资料
            if("D".equals(compareType) || "I".equals(compareType)){
                  isMultiSelect = true;
            }
            //得到当前字段的类型

            Map<String, Object> dataProp = getBaseEntityId(colName);
            //如果是基础资料，得到当前字段的基础资料
            String baseEntityId = (String) dataProp.get(BASEDATAPROP);
            String textProp = (String) dataProp.get(TEXTPROP);
            List<ValueMapItem> comboItemsList = (List<ValueMapItem>) dataProp.get(COMBOPROP);

            //判断当前字段是否为基础资料
            if(StringUtils.isNotEmpty(baseEntityId)){
                // Basedata fields open the referenced entity's list, multi-select under D and I,
                // with earlier picks preselected; the result returns under baseData.
                ListShowParameter listShowParameter =  ShowFormHelper.createShowListForm(baseEntityId,isMultiSelect);
                listShowParameter.setCloseCallBack(new CloseCallBack(this,"baseData"));
                listShowParameter.setSelectedRows(strArrNum);
                this.getView().showForm(listShowParameter);
            }
            //是否为文本类型
            else if(StringUtils.isNotEmpty(textProp)){
                showParameter(textProp, BOS_MULTITEXT);
            }
            //判断当前字段是否为下拉框字段类型
            else if( null != comboItemsList && comboItemsList.size() != 0){
                // Combo fields open the single- or multi-select combo picker with the field's
                // items. A field of any other kind, such as a decimal or date, opens nothing here.
                List<Map<String, Object>> items = getComboItemsList(comboItemsList);
                if(isMultiSelect){
                    showParameter(items, MSCOMMON_COMBOITEMSSELECT);
                }
                else{
                    showParameter(items, IDE_COMBOITEMSSELECT);
                }
            }
        }else{
            // The demand bill's number comes from the customParam object given by the opening
            // form; its field tree returns under require_bill_col.
            JSONObject jsonObject = (JSONObject)this.getView().getFormShowParameter().getCustomParam("customParam");
            String number = jsonObject.getString("requirebillNumber");
            this.showColsTreePage(number, key);
        }
    }


    /**
     * 将下拉字段包装为Name,value形式的map列表，用于接收
     * @param comboItemsList 下拉框集合
     */
    private List<Map<String,Object>> getComboItemsList(List<ValueMapItem> comboItemsList) {
        // Each item becomes a map with Name holding the current-locale caption and Value holding
        // the stored value.
        List<Map<String,Object>> items = new ArrayList<>(comboItemsList.size());
        //遍历下拉框，获取下拉框下拉和文本值
        for(ValueMapItem valueMapItem : comboItemsList){
            Map<String,Object> combItemMap = new HashMap<>(comboItemsList.size());
            String name = valueMapItem.getName().getLocaleValue();
            String value = valueMapItem.getValue();
            combItemMap.put("Name",name);
            combItemMap.put("Value",value);
            items.add(combItemMap);
        }
        return items;
    }

    /**
     * @Description 显示文本或下拉框取值界面
     * @param textProp 文本字段名或下拉项列表
     */
    private void showParameter(Object textProp,String formId)  {
        // The picker is modal and captioned with the row's supply field text. It receives the
        // current numbers split on commas as params, plus the text field name or the combo item
        // list as comboProp.
        IFormView view = this.getView();
        Object value =  this.getModel().getValue("std_inv_col");
        String col = (String) this.getModel().getValue("require_bill_col_no");
        String[] split = col.split(",");
        List<String> sp = Arrays.asList(split);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setCaption(value.toString());
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        //如果是文本类型，直接将设置为textProp
        parameter.setCustomParam("comboProp", textProp);
        parameter.setCustomParam("params",sp);
        parameter.setFormId(formId);
        // The form id doubles as the action id, which closedCallBack matches against BOS_MULTITEXT
        // and the two combo form ids.
        parameter.setCloseCallBack(new CloseCallBack(this,formId));
        this.getView().showForm(parameter);
    }

    private void clickReserveBillCol(EventObject evt, String key) {
        // Rule fields and sort fields are both chosen from the field tree of msmod_std_inv_field;
        // key decides which callback receives the result.
        this.showColsTreePage("msmod_std_inv_field", key);
    }

    private void clickSortFieldCol(EventObject evt, String key) {
        this.showColsTreePage("msmod_std_inv_field", key);
    }

    /**
     * 显示字段树
     *
     * @param entityNumber
     */
    private void showColsTreePage(String entityNumber, String key) {
        // Builds the entity's property tree with entry names as key prefixes and serialises it to
        // JSON for SelectParams. It then opens the tree page through FormUtil, using the clicked
        // key as the close-callback action id.
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityNumber);

        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setIncludeEntryEntityAsKeyPrefix(true);
        TreeNode node = FormTreeBuilder.buildDynamicPropertyTree(type, option);

        SelectParams params = new SelectParams();
        params.setJsonTree(SerializationUtils.toJsonString(node));
        FormShowParameter fp = FormUtil.readyColsTreePage(params, new CloseCallBack(this, key));
        this.getView().showForm(fp);
    }


    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // Sets demandsrcobj from requirebillNumber when the opener passed customParam; without it,
        // the loaded data is left as is.
        JSONObject jsonObject = (JSONObject)this.getView().getFormShowParameter().getCustomParam("customParam");
        if(jsonObject == null){
            return;
        }
        String number = jsonObject.getString("requirebillNumber");
        this.getModel().setValue("demandsrcobj", number);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // New rules get the same demand source object from the opener's customParam.
        JSONObject jsonObject = (JSONObject)this.getView().getFormShowParameter().getCustomParam("customParam");
        if(jsonObject != null){
            String number = jsonObject.getString("requirebillNumber");
            this.getModel().setValue("demandsrcobj", number);
        }
    }

    /**
     *得到当前基础资料字段或是值类型字段直接匹配的实体
     *@param sourceField
     * @return
     */
    private Map<String,Object> getBaseEntityId(String sourceField) {
        // Resolves sourceField on msmod_std_inv_field and reports its kind: basedata maps to an
        // entity id, text to the property name, and combo to its items. A dotted path is walked
        // segment by segment, switching to the referenced entity after each basedata segment and
        // stopping at the first non-basedata one; e.g. a.b looks up b on a's base entity. An
        // unknown field gives an empty map.
        String dataField = "";
        Map<String, Object> fieldTypeMap = new HashMap<>(8);
        IDataEntityProperty pro = null;
        MainEntityType curType = MetadataServiceHelper.getDataEntityType("msmod_std_inv_field");
        if (sourceField.contains(".")) {
            String[] keys = StringUtils.split(sourceField, ".");
            for (int i = 0; i < keys.length; i++) {
                IDataEntityProperty curPro = (IDataEntityProperty) curType.getAllFields().get(keys[i]);
                pro = curPro;
                //非基础资料字段不再向下解析
                if (!(pro instanceof BasedataProp) ) {
                    break;
                } else {
                    String nextType = ((BasedataProp) curPro).getBaseEntityId();
                    if (nextType != null) {
                        curType = MetadataServiceHelper.getDataEntityType(nextType);
                    }
                }
            }
        } else {
            pro = (IDataEntityProperty)
                    curType.getAllFields().get(sourceField);
        }
        if (pro instanceof BasedataProp) {
            //这里对于基础资料的多分类字段，要单独处理，要判断当前分类才能指定基础资料
            dataField = getMultiCate(sourceField, pro);
            fieldTypeMap.put(BASEDATAPROP,dataField);
        } else if (pro instanceof TextProp) {
            //判断当前类型是否为文本类型
            dataField = String.valueOf(pro.getName());
            fieldTypeMap.put(TEXTPROP,dataField);
        } else if (pro instanceof ComboProp){
            //如果是下拉框类别，得到下拉框items
            List<ValueMapItem> comboItems = ((ComboProp) pro).getComboItems();
            fieldTypeMap.put(COMBOPROP,comboItems);
        }
        return fieldTypeMap;
    }

    /**
     * 获取值类型字段类型
     * @param sourceField
     * @param pro
     * @return
     */
    private String getMultiCate(String sourceField, IDataEntityProperty pro) {
        // For a multi-category basedata field the entity is not fixed. The rule entry is searched
        // for a row whose std_inv_col_no is sourceField plus _type with comparison A, and that
        // row's require_bill_col_no is used; e.g. field x looks for row x_type. Otherwise, or when
        // no such row exists, the field's own base entity id is returned.
        if (pro instanceof ItemClassProp) {
            // 获取ruleEntry分录
            DynamicObjectCollection ruleEntry = this.getModel().getEntryEntity("rule_entry");
            String type = sourceField + "_type";
            for (DynamicObject dynamicObject : ruleEntry) {
                String typeName = dynamicObject.getString("std_inv_col_no");
                String compertype = dynamicObject.getString("compare_type");
                //类型一致，且比较类型为A
                if (type.equals(typeName) && "A".equals(compertype)) {
                    return dynamicObject.getString("require_bill_col_no");
                }
            }
        }
        return ((BasedataProp) pro).getBaseEntityId();
    }

    /**
     * 判断当前比较字段是否是日期类型字段
     */
    private boolean checkIfDateField(String sourceField){
        // Uses the same path walk as getBaseEntityId. A field counts as a date when its property
        // type's name contains Date, and a field that cannot be resolved counts as not a date.
        boolean dateField = false;
        IDataEntityProperty pro = null;
        MainEntityType curType = MetadataServiceHelper.getDataEntityType("msmod_std_inv_field");
        if (sourceField != null && sourceField.contains(".")) {
            String[] keys = StringUtils.split(sourceField, ".");
            for (int i = 0; i < keys.length; i++) {
                IDataEntityProperty curPro = (IDataEntityProperty) curType.getAllFields().get(keys[i]);
                pro = curPro;
                if (!(pro instanceof BasedataProp)) {
                    break;
                } else {
                    String nextType = ((BasedataProp) curPro).getBaseEntityId();
                    if (nextType != null) {
                        curType = MetadataServiceHelper.getDataEntityType(nextType);
                    }
                }
            }
        } else {
            pro = (IDataEntityProperty)
                    curType.getAllFields().get(sourceField);
        }
        if(pro != null && pro.getPropertyType().getName().contains("Date")){
            dateField = true;
        }
        return dateField;
    }

    /**
     *判断是否为数量字段
     *@param sourceField
     * @return
     */
    private boolean checkIfBigDecimalField(String sourceField){
        // Uses the same walk as checkIfDateField, but a field counts as decimal when its property
        // type's name contains BigDecimal.
        boolean decimalField= false;
        IDataEntityProperty pro = null;
        MainEntityType curType = MetadataServiceHelper.getDataEntityType("msmod_std_inv_field");
        if (sourceField != null && sourceField.contains(".")) {
            String[] keys = StringUtils.split(sourceField, ".");
            for (int i = 0; i < keys.length; i++) {
                IDataEntityProperty curPro = (IDataEntityProperty) curType.getAllFields().get(keys[i]);
                pro = curPro;
                if (!(pro instanceof BasedataProp)) {
                    break;
                } else {
                    String nextType = ((BasedataProp) curPro).getBaseEntityId();
                    if (nextType != null) {
                        curType = MetadataServiceHelper.getDataEntityType(nextType);
                    }
                }
            }
        } else {
            pro = (IDataEntityProperty)
                    curType.getAllFields().get(sourceField);
        }
        if(pro != null && pro.getPropertyType().getName().contains("BigDecimal")){
            decimalField = true;
        }
        return decimalField;
    }
    /**
     * 每行动态设置字段状态
     *
     * @param  e
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // qty is disabled on every row (index -1) before handleRequireBillEnable sets each bound
        // row's value and date cells.
        this.getView().setEnable(false,-1, new String[]{"qty"});
        List<RowDataEntity> entities = e.getRows();
        entities.forEach(entry -> handleRequireBillEnable(entry.getRowIndex()));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Only the supply source object F7 is narrowed.
        String key = e.getProperty().getName();
        switch (key){
            case "supsrcobj" :
                this.beforeSupSrcSelset(e);
                break;
            default:break;
        }
    }

    /**
     * 来源对象按照单据映射选择
     * @param e
     */
    private void beforeSupSrcSelset(BeforeF7SelectEvent e) {
        // Loads the bill field mappings whose target is msmod_std_inv_field and limits the F7 to
        // their source bills, after removing the two listed ids. If none remain, the list is shown
        // without this filter.
        Map<Object, DynamicObject> fieldMap = BusinessDataServiceHelper.loadFromCache("sbs_billfieldmapping","sourcebill",new QFilter("targetobj", "=", "msmod_std_inv_field").toArray());
        Set<Object> srcIds = fieldMap.values().stream().map(v -> v.get("sourcebill_id")).collect(Collectors.toSet());
        srcIds.remove("msmod_releasebill");
        srcIds.remove("msmod_reserveaggre");
        if(srcIds.isEmpty()){
           return;
        }
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", srcIds));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        String key = ((AbstractOperate)e.getSource()).getOperateKey();
        switch(key){
            case "save":
                // With use_plugin on, a blank rule_plugin aborts the save with a message. A
                // non-blank name is passed to RuleResultHandlerFactory before the save goes on,
                // and the returned handler is not kept.
                boolean userPlugin = (Boolean) this.getModel().getValue("use_plugin");
                if(userPlugin){
                    Object rulePlugin = this.getModel().getValue("rule_plugin");
                    if(rulePlugin == null || rulePlugin.toString().trim().length() == 0){
                        throw new KDBizException(ResManager.loadKDString("已启用插件模式，规则插件不能为空。", "ReserveInvRuleEditPlugin_2", "mpscmm-mscommon-reserve", new Object[0]));
                    }
                    else{
                        RuleResultHandlerFactory.getResultHandlerPlugin(rulePlugin.toString());
                    }
                }
                break;
            default:
                break;
        }
    }
}
