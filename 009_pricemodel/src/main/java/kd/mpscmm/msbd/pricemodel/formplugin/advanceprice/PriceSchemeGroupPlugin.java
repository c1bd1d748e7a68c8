/*
 * Maintains a price-scheme group form where the user picks a quoting bill, assigns quote schemes
 * to entry rows, edits their pre-conditions in a modal condition designer and chooses a result
 * field from the bill's property tree. beforeF7Select filters the two lookups. Clicks open modal
 * forms whose results come back through closedCallBack, routed by action id. A change to price
 * source, manual-price mode or quoting bill that would discard schemes or a result field is
 * written back to its old value, and the wanted value is kept in the page cache until
 * confirmCallBack applies it on Yes. A "stopChange" page-cache flag, set around the plugin's own
 * setValue calls, stops propertyChanged from reacting to those writes.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.advanceprice;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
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
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.AdvancedPricingHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.MulPriceEnum;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.PriceSourceEnum;

/**
 * 方案组维护插件
 *
 */
public class PriceSchemeGroupPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Form id of the modal field picker opened by showSrcFieldForm; on close it returns the chosen
     * field path.
     */
    private static final String FIELD_SELECT = "msbd_fieldselect";
    /**
     * Custom-parameter key under which a serialized TreeNode of entity fields is passed to both
     * the field picker and the condition designer.
     */
    private static final String TREENODES = "treenodes";
    /**
     * Close-callback action id that routes the field picker's return data into closedCallBack.
     */
    private static final String CALLBACK_QUOTESIGN_FLAG = "callback_quotesign_flag";
    /**
     * Values stored under STOPCHANGE; propertyChanged is suppressed only while the cached value
     * equals TRUE.
     */
    private static final String TRUE = "true";
    private static final String FALSE = "false";
    /**
     * Page-cache key of the re-entrancy guard; propertyChanged reads it through the same literal
     * "stopChange".
     */
    private static final String STOPCHANGE = "stopChange";

    /**
     * Confirm callback ids, one per guarded field, matched in confirmCallBack to pick which
     * pending change to apply.
     */
    private static final String CONFIRM_PRICESOURCE_FLAG = "confirm_pricesource_flag";
    private static final String CONFIRM_MULPRICE_FLAG = "confirm_mulprice_flag";
    private static final String CONFIRM_QUOTEENTITY_FLAG = "confirm_quoteentity_flag";
    /**
     * Page-cache keys holding the value the user chose while the field was written back to its old
     * value pending confirmation.
     */
    private static final String NEW_PRICESOURCE_VALUE = "new_pricesource_value";
    private static final String NEW_MULPRICE_VALUE = "new_mulprice_value";
    private static final String NEW_QUOTEENTITY_VALUE = "new_quoteentity_value";
    /**
     * Close-callback action ids of the two condition designers; closedCallBack writes the result
     * into a different description/tag pair for each.
     */
    private static final String SCHEME_PRE_CON = "_scheme_pre_con_";
    private static final String SCHEME_QUOTEPRE_CON = "_scheme_quotepre_con_";

    /**
     * Form id of the condition designer opened by setPreConditon.
     */
    private static final String MSBD_PRICECONDITION = "msbd_pricecondition";
    /**
     * These codes are compared with the primary key of a quote scheme's price source entity in
     * propertyChanged to choose a default pre-condition.
     */
    private static final String SM_SALEPRICELIST = "sm_salepricelist"; // 销售价目表实体编码
    private static final String PM_PURPRICELIST = "pm_purpricelist"; // 采购价目表实体编码
    private static final String CONM_PURCONTRACT = "conm_purcontract"; // 采购合同实体编码
    private static final String CONM_SALCONTRACT = "conm_salcontract"; // 销售合同实体编码

    /**
     * Registers clicks on the result-field label and the two pre-condition descriptions, and hooks
     * beforeF7Select on both lookups; the null checks let the plugin run on a layout that lacks
     * either lookup.
     */
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("quotesignname");
        addClickListeners("pricesourceprecondesc");
        addClickListeners("qu_preconditiondesc");
        BasedataEdit f7Entity = (BasedataEdit) this.getView().getControl("quotescheme");
        if (f7Entity != null) {
            f7Entity.addBeforeF7SelectListener(this);
        }
        BasedataEdit quoteEntity = (BasedataEdit)this.getView().getControl("quoteentity");
        if (quoteEntity != null) {
            quoteEntity.addBeforeF7SelectListener(this);
        }
    }

    /**
     * For the quote-scheme lookup with no bill chosen, the lookup is cancelled with a tip.
     * Otherwise the list shows only schemes whose quoteentity number equals the header bill's
     * number and whose result entry has schemegroupprice "1". For the bill lookup, filtering is
     * left to QuoteHelper with this form's app id, or "" when the model has no entity type.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if ("quotescheme".equals(key)) {
            DynamicObject quoteEntity = (DynamicObject)this.getModel().getValue("quoteentity");
            if (quoteEntity == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择取价单据。", "PriceSchemeGroupPlugin_0", "mpscmm-msbd-pricemodel", new Object[0]));
                e.setCancel(true);
                return;
            }
            String number = quoteEntity.getString("number");
            String quoteEntityFilterSign = "quoteentity".concat(".").concat("number");
            QFilter entityQFilter =
                    new QFilter(quoteEntityFilterSign, "=", number);
            QFilter schemeGroupPriceQFilter = new QFilter("entryresult.schemegroupprice", "=", "1");
            entityQFilter.and(schemeGroupPriceQFilter);
            // The cast relies on the quote-scheme lookup opening as a list form.
            ListFilterParameter listFilterParameter = ((ListShowParameter)e.getFormShowParameter()).getListFilterParameter();
            listFilterParameter.setFilter(entityQFilter);
        } else if ("quoteentity".equals(key)) {
            String appID = this.getModel().getDataEntityType() != null ? this.getModel().getDataEntityType().getAppId() : "";
            QuoteHelper.registerQuoteBill(e, appID, false);
        }
    }

    /**
     * The field picker needs a bill because showQuoteEntity builds its tree from that bill's
     * metadata. The two description clicks share setPreConditon and differ in which quote-scheme
     * entity supplies the field tree, which column holds the current JSON and which callback id
     * returns the result.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if ("quotesignname".equals(key)) {
            DynamicObject bill = (DynamicObject)this.getModel().getValue("quoteentity");
            if (bill == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择取价单据。", "PriceSchemeGroupPlugin_0", "mpscmm-msbd-pricemodel", new Object[0]));
                return;
            }

            this.showQuoteEntity();
        }
        // A separate if chain; the keys are distinct, so at most one branch runs per click.
        if ("pricesourceprecondesc".equals(key)) {
            this.setPreConditon("pricesourceentity", "pricesourceprecon_tag", SCHEME_PRE_CON);
        } else if ("qu_preconditiondesc".equals(key)) {
            this.setPreConditon("quoteentity", "precondition_tag", SCHEME_QUOTEPRE_CON);
        }
    }

    /**
     * Works on the selected "entry" row only; with no selection the row index is negative and
     * nothing opens.
     */
    private void setPreConditon(String preConditonObject, String conditonField, String closeCallBackKey) {
        int rowIndex = getModel().getEntryCurrentRowIndex("entry");
        if (rowIndex < 0) {
            return;
        }
        DynamicObjectCollection calEntryList = this.getModel().getEntryEntity("entry");
        DynamicObject calEntry = calEntryList.get(rowIndex);
        DynamicObject quoteScheme = calEntry.getDynamicObject("quotescheme");
        if (quoteScheme == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择“取价方案”。", "PriceSchemeGroupPlugin_1", "mpscmm-msbd-pricemodel", new Object[0]));
            return;
        }

        // preConditonObject names a reference on the quote scheme, either pricesourceentity or
        // quoteentity; its number drives both the metadata lookup and the designer's entitynumber
        // parameter.
        DynamicObject entity = quoteScheme.getDynamicObject(preConditonObject);
        String entityNumber = entity.getString("number");

        // The row's stored condition JSON is sent as "formula" so the designer opens with the
        // current condition.
        String calPreCondition = calEntry.getString(conditonField);
        // The entity's field tree is built and serialized to JSON so the designer can offer its
        // fields.
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(MetadataServiceHelper.getDataEntityType(entityNumber));
        TreeNode treeNode = EntityParseHelper.buildBillTreeNodes(parameter);
        String treeNodeStr = SerializationUtils.toJsonString(treeNode);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(MSBD_PRICECONDITION);
        showParameter.getCustomParams().put("formula", calPreCondition);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put(TREENODES, treeNodeStr);
        // The action id tells closedCallBack which description/tag pair to fill when the designer
        // closes.
        showParameter.setCloseCallBack(new CloseCallBack(this, closeCallBackKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("条件", "PriceSchemeGroupPlugin_2", "mpscmm-msbd-pricemodel", new Object[0]));
        this.getView().showForm(showParameter);
    }

    /**
     * Builds the header bill's property tree with setOnlyPhysicsField(false), so non-physical
     * fields are included, and hands it to the field picker; click has already checked that
     * quoteentity is set.
     */
    private void showQuoteEntity() {
        DynamicObject quoteEntity = (DynamicObject)this.getModel().getValue("quoteentity");
        MainEntityType sourceEntityType = MetadataServiceHelper.getDataEntityType(quoteEntity.getString("number"));
        PropTreeBuildOption option = new PropTreeBuildOption();
        option.setOnlyPhysicsField(false);
        TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceEntityType, option);
        this.showSrcFieldForm(treeNode);
    }

    /**
     * Opens the picker modally; the chosen field path arrives in closedCallBack under
     * CALLBACK_QUOTESIGN_FLAG.
     */
    private void showSrcFieldForm(TreeNode billNode) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FIELD_SELECT);
        String nodesJson = SerializationUtils.toJsonString(billNode);
        showParameter.getCustomParams().put(TREENODES, nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_QUOTESIGN_FLAG));
        showParameter.setCaption(ResManager.loadKDString("选择单据字段", "PriceSchemeGroupPlugin_3", "mpscmm-msbd-pricemodel", new Object[0]));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Reapplies after loading the same required-flag rule propertyChanged applies when mulprice
     * changes: pricesource is optional only under MANUAL, required for any other mode, including
     * an empty mulprice.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 当“手工价格”为“完全手工”时“价格来源”非必录
        String mulPrice = (String)this.getModel().getValue("mulprice");

        if (!MulPriceEnum.MANUAL.getValue().equals(mulPrice)) {
            if (this.getView().getControl("pricesource") != null) {
                ((ComboEdit)this.getView().getControl("pricesource")).setMustInput(true);
            }
        } else {
            if (this.getView().getControl("pricesource") != null) {
                ((ComboEdit)this.getView().getControl("pricesource")).setMustInput(false);
            }
        }
    }

    /**
     * Routes each field change to its linkage; pricesource, mulprice and quoteentity use a
     * revert-then-confirm pattern finished in confirmCallBack.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 锁值期间不处理联动
        if (PriceSchemeGroupPlugin.TRUE.equals(this.getPageCache().get("stopChange"))) {
            // While the guard is "true" the change comes from this plugin's own setValue, so
            // linkage is skipped; without it, writing a field back would trigger its own
            // confirmation again.
            return;
        }

        String fieldName = e.getProperty().getName();

        // 值未真正改变时不处理
        if (!CommonUtils.isRealChanged(e.getChangeSet()[0])) {
            // Only the first ChangeData is tested here and supplies old and new values; the
            // quotescheme case alone walks the whole change set.
            return;
        }

        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();

        switch (fieldName) {
            case "pricesource":
                // 切换“价格来源”时，若已有取价方案或取价单据字段，弹框询问是否清空
                String priceSourceOld = (String)oldValue;
                // Moving to FORMULA while mulprice is CAN_MANUAL is refused outright: the old
                // value is written back under the guard with no confirmation.
                if (PriceSourceEnum.FORMULA.getValue().equals(newValue)) {
                    // “手工价格”为“手工可改”时，“价格来源”不可选计算公式
                    if (MulPriceEnum.CAN_MANUAL.getValue().equals(this.getModel().getValue("mulprice"))) {

                        // PageCache存储、获取其值
                        IPageCache pageCache = this.getPageCache();
                        pageCache.put(STOPCHANGE, PriceSchemeGroupPlugin.TRUE);

                        String msg =
                            ResManager.loadKDString("”价格来源“为”计算公式“时不支持“手工可改“。", "PriceSchemeGroupPlugin_10", "mpscmm-msbd-pricemodel",
                                new Object[0]);
                        this.getView().showTipNotification(msg);
                        this.getModel().setValue("pricesource", priceSourceOld);

                        pageCache.put(STOPCHANGE, PriceSchemeGroupPlugin.FALSE);

                    }
                } else if (PriceSourceEnum.SCHEME.getValue().equals(priceSourceOld)
                    || PriceSourceEnum.BILLFIELD.getValue().equals(priceSourceOld)) {

                    // Leaving SCHEME or BILLFIELD asks for confirmation only when
                    // checkPriceSourceValue finds scheme rows or a result field that would be
                    // lost; otherwise the new value stays without a prompt.
                    boolean flag = this.checkPriceSourceValue();
                    if (flag) {

                        MessageBoxOptions options = MessageBoxOptions.OKCancel;
                        ConfirmTypes confirmTypes = ConfirmTypes.Wait;
                        ConfirmCallBackListener callBack =
                            new ConfirmCallBackListener(PriceSchemeGroupPlugin.CONFIRM_PRICESOURCE_FLAG, this);

                        // The message follows the old value: leaving SCHEME warns that scheme rows
                        // go, leaving BILLFIELD warns that the result field goes.
                        if (PriceSourceEnum.SCHEME.getValue().equals(priceSourceOld)) {
                            this.getView()
                                .showConfirm(ResManager.loadKDString("“价格来源”切换，将清空方案排序信息，是否确认切换？",
                                    "PriceSchemeGroupPlugin_4", "mpscmm-msbd-pricemodel", new Object[0]), options,
                                    confirmTypes, callBack);
                        } else if (PriceSourceEnum.BILLFIELD.getValue().equals(priceSourceOld)) {
                            this.getView()
                                .showConfirm(ResManager.loadKDString("“价格来源”切换，将清空取价单据字段，是否确认切换？",
                                    "PriceSchemeGroupPlugin_9", "mpscmm-msbd-pricemodel", new Object[0]), options,
                                    confirmTypes, callBack);
                        }

                        // PageCache存储、获取其值
                        IPageCache pageCache = this.getPageCache();
                        // showConfirm returns before any answer, so the field is written back at
                        // once and the new value stored; on Yes confirmCallBack clears the entries
                        // and result field and applies it, while Cancel keeps the old value.
                        pageCache.put(STOPCHANGE, PriceSchemeGroupPlugin.TRUE);

                        // 锁值：还原为原值
                        this.getModel().setValue("pricesource", priceSourceOld);

                        pageCache.put(STOPCHANGE, PriceSchemeGroupPlugin.FALSE);

                        // 存储切换后的新值
                        pageCache.put(NEW_PRICESOURCE_VALUE, (String)newValue);
                    }
                }
                break;
            case "mulprice":
                // 手工价格
                String mulPrice = (String)newValue;
                // Choosing MANUAL clears the price source data: with schemes or a result field
                // present it goes through confirmation, otherwise pricesource, quotesignname and
                // quotesign are cleared at once.
                if (MulPriceEnum.MANUAL.getValue().equals(mulPrice)) {

                    boolean flag = this.checkPriceSourceValue();
                    if (flag) {

                        MessageBoxOptions options = MessageBoxOptions.OKCancel;
                        ConfirmTypes confirmTypes = ConfirmTypes.Wait;
                        ConfirmCallBackListener callBack =
                            new ConfirmCallBackListener(PriceSchemeGroupPlugin.CONFIRM_MULPRICE_FLAG, this);

                        this.getView()
                            .showConfirm(ResManager.loadKDString("“手工价格”是完全手工时，将清空价格来源信息，是否确认切换？",
                                "PriceSchemeGroupPlugin_5", "mpscmm-msbd-pricemodel", new Object[0]), options,
                                confirmTypes, callBack);

                        // PageCache存储、获取其值
                        IPageCache pageCache = this.getPageCache();
                        // mulprice is written back to oldValue under the guard; confirmCallBack
                        // later clears fields and entries and then sets the stored value.
                        pageCache.put(STOPCHANGE, PriceSchemeGroupPlugin.TRUE);

                        // 锁值：还原为原值
                        this.getModel().setValue("mulprice", oldValue);

                        pageCache.put(STOPCHANGE, PriceSchemeGroupPlugin.FALSE);

                        // 存储切换后的新值
                        pageCache.put(NEW_MULPRICE_VALUE, (String)newValue);
                    } else {
                        // These writes are not guarded and re-enter propertyChanged;
                        // checkPriceSourceValue was just false, so the pricesource case raises no
                        // prompt for them.
                        this.getModel().setValue("pricesource", null);
                        this.getModel().setValue("quotesignname", null);
                        this.getModel().setValue("quotesign", null);
                    }

                    // pricesource becomes optional under MANUAL, in both the confirmed and the
                    // direct branch.
                    if (this.getView().getControl("pricesource") != null) {
                        ((ComboEdit)this.getView().getControl("pricesource")).setMustInput(false);
                    }
                } else if (MulPriceEnum.CAN_MANUAL.getValue().equals(mulPrice)) {

                    // 若价格来源为计算公式，手工可改时值清空
                    if (PriceSourceEnum.FORMULA.getValue().equals(this.getModel().getValue("pricesource"))) {
                        // CAN_MANUAL cannot be paired with FORMULA, as the pricesource case
                        // enforces, so a FORMULA price source is cleared and the field made
                        // required.
                        this.getModel().setValue("pricesource", null);
                    }

                    // 价格来源为必录
                    if (this.getView().getControl("pricesource") != null) {
                        ((ComboEdit)this.getView().getControl("pricesource")).setMustInput(true);
                    }
                } else {
                    // Any other mode makes pricesource required, matching afterBindData.
                    if (this.getView().getControl("pricesource") != null) {
                        ((ComboEdit)this.getView().getControl("pricesource")).setMustInput(true);
                    }
                }
                break;
            case "quoteentity":
                /** 若存在方案，切换取价单据时，将清除取价方案组信息 */
                IPageCache pageCache = this.getPageCache();
                DynamicObject newQuoteEntity = (DynamicObject)newValue;
                DynamicObject oldQuoteEntity = (DynamicObject)oldValue;
                // Setting the bill the first time, with old value null, needs no confirmation and
                // no clearing.
                if (oldQuoteEntity == null) {
                    return;
                }
                // Returns only when the new value is the very same object as the old one; an equal
                // but distinct object goes on to the check.
                if (newQuoteEntity != null && newQuoteEntity == oldQuoteEntity) {
                    return;
                }
                boolean flag = this.checkPriceSourceValue();
                // 当单据界面中仅孤零零的取价单据这一个必填字段值改变时，就不需要走下面的流程。因为切换时，取价方案组为空，出现提示没有意义
                if (flag) {

                    MessageBoxOptions options = MessageBoxOptions.OKCancel;
                    ConfirmTypes confirmTypes = ConfirmTypes.Wait;
                    ConfirmCallBackListener callBack =
                            new ConfirmCallBackListener(PriceSchemeGroupPlugin.CONFIRM_QUOTEENTITY_FLAG, this);

                    this.getView()
                            .showConfirm(ResManager.loadKDString("“取价单据”切换，将清除取价方案组信息，是否确认切换？",
                                    "PriceSchemeGroupPlugin_6", "mpscmm-msbd-pricemodel", new Object[0]), options,
                                    confirmTypes, callBack);

                    // 锁值：还原为原值
                    pageCache.put(STOPCHANGE, PriceSchemeGroupPlugin.TRUE);
                    // The bill is written back to its old value under the guard so the form keeps
                    // the old bill until the user confirms.
                    this.getModel().setValue("quoteentity", oldValue);
                    pageCache.put(STOPCHANGE, PriceSchemeGroupPlugin.FALSE);

                    // 存储切换后的新值
                    String newId = "";
                    if (newQuoteEntity != null) {
                        newId = (String) newQuoteEntity.getPkValue();
                    }
                    pageCache.put(NEW_QUOTEENTITY_VALUE, newId);
                }
                break;

            // Every changed row is handled: its two pre-conditions are reset, then a new scheme
            // gets a default price-source pre-condition from AdvancedPricingHelper chosen by the
            // scheme's price source entity. Clearing the scheme leaves the row's conditions empty.
            case "quotescheme":
                ChangeData[] changeSet = e.getChangeSet();
                for (int i = 0; i < changeSet.length; i++) {
                    Object newScheme = changeSet[i].getNewValue();
                    int rowIndex = changeSet[i].getRowIndex();
                    IDataModel model = this.getModel();
                    // 清空预置条件设置的值
                    model.setValue("pricesourceprecondesc", null, rowIndex);
                    model.setValue("pricesourceprecon_tag", null, rowIndex);
                    model.setValue("qu_preconditiondesc", null, rowIndex);
                    model.setValue("precondition_tag", null, rowIndex);
                    if (newScheme == null) {
                        continue;
                    }
                    DynamicObject quoteScheme = (DynamicObject)newScheme;
                    DynamicObject priceSourceEntity = quoteScheme.getDynamicObject("pricesourceentity");
                    // The price source entity's primary key is compared with entity codes; price
                    // lists and contracts each get a dedicated filter JSON, and its readable
                    // description fills the desc column.
                    String entityId = (String)priceSourceEntity.getPkValue();
                    if (SM_SALEPRICELIST.equals(entityId) || PM_PURPRICELIST.equals(entityId)) {
                        String json = AdvancedPricingHelper.getPriceListFilterJson();
                        model.setValue("pricesourceprecondesc",
                                AdvancedPricingHelper.getConditionExprDesc(json), rowIndex);
                        model.setValue("pricesourceprecon_tag", json, rowIndex);
                    } else if (CONM_PURCONTRACT.equals(entityId) || CONM_SALCONTRACT.equals(entityId)) {
                        String json = AdvancedPricingHelper.getContractFilterJson();
                        model.setValue("pricesourceprecondesc",
                                AdvancedPricingHelper.getConditionExprDesc(json), rowIndex);
                        model.setValue("pricesourceprecon_tag", json, rowIndex);
                    } else {
                        // For other entities, base data gets the base-data filter only if it has
                        // an "enable" property and bills get the bill filter only if they have
                        // "billstatus"; any other type gets no default.
                        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(entityId);
                        if (dataEntityType instanceof BasedataEntityType) {
                            IDataEntityProperty enable = dataEntityType.findProperty("enable");
                            if (enable != null) {
                                String json = AdvancedPricingHelper.getBaseDataFilterJson();
                                model.setValue("pricesourceprecondesc",
                                        AdvancedPricingHelper.getConditionExprDesc(json), rowIndex);
                                model.setValue("pricesourceprecon_tag", json, rowIndex);
                            }
                        } else if (dataEntityType instanceof BillEntityType) {
                            IDataEntityProperty billStatus = dataEntityType.findProperty("billstatus");
                            if (billStatus != null) {
                                String json = AdvancedPricingHelper.getBillFilterJson();
                                model.setValue("pricesourceprecondesc",
                                        AdvancedPricingHelper.getConditionExprDesc(json), rowIndex);
                                model.setValue("pricesourceprecon_tag", json, rowIndex);
                            }
                        }
                    }
                }
                break;
            case "pricesourceprecondesc":
                String value = (String)newValue;
                // Emptying the description, either null or "", also clears pricesourceprecon and
                // the condition JSON so text and stored condition stay in step; the row used is
                // the selected one, not the ChangeData row.
                int entryRowIndex = getModel().getEntryCurrentRowIndex("entry");
                if (value == null || "".equals(value)) {
                    // 置空条件基础资料描述时，条件基础资料也要置空
                    getModel().setValue("pricesourceprecon", null, entryRowIndex);
                    getModel().setValue("pricesourceprecon_tag", null, entryRowIndex);
                }
                break;
            case "qu_preconditiondesc":
                String value1 = (String)newValue;
                // Same rule for the quote pre-condition: an emptied description clears
                // precondition and precondition_tag on the selected row.
                int entryRowIndex2 = getModel().getEntryCurrentRowIndex("entry");
                if (value1 == null || "".equals(value1)) {
                    // 置空条件基础资料描述时，条件基础资料也要置空
                    getModel().setValue("precondition", null, entryRowIndex2);
                    getModel().setValue("precondition_tag", null, entryRowIndex2);
                }
                break;

            // 若取价单据字段置空时，取价结果也要置空
            case "quotesignname":
                // quotesign holds the field path written by closedCallBack; it is cleared whenever
                // its caption is emptied to null or "".
                if (newValue == null || "".equals(newValue)) {
                    getModel().setValue("quotesign", null);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true when at least one entry row has a quote scheme or the header quotesign is
     * non-empty, meaning a guarded change would discard data. Example: two rows without schemes
     * and quotesign "" give false; a scheme on the first row gives true and the loop stops there.
     */
    private boolean checkPriceSourceValue() {
        boolean flag = false;
        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntityList = model.getEntryEntity("entry");
        for (int i = 0; i < entryEntityList.size(); i++) {
            // 取价方案
            DynamicObject entity = entryEntityList.get(i);
            DynamicObject quoteScheme = entity.getDynamicObject("quotescheme");
            if (quoteScheme != null) {
                flag = true;
                break;
            }
        }
        String quoteSign = (String)this.getModel().getValue("quotesign");
        if (quoteSign != null && !"".equals(quoteSign)) {
            flag = true;
        }
        return flag;
    }

    /**
     * Applies the pending change only when the result is Yes; any other answer leaves the value
     * written back in propertyChanged. Each branch works under the guard so its own setValue calls
     * do not open new dialogs.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        IPageCache pageCache = this.getPageCache();
        if (StringUtils.equals(PriceSchemeGroupPlugin.CONFIRM_PRICESOURCE_FLAG, callBackId)
            && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            // 清空分录entry
            DynamicObjectCollection entry = model.getDataEntity(true).getDynamicObjectCollection("entry");
            int size = entry.size();
            for (int i = size - 1; i >= 0; i--) {
                entry.remove(i);
            }

            pageCache.put(STOPCHANGE, PriceSchemeGroupPlugin.TRUE);

            // 切换“价格来源”，并清空“取价单据”对应字段值
            this.getModel().setValue("pricesource", getPageCache().get(NEW_PRICESOURCE_VALUE));
            this.getModel().setValue("quotesignname", null);
            this.getModel().setValue("quotesign", null);

            pageCache.put(STOPCHANGE, PriceSchemeGroupPlugin.FALSE);

            view.updateView("entry");
        }
        // Under MANUAL the price source and result field are cleared, all rows removed, then the
        // stored mulprice applied and the whole view refreshed.
        if (StringUtils.equals(PriceSchemeGroupPlugin.CONFIRM_MULPRICE_FLAG, callBackId)
            && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {

            pageCache.put(STOPCHANGE, PriceSchemeGroupPlugin.TRUE);

            // 清空“取价单据”对应字段值、“价格来源”字段值
            this.getModel().setValue("pricesource", null);
            this.getModel().setValue("quotesignname", null);
            this.getModel().setValue("quotesign", null);

            // 清空分录entry
            DynamicObjectCollection entry = model.getDataEntity(true).getDynamicObjectCollection("entry");
            int size = entry.size();
            for (int i = size - 1; i >= 0; i--) {
                entry.remove(i);
            }

            // Set last, after clearing, so mulprice takes the value the user picked when the
            // dialog opened.
            this.getModel().setValue("mulprice", getPageCache().get(NEW_MULPRICE_VALUE));

            pageCache.put(STOPCHANGE, PriceSchemeGroupPlugin.FALSE);

            view.updateView();
        }
        // Applies the stored bill key, or "" when the bill was cleared, removes all scheme rows,
        // resets mulprice and pricesource to "A" and clears the result field.
        if (StringUtils.equals(PriceSchemeGroupPlugin.CONFIRM_QUOTEENTITY_FLAG, callBackId)
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {

            pageCache.put(STOPCHANGE, PriceSchemeGroupPlugin.TRUE);

            // 切换取价单据，清空取价方案组信息
            this.getModel().setValue("quoteentity", getPageCache().get(NEW_QUOTEENTITY_VALUE));
            // Rows are removed in reverse order, as in the other branches.
            DynamicObjectCollection entry = model.getDataEntity(true).getDynamicObjectCollection("entry");
            int size = entry.size();
            for (int i = size - 1; i >= 0; i--) {
                entry.remove(i);
            }
            // 重置多价格
            this.getModel().setValue("mulprice", "A");
            // 重置“价格来源”
            this.getModel().setValue("pricesource", "A");

            this.getModel().setValue("quotesignname", null);
            this.getModel().setValue("quotesign", null);

            pageCache.put(STOPCHANGE, PriceSchemeGroupPlugin.FALSE);

            // The whole view is refreshed because header fields changed as well as the entry.
            view.updateView();
        }
    }

    /**
     * Handles three action ids: the field picker's path becomes quotesign with its caption in
     * quotesignname, and the two condition designers fill their description/tag pairs.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (StringUtils.equals(PriceSchemeGroupPlugin.CALLBACK_QUOTESIGN_FLAG, actionId) && returnData != null) {
            // 取价单据字段名称
            String fieldId = returnData.toString();

            // srcBill is not null-checked; the picker only opens once a bill is set.
            DynamicObject srcBill = (DynamicObject)this.getModel().getValue("quoteentity");
            String srcBillId = srcBill.getString("number");

            MainEntityType srcBillMainType = MetadataServiceHelper.getDataEntityType(srcBillId);

            // 取价结果字段中文名称
            String fieldCaption = EntityParseHelper.buildPropFullCaption(srcBillMainType, fieldId);

            // 判断取价结果是否是分录上的字段
            String tempFieldId = fieldId.split("\\.")[0];
            // The path's first segment decides the level: a field whose parent name differs from
            // the bill number lives on an entry, and getEntryFullField rewrites the path using
            // that parent name. An unknown first segment leaves the path unchanged and treats it
            // as a header field.
            IDataEntityProperty findProperty = srcBillMainType.findProperty(tempFieldId);
            boolean isEntryField = false;
            if (findProperty != null) {
                String parentName = findProperty.getParent().getName();
                fieldId = AdvancedPricingHelper.getEntryFullField(srcBillMainType, fieldId, srcBillId, parentName);

                if (!srcBillId.equals(parentName)) {
                    isEntryField = true;
                }
            }

            // Depth rules: more than four segments are rejected, an entry field may have at most
            // two and a header field only one. Example: "billno" on the header passes with one
            // segment, while a three-segment entry path is rejected.
            String[] fieldIds = fieldId.split("\\.");

            // 字段不可超过四级；主实体上的字段只能选1级，分录上的字段不超过2级
            if (fieldIds != null && fieldIds.length > 4) {
                // Throwing KDBizException stops before quotesign is written, so a rejected pick
                // keeps the previous result field.
                throw new KDBizException(
                    ResManager.loadKDString("请选择小于四级的字段。", "PriceSchemeGroupPlugin_7", "mpscmm-msbd-pricemodel", new Object[0]));
            }

            if (fieldIds != null && isEntryField && fieldIds.length > 2
                || fieldIds != null && !isEntryField && fieldIds.length > 1) {
                throw new KDBizException(ResManager
                    .loadKDString("作为取价结果请选择取价单据本身的字段。", "PriceSchemeGroupPlugin_8", "mpscmm-msbd-pricemodel", new Object[0]));
            }

            // The caption is written before the path; since it is non-empty, the quotesignname
            // case in propertyChanged clears nothing.
            this.getModel().setValue("quotesignname", fieldCaption);
            this.getModel().setValue("quotesign", fieldId);
        }
        // A null return means the designer closed without a result and nothing changes; non-blank
        // JSON is parsed as a CRCondition, its expression description is shown and the raw JSON
        // kept in the tag column.
        if (StringUtils.equals(PriceSchemeGroupPlugin.SCHEME_PRE_CON, actionId)) {
            if (returnData == null) {
                return;
            }
            String conditionJson = (String)returnData;
            if (StringUtils.isNotBlank(returnData)) {
                CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
                String exprTran = condition.getExprDesc();
                this.getModel().setValue("pricesourceprecondesc", exprTran);
                this.getModel().setValue("pricesourceprecon_tag", conditionJson);
            }
        } else if (StringUtils.equals(PriceSchemeGroupPlugin.SCHEME_QUOTEPRE_CON, actionId)) {
            if (returnData == null) {
                return;
            }
            String conditionJson = (String)returnData;
            if (StringUtils.isNotBlank(returnData)) {
                CRCondition condition = SerializationUtils.fromJsonString(conditionJson, CRCondition.class);
                String exprTran = condition.getExprDesc();
                this.getModel().setValue("qu_preconditiondesc", exprTran);
                this.getModel().setValue("precondition_tag", conditionJson);
            }
        }
    }
}
