/*
 * Drives a pricing-process form that shows factor rows and formula rows for one quote line, lets
 * the user type factor results, recalculates the formula results and returns the priced values to
 * the calling form. Typing a valid number in a factor's result cell formats it and stores the
 * number in its price cell, and that price change invokes the recalculate operation, whose
 * after-operation handler runs repeatCal. repeatCal first confirms the pricing process still
 * exists and lets refreshFactor reload non-manual factor prices through the helper engine. It then
 * sums factor prices per group, evaluates process factors in row order and finally evaluates every
 * formula that has a quote sign. The return-data operation checks each signed result against its
 * target field's range before handing the map back and closing, while a page-cache flag set by
 * stopChange and cleared by release keeps propertyChanged quiet while the plugin rewrites cells
 * itself.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.advanceprice;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.common.enums.BillStatusEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PropertyChangeHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.AdvancedPricingHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.PriceProcessHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.FeatureValueInfo;
import kd.mpscmm.msbd.pricemodel.business.service.formulaexecutor.IPriceFormulaCalculate;
import kd.mpscmm.msbd.pricemodel.business.service.formulaexecutor.PriceFormulaCalculateExpr;
import kd.mpscmm.msbd.pricemodel.business.service.formulaexecutor.PriceFormulaExecutor;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.MulPriceEnum;

/**
 * Registered both as the form plugin and as the hyperlink listener of the factor grid, so one
 * instance handles field edits, operations, closing and log links.
 */
public class PricingProcessPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(PricingProcessPlugin.class);

    // 重新计算按钮
    private final static String RECALCULATEBAR = "recalculatebar";
    // 返回数据操作
    private final static String RETURNDATA = "returndata";
    /**
     * Operation key of the recalculate button, used both to disable it and to match the branch in
     * afterDoOperation.
     */
    private final static String RECALCULATE = "recalculate";
    /**
     * Callback id that ties the close confirmation dialog to confirmCallBack.
     */
    private final static String CLOSECONFIRMKEY = "close";
    // 返回数据按钮
    private final static String BAR_RETURNDATA= "bar_returndata";

    /**
     * Name of the custom show parameter through which the opening form passes the bill status.
     */
    private final static String BILLSTATUS = "billStatus";
    /**
     * Field keys reused for the process primary key and for the numbers of factor groups and
     * process factors.
     */
    private final static String ID = "id";
    private final static String NUMBER = "number";

    /**
     * Keys read from the map returned by PriceProcessHelper.simpleCalc: a Boolean.FALSE success
     * value means the engine failed and msg holds the reason.
     */
    private static final String SUCCESS = "success";
    private static final String MSG = "msg";

    @Override
    public void registerListener(EventObject e) {
        // Item clicks on the toolbar only reach this plugin once it listens to it; the grid may be
        // absent from the layout, hence the null check before hooking hyperlink clicks.
        this.addItemClickListeners(RECALCULATEBAR);
        EntryGrid entryGrid = getView().getControl("factor");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // The status comes from the show parameter rather than a model field, so it is read again
        // each time data is bound.
        String billStatus = (String) formShowParameter.getCustomParam(BILLSTATUS);
        // 已提交和已审核状态下，禁用重新计算、返回数据按钮和因子分录
        if (BillStatusEnum.SUBMIT.getValue().equals(billStatus)
                || BillStatusEnum.AUDIT.getValue().equals(billStatus)) {
            view.setEnable(Boolean.FALSE, new String[]{RECALCULATE, BAR_RETURNDATA});
            // Disabling the whole factor entry blocks user edits to result cells, which would
            // otherwise trigger a recalculation through propertyChanged.
            view.setEnable(Boolean.FALSE, new String[]{"factor"});
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 属性变化处理被暂停时不处理
        if (PropertyChangeHelper.isStopChange(this.getPageCache())) {
            return;
        }
        String fieldName = e.getProperty().getName();
        // Only the first change-set entry is read; its row index is reused for every write in this
        // handler.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        // Leaves when CommonUtils reports no real change, so a no-op edit neither reformats nor
        // recalculates.
        if (!CommonUtils.isRealChanged(e.getChangeSet()[0])) {
            return;
        }
        switch (fieldName) {
            case "result":
                String newValueStr = (String)newValue;
                // 校验录入值是否正确，只做单纯的数字判断，不做业务判断，且前台字段类型为文本字段
                if (StringUtils.isEmpty(newValueStr)) {
                    //如果是清空，将报价加入字段也清空，标志未录入
                    this.getModel().setValue("price", null, e.getChangeSet()[0].getRowIndex());
                    break;
                }
                // 刚开始录入时，是手动输入的字符，需要判断是否为正确的数字
                if (PriceHelper.isNumeric(newValueStr)) {
                    // The display pattern is taken from the header currency, so the same number
                    // can show with different precision for different currencies.
                    DecimalFormat df4 = PriceProcessHelper.getPriceFormat((DynamicObject)this.getModel()
                            .getValue("currency"));
                    // 格式化显示
                    PropertyChangeHelper.stopChange(this.getPageCache());
                    // Writing the formatted text back into result would re-enter this handler; the
                    // stop flag around the write keeps that from happening.
                    this.getModel().setValue("result", df4.format(new BigDecimal(newValueStr)),
                            e.getChangeSet()[0].getRowIndex());
                    PropertyChangeHelper.release(this.getPageCache());
                    // Refreshes only the edited cell so the user sees the formatted text.
                    getView().updateView("result", e.getChangeSet()[0].getRowIndex());
                    // 将真实的数值、价格存入报价字段
                    this.getModel().setValue("price", new BigDecimal(newValueStr), e.getChangeSet()[0].getRowIndex());
                } else {
                    // 因为是用户手动输入的，需要重新设置为原来的值
                    PropertyChangeHelper.stopChange(this.getPageCache());
                    // Restores the old value from the change set; without the stop flag the
                    // restored text would be checked again as a fresh edit.
                    this.getModel().setValue("result", oldValue, e.getChangeSet()[0].getRowIndex());
                    PropertyChangeHelper.release(this.getPageCache());
                }
                break;
            case "price":
                // 价格变化后触发重新计算
                this.getView().invokeOperation("recalculate");
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String itemKey = e.getOperateKey();
        if (RECALCULATE.equals(itemKey)) {
            // 重新计算
            this.repeatCal();
        } else if (RETURNDATA.equals(itemKey)) {
            // returnDataX is what the parent receives: priceresult maps each resolved quote-sign
            // field to its result, and entryid identifies the line to update.
            Map<String, Object> returnDataX = new HashMap<String, Object>(16);
            Map<String, BigDecimal> returnData = new HashMap<String, BigDecimal>(16);
            DynamicObjectCollection formulaRow = this.getModel().getDataEntity(true)
                    .getDynamicObjectCollection("calformula");
            DynamicObject quoteEntity = (DynamicObject)this.getModel().getValue("quoteentity");
            String number = quoteEntity.getString("number");
            // The quote entity's number is used as the entity id whose metadata holds the target
            // fields and their numeric limits.
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(number);
            // 校验返回结果是否在字段的取值范围内
            boolean flag = false;
            //校验是否可返回
            for (int i = 0; i < formulaRow.size(); i++) {
                DynamicObject row = (DynamicObject)formulaRow.get(i);
                String quoteSign = row.getString("quotesign");
                // 为空，说明是因子计算
                if (StringUtils.isBlank(quoteSign)) {
                    continue;
                }
                // subEntryField turns the stored sign into a field key of that entity; an empty
                // result means no matching field, so the row is skipped.
                quoteSign = AdvancedPricingHelper.subEntryField(quoteSign, entityType);
                if (StringUtils.isEmpty(quoteSign)) {
                    continue;
                }
                Map<String, IDataEntityProperty> allFieldList = entityType.getAllFields();
                IDataEntityProperty property = allFieldList.get(quoteSign);
                // 获取字段的取值范围
                BigDecimal fieldPropertyMin = AdvancedPricingHelper.getFieldPropertyMin(property);
                BigDecimal fieldPropertyMax = AdvancedPricingHelper.getFieldPropertyMax(property);
                BigDecimal priceResult = row.getBigDecimal("priceresult");
                // 判断取值范围
                if (priceResult != null) {
                    boolean checkRange = AdvancedPricingHelper.checkRange(fieldPropertyMin, fieldPropertyMax, priceResult);
                    if (!checkRange) {
                        // 超过了取值范围，返回失败标志
                        flag = true;
                        // 跳出循环
                        break;
                    }
                }
                returnData.put(quoteSign, priceResult);
            }
            returnDataX.put("priceresult", returnData);
            returnDataX.put("entryid", this.getModel().getValue("entryid"));
            // The map is returned and the page closed only when no checked result fell outside its
            // range; otherwise the page stays open and nothing is sent.
            if (!flag) {
                this.getView().returnDataToParent(returnDataX);
                this.getView().close();
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Any recalculation or edit leaves the model dirty; the close is then cancelled and a
        // Yes/No confirmation shown, with CLOSECONFIRMKEY routing the answer to confirmCallBack.
        if (getModel().getDataChanged()) {
            ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(CLOSECONFIRMKEY, this);
            getView()
                    .showConfirm(ResManager.loadKDString("定价过程进行了重新计算或者修改，是否直接退出而不返回数据？",
                            "PricingProcessPlugin_2", "mpscmm-msbd-pricemodel", new Object[0]),
                            MessageBoxOptions.YesNo,
                            confirmCallBack);
            e.setCancel(true);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        if (CLOSECONFIRMKEY.equals(evt.getCallBackId()) && "Yes".equals(evt.getResultValue())) {
            // Clearing the dirty flag first lets the second close pass beforeClosed without
            // prompting again; answering No leaves the page open.
            getModel().setDataChanged(false);
            this.getView().close();
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldKey = hyperLinkClickEvent.getFieldName();
        // Row index of the clicked factor row, used to pick that row's factor group.
        int row = hyperLinkClickEvent.getRowIndex();
        switch (fieldKey) {
            case "quotesuccess":
                //点击成功标识，显示日志明细
                ReportShowParameter showParam = new ReportShowParameter();
                ReportQueryParam param = new ReportQueryParam();
                FilterInfo filterInfo = new FilterInfo();
                //构建过滤条件，通过该过滤条件找到对应的明细
                filterInfo.addFilterItem("quoteorgfield", getModel().getValue("org"));
                filterInfo.addFilterItem("quotebillfield", getModel().getValue("quoteentity"));
                filterInfo.addFilterItem("materialfield", getModel().getValue("material"));
                filterInfo.addFilterItem("quotebillidfield", getModel().getValue("billid"));
                filterInfo.addFilterItem("quotebillentryidfield", getModel().getValue("entryid"));
                filterInfo.addFilterItem("calstrategyfield", getModel().getValue("calstrategy"));
                filterInfo.addFilterItem("calfactorfield", getModel().getValue("quoteschemegroup", row));
                param.setFilter(filterInfo);
                showParam.setFormId("plat_quotelogview");
                showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                //pageId规则：表单标识__定价过程主键__计算策略主键__因子维度主键
                Long processID = (Long)getModel().getValue("id");
                DynamicObject calStrategy = (DynamicObject)getModel().getValue("calstrategy");
                DynamicObject calFactor = (DynamicObject)getModel().getValue("quoteschemegroup", row);
                // Example: process 100, strategy id 7 and a row with no factor group give
                // plat_quotelogview__100__7__, so the same process, strategy and group always map
                // to the same page id.
                StringBuilder pageID = new StringBuilder("plat_quotelogview");
                pageID.append("__").append(processID);
                pageID.append("__").append(calStrategy != null ? calStrategy.getLong("id") : "");
                pageID.append("__").append(calFactor != null ? calFactor.getLong("id") : "");
                showParam.setPageId(pageID.toString());
                showParam.setPermissionItemId(null);
                showParam.setQueryParam(param);
                getView().showForm(showParam);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 返回数据，增加对定价过程是否在的校验，但这种还是存在并发的可能性
        if (args.getSource() instanceof FormOperate) {
            FormOperate operate = (FormOperate)args.getSource();
            String opKey = operate.getOperateKey();

            if (RETURNDATA.equals(opKey)) {
                Object id = this.getModel().getValue(ID);
                // Loads just id and billid; a null result means the process record no longer
                // exists, so returning data is cancelled with a tip.
                DynamicObject priceProcess = BusinessDataServiceHelper.loadSingle(id, "msbd_pricingprocess", "id,billid");
                if (null == priceProcess) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前定价过程已不存在，请重新查看。",
                            "PricingProcessViewPlugin_6", "mpscmm-msbd-pricemodel", new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * 页面重新计算逻辑
     */
    private void repeatCal() {
        IDataModel model = this.getModel();

        Object id = model.getValue(ID);
        // Same existence check as before returning data; after the operation there is nothing to
        // cancel, so it just shows the tip and stops.
        DynamicObject priceProcess = BusinessDataServiceHelper.loadSingle(id, "msbd_pricingprocess", "id,billid");
        if (null == priceProcess) {
            this.getView().showTipNotification(ResManager.loadKDString("当前定价过程已不存在，请重新查看。",
                    "PricingProcessViewPlugin_6", "mpscmm-msbd-pricemodel", new Object[0]));
            return;
        }
        // 调用引擎重新获取对应价格。如果经过重新计算的话，这里会执行引擎的校验，这时所有非手工调整的因子的值都更新了
        if (refreshFactor()) {
            return;
        }
        // 需要再次触发公式的运算
        DynamicObjectCollection formulaRow = model.getDataEntity(true)
                .getDynamicObjectCollection("calformula");
        DynamicObjectCollection factorRow = model.getDataEntity(true)
                .getDynamicObjectCollection("factor");
        // Maps a group number to its price; filled with plain factors first, then extended with
        // process-factor results, and the same map feeds the final formulas.
        Map<String, Object> calFactorValue = new HashMap<String, Object>(16);
        // 构建因子值
        buildCalFactorValue(factorRow, calFactorValue);
        Map<String, Object> processFactorValueMap = new HashMap<String, Object> (16);
        // 构建经过过程因子计算后的值
        buildProcessFactorValue(formulaRow, calFactorValue, processFactorValueMap);
        List<IPriceFormulaCalculate> calExprList = new ArrayList<IPriceFormulaCalculate>(16);
        // 构建计算公式集合
        buildCalFormulaList(formulaRow, calExprList);
        // One executor holds all signed formulas and evaluates them against the shared value map;
        // its results are keyed by quote sign.
        PriceFormulaExecutor priceFormulaExecutor = PriceFormulaExecutor.create(calExprList);
        Map<String, Object> calculateResult = priceFormulaExecutor.calculate(calFactorValue);
        DecimalFormat df4 = PriceProcessHelper.getPriceFormat((DynamicObject)getModel().getValue("currency"));
        // 最后是给公式赋值
        for (int i = 0; i < formulaRow.size(); i++) {
            DynamicObject rowFormula = (DynamicObject)formulaRow.get(i);
            String quoteSign = rowFormula.getString("quotesign");
            // 说明是因子计算结果
            if (StringUtils.isBlank(quoteSign)) {
                DynamicObject processFactor = rowFormula.getDynamicObject("processfactor");
                if (processFactor == null) {
                    continue;
                }
                String number = processFactor.getString(NUMBER);
                // 需要将process计算因子的结果赋值
                Object result = processFactorValueMap.get(number);
                rowFormula.set("priceresult", result);
            } else {
                rowFormula.set("priceresult", calculateResult.get(quoteSign));
            }
            // calresult is the formatted text shown beside the numeric priceresult; a null result
            // clears it.
            fillEmptyPrice(df4, rowFormula,"priceresult", "calresult");
        }
        // Values were set directly on the data entity rather than through setValue, so the grid
        // needs an explicit refresh.
        getView().updateView("calformula");
    }

    /**
     * 重新计算因子，找到可重新计算的因子，进行重新的计算，同时构建结果
     * 1.true：执行重新计算有问题，不需要再执行后续的引擎计算，直接返回
     * 2.false：继续进行后续的引擎计算
     * @return 是否需要停止计算
     */
    private boolean refreshFactor() {
        DynamicObjectCollection factorList = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("factor");
        // 是否有可以重新计算的因子
        boolean needRepeatFactor = getNeedRepeatFactor(factorList);
        // 如果存在手工不可改的因子，是需要执行重新的计算
        if (needRepeatFactor) {
            Map<String, Object> otherParam = new HashMap<String, Object>(16);
            // simpleCalc recalculates the process by id; the returned map carries success and msg
            // plus prices under the bill, entry and group keys built below.
            Map<String, Object> groupResult = PriceProcessHelper.simpleCalc((Long) getModel().getValue("id"), otherParam);
            if (Boolean.FALSE.equals(groupResult.get(SUCCESS))) {
                //存在重新计算失败，弹窗提示重新计算失败原因
                String tipMsg = String.format(ResManager.loadKDString("重新计算失败：%s",
                        "PricingProcessPlugin_1", "mpscmm-msbd-pricemodel", new Object[0]),
                        groupResult.get(MSG));
                this.getView().showTipNotification(tipMsg);
                return true;
            }
            Long billID = (Long) this.getModel().getValue("billid");
            Long billEntryID = (Long) this.getModel().getValue("entryid");
            StringBuilder resultMainKey = new StringBuilder(String.valueOf(billID));
            // Key example: bill 500 with entry 12 gives 500$$12, the feature map sits under
            // 500$$12$$featurevalue and a group G01 price under 500$$12$$G01; without a positive
            // entry id the base is just 500.
            if (billEntryID != null && billEntryID > 0) {
                resultMainKey.append("$$").append(billEntryID);
            }
            String featureKey = new StringBuilder(resultMainKey).append("$$")
                    .append("featurevalue").toString();
            DecimalFormat df4 = PriceProcessHelper.getPriceFormat((DynamicObject)getModel().getValue("currency"));
            // Number of the group most recently met with a feature value in this backwards pass;
            // it changes whenever a feature row of another group comes up.
            String featureGroupNumber = "";
            // 倒序遍历，插入和删除行不影响未处理行的索引
            for (int i = factorList.size() - 1 ; i >= 0 ; i--) {
                DynamicObject rowFactor = (DynamicObject)factorList.get(i);
                DynamicObject quoteSchemeGroup = rowFactor.getDynamicObject("quoteschemegroup");
                String featureValue = rowFactor.getString("configuredvalue");
                if (quoteSchemeGroup != null) {
                    String mulPrice = quoteSchemeGroup.getString("mulprice");
                    String number = quoteSchemeGroup.getString(NUMBER);
                    // Only groups marked CANT_MANUAL get engine values; rows of other groups keep
                    // the prices the user entered.
                    if (MulPriceEnum.CANT_MANUAL.getValue().equals(mulPrice)) {
                        // 有配置特征值，按特征值的计算结果处理
                        if (featureValue != null && featureValue.length() > 0) {
                            // The first row met for a group is replaced by one row per feature
                            // value from the engine; for example row 4 with two values inserts
                            // rows 5 and 6, then deletes row 4, leaving the new rows at 4 and 5.
                            if (!featureGroupNumber.equals(number)) {
                                featureGroupNumber = number;
                                Map<String, List<FeatureValueInfo>> featureResultMap = new HashMap<>();
                                if (groupResult.get(featureKey) != null) {
                                    featureResultMap = (Map<String, List<FeatureValueInfo>>)groupResult.get(featureKey);
                                }
                                // With no results for this group the row stays but its price and
                                // text are cleared, so buildCalFactorValue sees an empty price for
                                // it.
                                List<FeatureValueInfo> featureValueInfos = featureResultMap.get(number);
                                if (featureValueInfos != null && featureValueInfos.size() > 0) {
                                    // 每个特征值在原行的后面插入一行
                                    for (int j = 0 ; j < featureValueInfos.size(); j++) {
                                        // 在该因子后面插入一行
                                        int insertRow = this.getModel().insertEntryRow("factor", j + i + 1);
                                        DynamicObject rowFactorCloneX = (DynamicObject)this.getModel()
                                                .getEntryEntity("factor").get(insertRow);
                                        // 需要克隆一样的数据
                                        rowFactorCloneX.set("quoteschemegroup", rowFactor.get("quoteschemegroup"));
                                        rowFactorCloneX.set("required", rowFactor.get("required"));
                                        rowFactorCloneX.set("quotesuccess", rowFactor.get("quotesuccess"));
                                        rowFactorCloneX.set("configuredvalue", featureValueInfos.get(j).getFeatureValue());
                                        rowFactorCloneX.set("price", featureValueInfos.get(j).getValue());
                                        fillEmptyPrice(df4, rowFactorCloneX, "price", "result");
                                    }
                                    // 处理完后，删除此行：新行都插在后面，所以此行的index未被修改
                                    this.getModel().deleteEntryRow("factor",i);
                                } else {
                                    // 都需要设置成空
                                    rowFactor.set("price",null);
                                    rowFactor.set("result",null);
                                }
                            } else {
                                // Further feature rows of a group already handled are old rows:
                                // when the engine returned feature results for the group they are
                                // deleted, otherwise they are cleared.
                                Map<String, List<FeatureValueInfo>> featureResultMap = new HashMap<>();
                                if (groupResult.get(featureKey) != null) {
                                    featureResultMap = (Map<String, List<FeatureValueInfo>>)groupResult.get(featureKey);
                                }
                                // 同组的结果已经展开过，删除重复的旧行
                                if (featureResultMap.containsKey(number)) {
                                    // 直接删除
                                    this.getModel().deleteEntryRow("factor",i);
                                } else {
                                    rowFactor.set("price",null);
                                    rowFactor.set("result",null);
                                }
                            }
                        } else {
                            //非多值设置，这里也只会设置手工不可调
                            String groupNum = quoteSchemeGroup.getString(NUMBER);
                            StringBuilder groupKey = new StringBuilder(resultMainKey).append("$$").append(groupNum);
                            rowFactor.set("price",groupResult.get(groupKey.toString()));
                            fillEmptyPrice(df4, rowFactor, "price", "result");
                        }
                    }
                }
            }
            logger.info("手工不可改获取到因子的值赋值完毕。");
            // Rows were inserted, deleted or set directly on the entity, so the factor grid is
            // refreshed once after the loop.
            getView().updateView("factor");
        }
        // Also returned when no group is CANT_MANUAL, in which case the engine is not called at
        // all.
        return false;
    }

    /**
     * 价格信息格式化
     * @param df4 格式信息
     * @param rowFactorClone 需要处理的行
     * @param price 价格所在单元格
     * @param result 价格结果单元格
     */
    private void fillEmptyPrice(DecimalFormat df4, DynamicObject rowFactorClone, String price, String result) {
        // Reads the numeric cell named by price and writes its formatted text to the cell named by
        // result; a null price clears the text, so display and value stay in step.
        BigDecimal priceF = rowFactorClone.getBigDecimal(price);
        if (priceF == null) {
            rowFactorClone.set(result, null);
        } else {
            rowFactorClone.set(result, df4.format(priceF));
        }
    }


    /**
     * 是否需要重新计算因子的值
     * @param factorList 因子集合
     * @return 是否需要重新计算
     */
    private boolean getNeedRepeatFactor(DynamicObjectCollection factorList) {
        // Stops at the first row whose group is CANT_MANUAL; rows without a group are ignored, and
        // an empty list gives false.
        boolean flag = false;
        for (int i = 0; i < factorList.size(); i++) {
            DynamicObject rowFactor = (DynamicObject)factorList.get(i);
            DynamicObject quoteSchemeGroup = rowFactor.getDynamicObject("quoteschemegroup");
            if (quoteSchemeGroup != null) {
                String mulPrice = quoteSchemeGroup.getString("mulprice");
                if (MulPriceEnum.CANT_MANUAL.getValue().equals(mulPrice)) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * 构建计算公式集合,只收集有返回标识的公式
     * @param formulaRow 公式集合
     * @param calExpr 计算公式集合
     */
    private void buildCalFormulaList(DynamicObjectCollection formulaRow, List<IPriceFormulaCalculate> calExpr) {
        // Rows without a quote sign are process-factor rows evaluated separately in
        // buildProcessFactorValue, so only signed rows join this list, each named by its sign.
        for (int i = 0; i < formulaRow.size(); i++) {
            DynamicObject rowFormula = (DynamicObject)formulaRow.get(i);
            String formula = rowFormula.getString("formula");
            String quoteSign = rowFormula.getString("quotesign");
            // 标识相当于结果，需要记录执行结果
            if (!StringUtils.isBlank(quoteSign)) {
                calExpr.add(PriceFormulaCalculateExpr.create(quoteSign, formula));
            }
        }
    }

    /**
     * 按顺序计算过程因子的值，计算结果放入因子值中供后续公式使用
     * @param formulaRow 公式集合
     * @param calFactorValue      计算因子的值，已经构建了普通因子的数值
     * @param processFactorValueMap 过程因子的计算结果
     */
    private void buildProcessFactorValue(DynamicObjectCollection formulaRow, Map<String, Object> calFactorValue,
                                         Map<String, Object> processFactorValueMap) {
        // Evaluates one formula at a time in grid order, so a process factor can use plain factors
        // and process factors of earlier rows; with A=1 and B=2, P1 = A + B on one row and P2 = P1
        // * 2 on a later row give 3 and 6, while reversed rows would evaluate P2 before P1 is in
        // the map.
        for (int i = 0; i < formulaRow.size(); i++) {
            DynamicObject rowFormula = (DynamicObject)formulaRow.get(i);
            String formula = rowFormula.getString("formula");
            DynamicObject processFactor = rowFormula.getDynamicObject("processfactor");
            // 说明是因子计算
            if (processFactor != null) {
                String number = processFactor.getString(NUMBER);
                // 构建具体的表达式和计算器
                PriceFormulaExecutor priceFormulaExecutor = PriceFormulaExecutor.create(
                        PriceFormulaCalculateExpr.create(number,formula));
                // 通过公式计算器计算
                Map<String, Object> result = priceFormulaExecutor.calculate(calFactorValue);
                // 由于是按顺序的，所以放在 这里，以供下轮计算
                calFactorValue.put(number,result.get(number));
                // The same value is kept apart so repeatCal can write it into the unsigned formula
                // rows.
                processFactorValueMap.put(number,result.get(number));
            }
        }
    }

    /**
     * 构建因子值，主要是为了更改因子值的时候触发公式的计算
     * @param factorRow 因子集合
     * @param calFactorValue 计算因子的值，按因子分组编码存放价格
     */
    private void buildCalFactorValue(DynamicObjectCollection factorRow, Map<String, Object> calFactorValue) {
        for (int i = 0; i < factorRow.size(); i++) {
            DynamicObject rowFactor = (DynamicObject)factorRow.get(i);
            DynamicObject quoteSchemeGroup = rowFactor.getDynamicObject("quoteschemegroup");
            if (quoteSchemeGroup != null) {
                String number = quoteSchemeGroup.getString(NUMBER);
                String featureValue = rowFactor.getString("configuredvalue");
                BigDecimal price = rowFactor.getBigDecimal("price");
                String result = rowFactor.getString("result");
                // 为空即认为原来新增的因子，是手工输入不合法的
                if (StringUtils.isEmpty(result)) {
                    price = null;
                }
                // 配置特征值的多行因子，按分组累加价格，任一价格为空则结果为空
                if(StringUtils.isNotEmpty(featureValue)) {
                    boolean existKey = calFactorValue.containsKey(number);
                    if (existKey) {
                        if (calFactorValue.get(number) != null ) {
                            if (price == null) {
                                calFactorValue.put(number,null);
                            } else {
                                calFactorValue.put(number, ((BigDecimal)calFactorValue.get(number)).add(price));
                            }
                        }
                    } else {
                        calFactorValue.put(number, price);
                    }
                } else {
                    // A row without a feature value sets its group's price directly, replacing
                    // anything stored earlier under that number.
                    calFactorValue.put(number, price);
                }
            }
        }
    }

}
