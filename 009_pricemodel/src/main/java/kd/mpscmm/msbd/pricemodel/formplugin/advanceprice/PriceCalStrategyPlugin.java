/*
 * Drives a form for editing a price calculation strategy, with a quote bill header field, a
 * "factor" entry of calculation factors and a "calformula" entry of formula rows. F7 lookups are
 * narrowed so each factor or process factor belongs to the chosen quote bill and can be picked
 * once. Clicks open modal dialogs for editing a formula or picking a quote bill field, and
 * closedCallBack writes their results back to the current formula row. beforeDeleteRow and
 * propertyChanged block removing or changing a factor whose number appears in formula text,
 * restoring old values while the page-cache stopChange flag keeps propertyChanged from re-running.
 * Switching the quote bill while factors or quote signs exist waits for a confirm dialog, and
 * confirmCallBack then applies the cached new value and empties both entries.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.advanceprice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.AdvancedPricingHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.PriceFormulaHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceFormulaExprInfo;

/**
 * 价格计算策略
 */
public class PriceCalStrategyPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener{

    /**
     * Form id of the modal formula-definition dialog opened by the formulades click.
     */
    private static final String MSBD_FORMULADEFINE = "msbd_formuladefine";
    /**
     * Close-callback action id that routes the formula dialog's return data in closedCallBack.
     */
    private static final String FORMULA_KEY = "_formula_key_";//公式定义面板
    /**
     * Close-callback action id that routes the field picker's return data in closedCallBack.
     */
    private static final String QUOTESIGNNAME_KEY = "_quotesignname_key_";//字段选择面板
    /**
     * Form id of the modal field-selection dialog opened by the quotesignname click.
     */
    private static final String MSBD_FIELDSELECT = "msbd_fieldselect";
    //是否停止触发字段变动标记,true:停止,false:不停止
    private static final String STOPCHANGE="stopChange";
    /**
     * Values kept in the page cache under stopChange; only TRUE makes propertyChanged return
     * early, so a missing entry acts like FALSE.
     */
    private static final String  TRUE = "true";
    private static final String  FALSE = "false";
    //是否确认切换取价单据标记
    private static final String CONFIRM_QUOTEENTITY_FLAG = "confirm_quoteentity_flag";
    //记录新选的取价单据
    private static final String NEW_QUOTEENTITY_VALUE = "new_quoteentity_value";

    /**
     * Registers this plugin for three F7 fields, for factor-row clicks and for three click
     * controls; each control is null-checked, so a control absent from the layout is skipped
     * instead of throwing.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit quoteSchemeGroup = this.getView().getControl("quoteschemegroup");
        if(quoteSchemeGroup!=null){
            quoteSchemeGroup.addBeforeF7SelectListener(this);
        }
        BasedataEdit processFactor = this.getView().getControl("processfactor");
        if(processFactor!=null){
            processFactor.addBeforeF7SelectListener(this);
        }

        BasedataEdit quoteBill = this.getView().getControl("quoteentity");
        if(quoteBill!=null){
            quoteBill.addBeforeF7SelectListener(this);
        }

        EntryGrid entry = this.getControl("factor");
        if (entry != null) {
            entry.addRowClickListener(this);
        }

        // Clicks on these keys arrive in click(), which handles only formulades and quotesignname.
        this.addClickListeners("formula", "formulades", "quotesignname");
    }

    /**
     * Both factor lookups need a chosen quote bill and list only entries of that bill; without one
     * a tip is shown and the lookup is cancelled before it opens.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("quoteschemegroup".equals(key) || "processfactor".equals(key)) {
            IDataModel model = this.getModel();
            DynamicObject quoteEntity = (DynamicObject) model.getValue("quoteentity");
            if (quoteEntity == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择取价单据。",
                        "PriceCalStrategyPlugin_0",
                        "mpscmm-msbd-pricemodel", new Object[0]));
                e.setCancel(true);
                return;
            }
            String number = quoteEntity.getString("number");
            // Builds the path quoteentity.number so the lookup is filtered by the number of the
            // related quote bill.
            String quoteEntityFilterSign = "quoteentity".concat(".").concat("number");
            QFilter entityQFilter = new QFilter(quoteEntityFilterSign, "=", number);

            // Base-data F7 opens a list, so the show parameter is cast to ListShowParameter to
            // reach the list filter that receives the combined filter below.
            ListFilterParameter listFilterParameter = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter();
            QFilter qfilter;

            QFilter excIncQFilter = null;
            // 选择计算因子时过滤掉分录中已经选择过的计价维度
            if ("quoteschemegroup".equals(key)) {
                // Collects ids of dimensions already set on any factor row so one dimension can't
                // be picked twice; the row being edited is included, so its own current value is
                // hidden as well.
                List<Long> notList = new ArrayList<>(16);
                DynamicObjectCollection factorList = model.getDataEntity(true)
                        .getDynamicObjectCollection("factor");
                for (int i = 0; i < factorList.size(); i++) {
                    DynamicObject factorRow = factorList.get(i);
                    if (factorRow != null) {
                        DynamicObject quoteSchemeGroup = factorRow.getDynamicObject("quoteschemegroup");
                        if (quoteSchemeGroup != null) {
                            notList.add((Long) quoteSchemeGroup.getPkValue());
                        }
                    }
                }

                // Calculation factors list entries whose price source is not "B", while process
                // factors below list only "B", so the two lookups never show the same entry.
                excIncQFilter = new QFilter("pricesource","!=","B");
                // The id exclusion is added only when at least one id was collected.
                if (notList.size() > 0) {
                        excIncQFilter.and(new QFilter("id", "not in", notList));
                }
            }

            // 选择过程因子时过滤掉分录中已经选择过的过程因子
            if ("processfactor".equals(key)) {

                // Same de-duplication for process factors, gathered from the calformula rows
                // instead of the factor rows.
                List<Long> notList = new ArrayList<>(16);
                DynamicObjectCollection calFormulaList = model.getDataEntity(true)
                        .getDynamicObjectCollection("calformula");
                for (int i = 0; i < calFormulaList.size(); i++) {
                    DynamicObject calFormulaRow = calFormulaList.get(i);
                    if (calFormulaRow != null) {
                        DynamicObject processFactor = calFormulaRow.getDynamicObject("processfactor");
                        if (processFactor != null) {
                            notList.add((Long) processFactor.getPkValue());
                        }
                    }
                }

                excIncQFilter = new QFilter("pricesource","=","B");
                excIncQFilter.and(new QFilter("id", "not in", notList));
            }

            // excIncQFilter is non-null here because key is one of the two branch keys;
            // QFilter.and joins it to the quote bill filter.
            qfilter = entityQFilter.and(excIncQFilter);

            listFilterParameter.setFilter(qfilter);
        } else if ("quoteentity".equals(key)) {
            // Hands the quote bill lookup setup to QuoteHelper, passing the app id of this form's
            // entity type, or "" when that type is null.
            String appID = this.getModel().getDataEntityType() != null ? this.getModel().getDataEntityType().getAppId() : "";
            QuoteHelper.registerQuoteBill(e, appID, false);
        }
    }

    /**
     * formulades opens the formula dialog for the focused calformula row; quotesignname opens the
     * field picker over the chosen quote bill's fields, or shows a tip when no bill is chosen.
     */
    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String fieldKey = source.getKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        if ("formulades".equals(fieldKey)) {
            // Reads the focused calformula row; the dialog's result is later written to whichever
            // row is focused when the dialog closes.
            int rowIndex = model.getEntryCurrentRowIndex("calformula");
            DynamicObject calFormula = model.getEntryEntity("calformula").get(rowIndex);
            String formula = calFormula.getString("formula");
            String formulaDes = calFormula.getString("formulades");

            // Seeds the dialog with the row's stored expression and its description under the
            // current language key, so the dialog opens showing what the row already holds.
            PriceFormulaExprInfo priceFormulaExpressionInfo = PriceFormulaExprInfo.getInstance();
            priceFormulaExpressionInfo.setExpression(formula);
            priceFormulaExpressionInfo.getLocaleExprTran().setItem(Lang.get().toString(), formulaDes);

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(MSBD_FORMULADEFINE);
            //获取树节点信息,传递到公式对话框
            String treeNodeJson = getTreeNodeJson(rowIndex);

            // The tree lists every factor dimension plus the process factors of rows above this
            // one, so a formula can only refer to values defined earlier.
            showParameter.getCustomParams().put("treenodes", treeNodeJson);

            // The expression object travels as JSON; the dialog's returned string is parsed with
            // PriceFormulaHelper.deserialize in closedCallBack.
            String entityInfo = SerializationUtils.toJsonString(priceFormulaExpressionInfo);
            showParameter.getCustomParams().put("formula", entityInfo);

            // FORMULA_KEY lets closedCallBack tell this dialog's result apart from the field
            // picker's.
            showParameter.setCloseCallBack(new CloseCallBack(this, FORMULA_KEY));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            view.showForm(showParameter);
        }
        // The bill check comes first because showQuoteEntityField reads the bill's number without
        // checking for null.
        if ("quotesignname".equals(fieldKey)) {
            DynamicObject bill = (DynamicObject) getModel().getValue("quoteentity");
            if(bill==null){
                view.showTipNotification(ResManager.loadKDString("请先选择取价单据。",
                        "PriceCalStrategyPlugin_0",
                        "mpscmm-msbd-pricemodel", new Object[0]));
                return;
            }
            showQuoteEntityField();
        }
    }

    /**
     * 获取树节点数据
     * @param rowIndex 当前计算公式行
     * @return 树节点JSON
     */
    private String getTreeNodeJson(int rowIndex) {

        // Builds a one-level tree under a root with id "0": one child per factor row that has a
        // dimension, then one per process factor on calformula rows 0 to rowIndex-1. Example:
        // rowIndex 2, factors A and B, process factors P0, P1, P2 on rows 0 to 2 give children A,
        // B, P0, P1.
        IDataModel model = this.getModel();
        DynamicObjectCollection factor = model.getDataEntity( true)
                .getDynamicObjectCollection("factor");

        // The root has an empty parent id and id "0", and every child names "0" as its parent, so
        // children keep the dimension or factor number as their id.
        TreeNode treeNode = new TreeNode("", "0", ResManager.loadKDString("计算因子",
                "PriceCalStrategyPlugin_1",
                "mpscmm-msbd-pricemodel", new Object[0]));
        treeNode.setIsOpened(true);

        for (int i = 0; i < factor.size(); i++) {
            DynamicObject factorRow = factor.get(i);
                // Factor rows without a dimension add no node.
                DynamicObject quoteSchemeGroup = factorRow.getDynamicObject("quoteschemegroup");
                if (quoteSchemeGroup != null) {
                    String number = quoteSchemeGroup.getString("number");
                    String name = quoteSchemeGroup.getLocaleString("name").getLocaleValue();
                    treeNode.addChild(new TreeNode("0", number, name));
                }
        }

        // 获取上面行计算公式的过程因子
        DynamicObjectCollection calFormulaList = model.getDataEntity(true)
                .getDynamicObjectCollection("calformula");
        // The loop stops before rowIndex, so the current row and rows below never appear; rowIndex
        // 0 yields factors only.
        for (int i = 0; i < rowIndex; i++) {
            DynamicObject calFormulaRow = calFormulaList.get(i);
            DynamicObject processFactor = calFormulaRow.getDynamicObject("processfactor");
            if (processFactor != null) {
                String number = processFactor.getString("number");
                String name = processFactor.getLocaleString("name").getLocaleValue();
                treeNode.addChild(new TreeNode("0", number, name));
            }
        }

        // Serialized to JSON because the dialog receives it as a string custom parameter.
        String fieldNodes = SerializationUtils.toJsonString(treeNode);
        return fieldNodes;
    }

    /**
     * Uses the quote bill's number as an entity id to load its metadata, then builds a property
     * tree that also includes non-physical fields because setOnlyPhysicsField is false.
     */
    private void showQuoteEntityField() {
        DynamicObject quoteEntity = (DynamicObject) getModel().getValue("quoteentity");
        MainEntityType sourceEntityType = MetadataServiceHelper
                .getDataEntityType(quoteEntity.getString("number"));
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setOnlyPhysicsField(false);
        TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceEntityType, option);
        showSrcFieldForm(treeNode);
    }

    /**
     * Opens the field picker modally with the tree as JSON; its return value is handled under
     * QUOTESIGNNAME_KEY.
     */
    private void showSrcFieldForm(TreeNode billNode) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(MSBD_FIELDSELECT);
        String nodesJson = SerializationUtils.toJsonString(billNode);
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, QUOTESIGNNAME_KEY));
        showParameter.setCaption(ResManager.loadKDString("选择单据字段",
                "PriceCalStrategyPlugin_2",
                "mpscmm-msbd-pricemodel", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Both dialog results are written to the calformula row focused at close time, read once here.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        String returnDataStr = (String) closedCallBackEvent.getReturnData();
        IDataModel model = this.getModel();
        int rowIndex = model.getEntryCurrentRowIndex("calformula");
        if (FORMULA_KEY.equals(actionId)) {
            // The formula result is applied only when the dialog reports type btnok; any other
            // type leaves the row unchanged.
            PriceFormulaExprInfo formula = PriceFormulaHelper
                    .deserialize(returnDataStr);
            String type = formula.getType();
            if ("btnok".equals(type)) {
                String expression = formula.getExpression();
                String expTran = formula.getLocaleExprTran().getLocaleValue();
                model.setValue("formula", expression, rowIndex);
                model.setValue("formulades", expTran, rowIndex);
                // Refreshes the calformula grid so the new expression and description show at
                // once.
                this.getView().updateView("calformula");
            }
        }
        // A null return leaves the row as it is; otherwise the return string is the picked field's
        // dot path.
        if (returnDataStr != null && QUOTESIGNNAME_KEY.equals(actionId)) {
            String fieldId = returnDataStr;
            DynamicObject srcBill = (DynamicObject) this.getModel().getValue("quoteentity");
            String srcBillId = srcBill.getString("number");
            MainEntityType srcBillMainType = MetadataServiceHelper.getDataEntityType(srcBillId);
            // The caption is built from the path as picked, before fieldId is rewritten below.
            String fieldCaption = EntityParseHelper.buildPropFullCaption(srcBillMainType, fieldId);
            // Only the first path segment is looked up, to find which entity or entry owns the
            // picked field.
            String[] split = fieldId.split("\\.");
            String tempFieldId = split[0];
            IDataEntityProperty findProperty = srcBillMainType.findProperty(tempFieldId);
            boolean isEntryField = false;
            if (findProperty != null) {
                // For header fields the owner's name equals the bill number; any other owner marks
                // an entry field, and the path becomes the full entry path from
                // AdvancedPricingHelper.
                String parentName = findProperty.getParent().getName();
                fieldId=AdvancedPricingHelper.getEntryFullField(srcBillMainType, fieldId, srcBillId, parentName);
                if (!(srcBillId.equals(parentName))) {
                    isEntryField = true;
                }
            }

            // Depth checks on the final path: more than four segments is rejected outright; an
            // entry field may have at most two segments and a header field only one. Example: a
            // two-segment entry path passes, while a two-segment header path is rejected.
            String[] fieldIds = fieldId.split("\\.");
            if(fieldIds!=null  && fieldIds.length>4){
                // Throwing KDBizException ends the callback before the setValue calls, so
                // quotesignname and quotesign keep their old values.
                throw new KDBizException(ResManager.loadKDString("请选择小于四级的字段。",
                        "PriceCalStrategyPlugin_3",
                        "mpscmm-msbd-pricemodel", new Object[0]));
            }

            if((fieldIds!=null && isEntryField  && fieldIds.length>2)
                    || (fieldIds!=null && !isEntryField  && fieldIds.length>1)){
                throw new KDBizException(ResManager.loadKDString("作为取价结果请选择取价单据本身的字段。",
                        "PriceCalStrategyPlugin_4",
                        "mpscmm-msbd-pricemodel", new Object[0]));
            }

            // Stores the readable caption in quotesignname and the dot path in quotesign on the
            // same row.
            this.getModel().setValue("quotesignname", fieldCaption, rowIndex);
            this.getModel().setValue("quotesign", fieldId, rowIndex);
        }

    }

    /**
     * 校验是否正在使用当前分录
     * @param e
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // For factor rows, the first selected row whose dimension number appears in any formula
        // cancels the whole delete, and the tip names it as a 1-based row.
        String name = e.getEntryProp().getName();
        if ("factor".equals(name)) {
            AbstractGrid factor = this.getControl("factor");
            // Selection comes from the grid's entry state as 0-based indexes into the factor
            // collection.
            int[] selectedRows = factor.getEntryState().getSelectedRows();

            DynamicObjectCollection factorRow = getModel().getDataEntity(true)
                .getDynamicObjectCollection("factor");

            for (int m = 0; m < selectedRows.length; m++) {
                int focusRow = selectedRows[m];
                DynamicObject  rowFactor = factorRow.get(focusRow);
                DynamicObject quoteSchemeGroup = rowFactor.getDynamicObject("quoteschemegroup");
                if (quoteSchemeGroup != null) {
                    String number = quoteSchemeGroup.getString("number");
                    // checkFactor matches by substring in the formula text, across all calformula
                    // rows.
                    boolean flag = checkFactor(number);
                    if (flag) {
                        String msg = String.format(ResManager.loadKDString("“计算因子”第%s行，已被计算公式使用，不允许删除。",
                                "PriceCalStrategyPlugin_5",
                                "mpscmm-msbd-pricemodel", new Object[0]),
                                focusRow + 1);
                        this.getView().showTipNotification(msg);
                        e.setCancel(true);
                        // One blocking row is enough, since cancelling stops the whole delete.
                        break;
                    }
                }
            }
        }
        // For formula rows, a selected row whose process factor number appears in the formula of a
        // later row that is not being deleted cancels the delete.
        if ("calformula".equals(name)) {
            // 全部删除时无需校验
            AbstractGrid calFormula = (AbstractGrid)this.getControl("calformula");
            int[] selectedRows = calFormula.getEntryState().getSelectedRows();
            DynamicObjectCollection formulaRow = getModel().getDataEntity(true)
                    .getDynamicObjectCollection("calformula");
            // With every row selected none would remain to refer to a process factor, so the check
            // is skipped.
            if (selectedRows.length != formulaRow.size()) {
                for (int m = 0; m < selectedRows.length; m++) {
                    int focusRow = selectedRows[m];
                    DynamicObject rowFormula = formulaRow.get(focusRow);
                    DynamicObject processFactor = rowFormula.getDynamicObject("processfactor");
                    if (processFactor == null) {
                        continue;
                    }
                    String number = processFactor.getString("number");
                    // Only later rows are searched, matching getTreeNodeJson, which offers each
                    // row only the process factors of earlier rows.
                    for (int i = focusRow + 1; i < formulaRow.size(); i++) {
                        int ix = i;
                        // Rows that are also being deleted are ignored; ix is an effectively final
                        // copy of i for the lambda.
                        if (Arrays.stream(selectedRows).noneMatch(s -> s == ix)) {
                            DynamicObject surplusRowFormula = formulaRow.get(i);
                            String calFactor = surplusRowFormula.getString("formula");
                            // Example: deleting row 1 whose process factor number is P1 while
                            // undeleted row 3's formula contains P1 cancels the delete.
                            if (calFactor.contains(number)) {
                                String msg = String.format(ResManager.loadKDString("“计算公式”第%s行的过程因子，已被计算公式使用，不允许删除。",
                                        "PriceCalStrategyPlugin_6",
                                        "mpscmm-msbd-pricemodel", new Object[0]),
                                        i);
                                this.getView().showTipNotification(msg);
                                e.setCancel(true);
                                // break leaves only the inner loop; the outer loop goes on and may
                                // show further tips, though the delete is already cancelled.
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 字段修改事件
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 是否停止触发事件标记
        Object stopChangeFlag = getPageCache().get(STOPCHANGE);
        // The plugin's own restore and confirm steps set stopChange to true before calling
        // setValue, so those changes return here without running the checks again.
        if(TRUE.equals(stopChangeFlag)){
            return;
        }
        String fieldName = e.getProperty().getName();
        // Only the first change-set entry is examined, and only when CommonUtils reports a real
        // change.
        if(CommonUtils.isRealChanged(e.getChangeSet()[0])){
            Object oldValue = e.getChangeSet()[0].getOldValue();
            Object newValue = e.getChangeSet()[0].getNewValue();
            switch (fieldName){
                case "quoteschemegroup":
                    // 原计算因子已被计算公式引用时，恢复原值
                    DynamicObject newQuoteSchGroup = (DynamicObject)newValue;
                    DynamicObject oldQuoteSchGroup = (DynamicObject)oldValue;

                    // Runs when an existing dimension is cleared or replaced; a first pick has no
                    // old value and passes straight through.
                    if (oldQuoteSchGroup != null && ( newQuoteSchGroup == null || newQuoteSchGroup != oldQuoteSchGroup)) {
                        String number = oldQuoteSchGroup.getString("number");
                        boolean flag = checkFactor(number);
                        if (flag) {
                            // The restore is wrapped in stopChange so its setValue doesn't
                            // re-enter this case; the flag is reset right after so later edits are
                            // checked again.
                            getPageCache().put(STOPCHANGE, TRUE);
                            // The old value is put back on the factor row that has focus.
                            int rowIndex = getModel().getEntryCurrentRowIndex("factor");
                            getModel().setValue("quoteschemegroup",oldQuoteSchGroup,rowIndex);
                            getPageCache().put(STOPCHANGE, FALSE);

                            String msg = String.format(ResManager.loadKDString("“计算因子”已被计算公式使用，不允许清空。",
                                    "PriceCalStrategyPlugin_8",
                                    "mpscmm-msbd-pricemodel", new Object[0]));
                            this.getView().showTipNotification(msg);
                        }
                    }
                    break;
                case "processfactor":
                    // 原过程因子已被后面行的计算公式引用时，恢复原值
                    DynamicObject newProcessFactor = (DynamicObject)newValue;
                    DynamicObject oldProcessFactor = (DynamicObject)oldValue;
                    // Same guard for process factors: only clearing or replacing an existing value
                    // is checked.
                    if (oldProcessFactor != null && (newProcessFactor == null || oldProcessFactor != newProcessFactor)) {
                        int rowIndex = getModel().getEntryCurrentRowIndex("calformula");
                        String number = oldProcessFactor.getString("number");

                        DynamicObjectCollection formulaRow = getModel().getDataEntity(true)
                                .getDynamicObjectCollection("calformula");
                        // Only rows after the edited one are searched, since a process factor is
                        // offered only to later formula rows.
                        for (int i = rowIndex + 1; i < formulaRow.size(); i++) {
                            DynamicObject surplusRowFormula = formulaRow.get(i);
                            String calFactor = surplusRowFormula.getString("formula");
                            if (calFactor.contains(number)) {
                                getPageCache().put(STOPCHANGE, TRUE);
                                getModel().setValue("processfactor",oldProcessFactor,rowIndex);
                                getPageCache().put(STOPCHANGE, FALSE);

                                String msg = String.format(ResManager.loadKDString("“计算公式”的过程因子，已被计算公式使用，不允许切换或清空。",
                                        "PriceCalStrategyPlugin_9",
                                        "mpscmm-msbd-pricemodel", new Object[0]));
                                this.getView().showTipNotification(msg);
                                // The first match restores the value once and ends the search.
                                break;
                            }
                        }
                    }
                    break;
                case "formulades":
                    // Clearing the description also clears the stored expression on the same row,
                    // so the two never get out of step.
                    if (newValue == null || "".equals(newValue)) {
                        int rowIndex = getModel().getEntryCurrentRowIndex("calformula");
                        getModel().setValue("formula",null,rowIndex);
                    }
                    break;
                case "quotesignname":
                    // Clearing the caption also clears the stored field path in quotesign.
                    if (newValue == null || "".equals(newValue)) {
                        int rowIndex = getModel().getEntryCurrentRowIndex("calformula");
                        getModel().setValue("quotesign",null,rowIndex);
                    }
                    break;
                case "quoteentity":
                    // 是否满足切换条件
                    DynamicObject newQuoteEntity = (DynamicObject)newValue;
                    DynamicObject oldQuoteEntity = (DynamicObject)oldValue;
                    // isFlag becomes true when any factor row has a dimension or any formula row
                    // has a quote sign; with neither, the new bill is kept without asking.
                    boolean isFlag = false;

                    // 计算因子是否已选择计价维度
                    DynamicObjectCollection factorColl = getModel().getDataEntity(true)
                            .getDynamicObjectCollection("factor");
                    int factorCount = factorColl.size();
                    for(int i =0;i<factorCount;i++){
                        DynamicObject factor = factorColl.get(i);
                        DynamicObject quoteSchemeGroup = factor.getDynamicObject("quoteschemegroup");
                        if(quoteSchemeGroup!=null){
                            isFlag = true;
                            break;
                        }
                    }
                    // 再判断计算公式有没有维护取价标识。
                    if(!isFlag){
                        DynamicObjectCollection formulaColl = getModel().getDataEntity(true)
                                .getDynamicObjectCollection("calformula");
                        int formulaCount = formulaColl.size();
                        for(int i =0;i<formulaCount;i++){
                            DynamicObject formula = formulaColl.get(i);
                            String quoteSign = formula.getString("quotesign");
                            if(StringUtils.isNotEmpty(quoteSign)){
                                isFlag = true;
                                break;
                            }
                        }
                    }


                    // Once any factor or quote sign exists, the switch is reverted here and only
                    // applied in confirmCallBack.
                    if(isFlag){
                        // 满足清除数据的条件，弹窗提示
                        String entityId = "";
                        // A cleared bill is recorded as an empty string; otherwise its primary key
                        // is cast to String for the cache.
                        if(newQuoteEntity!=null){
                            entityId = (String) newQuoteEntity.getPkValue();
                        }
                        //记录新的取价单据
                        getPageCache().put(NEW_QUOTEENTITY_VALUE,entityId);
                        //提示弹窗
                        MessageBoxOptions options = MessageBoxOptions.OKCancel;
                        // The confirm is asynchronous: the answer arrives later in confirmCallBack
                        // under CONFIRM_QUOTEENTITY_FLAG, while the lines after it run at once,
                        // putting the old bill back under stopChange until the user confirms.
                        ConfirmTypes confirmTypes = ConfirmTypes.Wait;
                        ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_QUOTEENTITY_FLAG, this);
                        this.getView().showConfirm(ResManager.loadKDString("“取价单据”切换，将清除计算策略信息，是否确认切换？",
                                "PriceCalStrategyPlugin_7",
                                "mpscmm-msbd-pricemodel", new Object[0]), options, confirmTypes, callBack);

                        //停止触发后续的事件
                        getPageCache().put(STOPCHANGE, TRUE);
                        //将取价单据重置为原始的值
                        getModel().setValue("quoteentity",oldQuoteEntity);
                        //恢复触发后续的事件
                        getPageCache().put(STOPCHANGE, FALSE);
                    }
                    break;
            }
        }
    }



    /**
     * 传入计算因子的Number, 检查是否在计算公式分录中被引用了
     * @param number
     * @return
     */
    private boolean checkFactor(String number) {
        // Scans the calformula rows and stops at the first formula text that contains number as a
        // substring; an empty entry gives false.
        DynamicObjectCollection formulaRow = getModel()
                .getDataEntity(true).getDynamicObjectCollection("calformula");
        int indexRow = 0;
        for (int i = 0; i < formulaRow.size(); i++) {
            DynamicObject rowFormula = formulaRow.get(i);
            String formula = rowFormula.getString("formula");
            if (formula.contains(number)) {
                indexRow = i + 1;
                break;
            }
        }
        boolean flag = false;
        // indexRow holds the 1-based index of the match, so any value above 0 means the number is
        // in use.
        if (indexRow > 0) {
            flag = true;
        }
        return flag;
    }

    /**
     * 是否确认切换取价单据，清除分录数据处理
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Acts only for the quote bill confirm and only on Yes; any other answer leaves the old
        // bill and both entries as they are.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals(CONFIRM_QUOTEENTITY_FLAG, callBackId)
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            IPageCache pageCache = this.getPageCache();
            //停止触发字段变动事件
            pageCache.put(STOPCHANGE, TRUE);
            //更改取价单据
            String newQuoteEntityValue = (String) getPageCache().get(NEW_QUOTEENTITY_VALUE);
            // Set under stopChange so the quoteentity case doesn't ask again for this same switch;
            // the cache entry is then removed and the flag reset.
            getModel().setValue("quoteentity", newQuoteEntityValue);
            //删除新的取价单据临时缓存
            pageCache.remove(NEW_QUOTEENTITY_VALUE);
            //重置标记，保证后面可以生效
            pageCache.put(STOPCHANGE, FALSE);

            IDataModel model = getModel();
            DynamicObjectCollection factor = model.getDataEntity(true)
                    .getDynamicObjectCollection("factor");

            int factorSize = factor.size();
            // Removes from the last index down so the remaining indexes stay valid while the
            // collection shrinks.
            for (int i = factorSize - 1; i >=0; i--) {
                //删除计算因子
                factor.remove(i);
            }

            DynamicObjectCollection calFormula = model.getDataEntity(true)
                    .getDynamicObjectCollection("calformula");

            //删除计算公式
            int calFormulaSize = calFormula.size();
            // Same reverse removal for the calformula rows.
            for (int i = calFormulaSize - 1; i >=0; i--) {
                calFormula.remove(i);
            }

            // The rows were removed on the collections directly, so the three controls are
            // refreshed to show the new bill and the emptied entries.
            IFormView view = this.getView();
            //刷新取价单据
            view.updateView("quoteentity");
            //刷新计算因子
            view.updateView("factor");
            //刷新计算公式
            view.updateView("calformula");
        }
    }
}
