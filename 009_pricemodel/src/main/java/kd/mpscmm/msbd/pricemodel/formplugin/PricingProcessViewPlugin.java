/*
 * Coordinates price fetching with stored pricing process records (entity msbd_pricingprocess) for
 * a bill that has a "billentry" grid. When the quote operation runs and records already exist for
 * the chosen rows, beforeDoOperation cancels it and asks for confirmation. confirmCallBack then
 * deletes those records, sets a one-shot flag and re-invokes the quote, which beforeDoOperation
 * lets through. The viewpricing operation opens the record for the single selected saved row,
 * first backfilling bill number, currency, material, unit, quantity and formatted results from the
 * source bill when the record has no bill number. Prices returned when that form closes are
 * written back to the bill. Page cache keys carry state between these callbacks.
 */
package kd.mpscmm.msbd.pricemodel.formplugin;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.business.helper.FetchPriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.PriceProcessHelper;
import kd.mpscmm.msbd.pricemodel.common.consts.advanceprice.PriceProcessConst;

/**
 * 查看定价过程动态表单
 */
public class PricingProcessViewPlugin extends AbstractFormPlugin {

    /**
     * Page cache key holding the operate key of the last intercepted quote, so confirmCallBack
     * re-invokes that same operation.
     */
    private static final String QUOTEOP = "quoteop";
    /**
     * Page cache key for the one-shot flag; "yes" marks the next quote as the re-invocation after
     * deletion.
     */
    private static final String WHETHERQUOTEOP = "_whether_quoteop_";
    private static final String YES = "yes";
    private final static String BILLENTRY = "billentry";
    /**
     * Confirm callback id that routes the delete-confirmation answer to confirmCallBack.
     */
    private final static String DELETEPRICINGPROCESS = "_delete_pricing_process_";
    /**
     * Page cache key for the ids of the pricing process records awaiting deletion.
     */
    private final static String PRICINGPROCESSIDLIST = "_pricing_process_id_list_";
    private static final String VIEWPRICING = "viewpricing";
    /**
     * Close callback action id that marks returns from the pricing process form in closedCallBack.
     */
    private final static String SHOWPRICINGPROCESS = "_show_pricing_process_";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        FormOperate formOperate = (FormOperate) e.getSource();
        String opKey = formOperate.getOperateKey();

        IDataModel model = this.getModel();
        // Matching uses the runtime class name of the operation, not the op key, so any op key
        // bound to that class is intercepted; the op key is cached on every pass for later
        // re-invocation.
        if ("kd.bos.ext.scmc.operation.quote.QuoteOp".equals(e.getSource().getClass().getName())) {
            String whetherQuote = (String) this.getPageCache().get(WHETHERQUOTEOP);
            getPageCache().put(QUOTEOP, opKey);
            // The flag is removed as it is consumed, so only the single re-invoked quote skips the
            // prompt and a later manual quote prompts again.
            if (YES.equals(whetherQuote)) {
                // 取过价退出
                getPageCache().remove(WHETHERQUOTEOP);
                return;
            }

            // 如果存在定价过程，提示用户删除后再进行获取价格
            DynamicObject[] pricingProcessList = this.getPricingProcessList();
            // The lookup covers the selected rows, or every saved row when none is selected; with
            // no records found, the quote proceeds untouched.
            if (pricingProcessList != null && pricingProcessList.length > 0) {
                // 1、弹窗询问
                getView().showConfirm(
                        ResManager.loadKDString("获取价格将删除现有定价过程，是否确认？", "PricingProcessViewPlugin_0", "mpscmm-msbd-pricemodel"),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Wait,
                        new ConfirmCallBackListener(DELETEPRICINGPROCESS, this));
                // 2、取消本次操作
                getPageCache().put(PRICINGPROCESSIDLIST, String
                        .valueOf(Arrays.stream(pricingProcessList).map(row -> (Long) row.getPkValue()).collect(Collectors.toList())));
                e.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        FormOperate formOperate = (FormOperate) e.getSource();
        String opKey = formOperate.getOperateKey();
        // Only viewpricing is handled; other operations pass through after the base call.
        if (VIEWPRICING.equals(opKey)) {
            IDataModel model = this.getModel();
            DynamicObject bill = (DynamicObject) model.getDataEntity(true);

            // An unsaved bill cannot have pricing process records keyed to its id, so the user is
            // told to save first.
            boolean billFromDatabase = bill.getDataEntityState().getFromDatabase();
            if (!billFromDatabase) {
                getView().showTipNotification(
                        ResManager.loadKDString("请先保存单据，再查看定价过程。", "PricingProcessViewPlugin_2", "mpscmm-msbd-pricemodel"));
                return;
            }

            Long id = (Long) bill.getPkValue();

            // A null or zero id ends the handling silently, with no message.
            if (id == null || id == 0) {
                return;
            }

            // 获得当前选中分录
            AbstractGrid entryGrid = this.getControl(BILLENTRY);
            // Exactly one selected row is required; more than one and none each get their own tip.
            int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
            if (selectedRows.length > 1) {
                getView().showTipNotification(
                        ResManager.loadKDString("请仅选择一行数据。", "PricingProcessViewPlugin_3", "mpscmm-msbd-pricemodel"));
                return;
            } else if (selectedRows.length <= 0) {
                getView().showTipNotification(
                        ResManager.loadKDString("请先选择物料明细分录行。", "PricingProcessViewPlugin_4", "mpscmm-msbd-pricemodel"));
                return;
            }

            // The grid's selected index is used directly as the position in the billentry
            // collection.
            DynamicObject entryRow = bill.getDynamicObjectCollection(BILLENTRY).get(selectedRows[0]);
            boolean entryFromDatabase = entryRow.getDataEntityState().getFromDatabase();
            if (!entryFromDatabase) {
                getView().showTipNotification(
                        ResManager.loadKDString("请先保存单据，再查看定价过程。", "PricingProcessViewPlugin_2", "mpscmm-msbd-pricemodel"));
                return;
            }
            // Rows with a null or zero id end silently, like the bill id check above.
            Long entryId = (Long) entryRow.getPkValue();
            if (entryId == null || entryId == 0) {
                return;
            }

            // 根据分录id查找定价过程
            QFilter qFilter = new QFilter("billid", "=", id);
            qFilter.and("entryid", "=", entryId);

            List<String> allSel = new ArrayList<>();
            allSel.addAll(PriceProcessConst.getSelectorList());
            allSel.addAll(PriceProcessConst.getPriceSelectorList());
            // Only the properties in the two PriceProcessConst selector lists are loaded, joined
            // as a comma-separated field list.
            String selectFieldList = String.join(",", allSel);

            // 如果没取过价，不能查看定价过程
            DynamicObject pricingProcess = BusinessDataServiceHelper.loadSingle("msbd_pricingprocess", selectFieldList,
                    qFilter.toArray());
            if (null == pricingProcess) {
                getView().showTipNotification(
                        ResManager.loadKDString("当前分录行无定价过程。", "PricingProcessViewPlugin_5", "mpscmm-msbd-pricemodel"));
                return;
            }

            // 兼容处理：单据编号为空时，需要重新获取
            String billNo = pricingProcess.getString("billno");
            // Records lacking a bill number are repaired from the source bill and saved, so later
            // views skip this branch; without quoteentity or org the record is shown as loaded and
            // not saved.
            if (StringUtils.isEmpty(billNo)) {
                DynamicObject quoteEntity = pricingProcess.getDynamicObject("quoteentity");
                DynamicObject org = pricingProcess.getDynamicObject("org");
                Long entryID = pricingProcess.getLong("entryid");
                if (quoteEntity != null && org != null) {
                    Long orgID = org.getLong("id");
                    Set<Long> orgIDS = new HashSet<>(1);
                    orgIDS.add(org.getLong("id"));
                    String billtype = quoteEntity.getString("id");
                    // The quoteentity's id serves as the entity number of the source bill type,
                    // both for metadata and for loading.
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(billtype);

                    // 集成获取与当前单据对接的取价单据分录标识
                    Map<Long, Map<String, Object>> keyMap = FetchPriceHelper.fetchPriceConditonKey(orgIDS, billtype);
                    String entryName = "billentry";
                    if (keyMap.get(orgID) != null) {
                        Map<String, Object> keyResult = keyMap.get(orgID);
                        if (keyResult.get("success") != null && Boolean.TRUE.equals(keyResult.get("success"))) {
                            List<String> entryFields = (List<String>) keyResult.get("entry");
                            entryName = entryFields.get(0).split("\\.")[0];
                        }
                    }
                    // The source bill is reloaded by the current bill's id, fetching only the
                    // fields named by getFillFields.
                    QFilter qBillFilter = new QFilter("id", "=", id);
                    DynamicObject quoteBill = BusinessDataServiceHelper.loadSingle(billtype, getFillFields(mainEntityType),
                            new QFilter[]{qBillFilter});
                    if (quoteBill != null) {

                        pricingProcess.set("billno", quoteBill.get(getBillNoField(mainEntityType)));
                        DynamicObject currency = quoteBill.getDynamicObject(getCurrencyField(mainEntityType));
                        pricingProcess.set("currency", currency);
                        // The formatter depends on the currency just read from the source bill, so
                        // it is built after currency is set.
                        DecimalFormat df4 = PriceProcessHelper.getPriceFormat(currency);
                        if (StringUtils.isNotEmpty(entryName)) {
                            DynamicObjectCollection entrys = quoteBill.getDynamicObjectCollection(entryName);
                            for (DynamicObject entry : entrys) {
                                // Material, unit and quantity come from the source entry whose id
                                // equals the record's entryid; no match leaves them unchanged.
                                if (entryID.equals(entry.getLong("id"))) {
                                    pricingProcess.set("material", getMaterialValue(mainEntityType, entry));
                                    pricingProcess.set("unit", entry.get(getUnitField(mainEntityType)));
                                    pricingProcess.set("qty", entry.get(getQtyField(mainEntityType)));
                                }
                            }
                        }
                        // 处理精度
                        DynamicObjectCollection calFactorColl = pricingProcess.getDynamicObjectCollection("factor");
                        // A factor's result text is regenerated from its numeric price only when
                        // the text is non-empty; empty results stay empty.
                        for (int i = 0; i < calFactorColl.size(); i++) {
                            DynamicObject calFactor = calFactorColl.get(i);
                            BigDecimal price = calFactor.getBigDecimal("price");
                            String result = calFactor.getString("result");
                            if (StringUtils.isNotEmpty(result)) {
                                calFactor.set("result", df4.format(price));
                            }
                        }

                        DynamicObjectCollection calFormulaColl = pricingProcess.getDynamicObjectCollection("calformula");
                        // Same rule for formula rows: calresult is re-rendered from priceresult
                        // only when it already has text.
                        for (int i = 0; i < calFormulaColl.size(); i++) {
                            DynamicObject calFormulaRow = calFormulaColl.get(i);
                            BigDecimal priceResult = calFormulaRow.getBigDecimal("priceresult");
                            String calRresult = calFormulaRow.getString("calresult");
                            if (StringUtils.isNotEmpty(calRresult)) {
                                // 计算结果
                                calFormulaRow.set("calresult", df4.format(priceResult));
                            }
                        }
                    }
                    // The save runs whenever quoteentity and org are present, even if the source
                    // bill was not found and nothing was changed.
                    SaveServiceHelper.save(new DynamicObject[]{pricingProcess});
                }
            }

            // 弹出定价过程表单
            showPricingProcess((Long) pricingProcess.getPkValue());

        }
    }

    /**
     * 弹出定价过程表单
     *
     * @param pricingProcessId 定价过程id
     */
    private void showPricingProcess(Long pricingProcessId) {
        // The pricing process form opens in edit status in a new main tab, with a page id taken
        // from the record id, the current bill status as custom parameter "billStatus", and a
        // close callback that reaches closedCallBack.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("msbd_pricingprocess");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setPkId(pricingProcessId);
        if (pricingProcessId != null) {
            showParameter.setPageId(String.valueOf(pricingProcessId));
        }
        showParameter.setCustomParam("billStatus", getBillStatus());
        showParameter.setCloseCallBack(new CloseCallBack(this, SHOWPRICINGPROCESS));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(showParameter);
    }

    /**
     * 获得当前单据的单据状态
     *
     * @return 单据状态
     */
    private String getBillStatus() {
        // Reads the "billstatus" field from the current bill's data entity.
        IDataModel model = this.getModel();
        DynamicObject bill = (DynamicObject) model.getDataEntity(true);
        return bill.getString("billstatus");
    }

    /**
     * 获取定价过程
     *
     * @return 定价过程数组
     */
    private DynamicObject[] getPricingProcessList() {
        // Collects saved entry ids, skipping null or zero ones, and loads only the "id" of
        // matching records. For rows with ids 11, 0 and 12 and no selection, the filter becomes
        // entryid in [11, 12].
        IDataModel model = this.getModel();
        DynamicObject bill = (DynamicObject) model.getDataEntity(true);
        Long id = (Long) bill.getPkValue();
        AbstractGrid entryGrid = this.getControl(BILLENTRY);
        DynamicObjectCollection billEntry = bill.getDynamicObjectCollection(BILLENTRY);
        // 获得当前选中分录
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        QFilter qFilter = new QFilter("billid", "=", id);
        List<Long> entryList = new ArrayList<>(16);
        // With no selection every row counts; otherwise only the selected indexes, looked up by
        // position in billentry.
        if (selectedRows.length <= 0) {
            for (DynamicObject entry : billEntry) {
                Long entryId = (Long) entry.getPkValue();
                if (entryId == null || entryId == 0) {
                    continue;
                }
                entryList.add(entryId);
            }
            qFilter.and("entryid", "in", entryList);
        } else {
            for (int i = 0; i < selectedRows.length; i++) {
                DynamicObject entry = billEntry.get(selectedRows[i]);
                Long entryId = (Long) entry.getPkValue();
                if (entryId == null || entryId == 0) {
                    continue;
                }
                entryList.add(entryId);
            }
            qFilter.and("entryid", "in", entryList);
        }
        return BusinessDataServiceHelper.load("msbd_pricingprocess", "id", qFilter.toArray());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        IPageCache pageCache = this.getPageCache();

        // Only a Yes answer acts; on Cancel the quote stays cancelled and the cached id list is
        // left in place.
        if (StringUtils.equals(DELETEPRICINGPROCESS, callBackId)
                && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            String pricingProcessIdListStr = pageCache.get(PRICINGPROCESSIDLIST);
            // Parses the list text cached in beforeDoOperation, e.g. "[101, 102]", and deletes
            // those records by id.
            List<Long> pricingProcessIdList = SerializationUtils.fromJsonStringToList(pricingProcessIdListStr, Long.class);
            QFilter qFilter = new QFilter("id", "in", pricingProcessIdList);
            DeleteServiceHelper.delete("msbd_pricingprocess", qFilter.toArray());
            // 再次进行取价操作
            this.getPageCache().put(WHETHERQUOTEOP, "yes");
            try {
                String op = getPageCache().get(QUOTEOP);
                // With no cached op key, getQuoteOPKey supplies one by bill type.
                if (StringUtils.isEmpty(op)) {
                    op = getQuoteOPKey();
                }
                getView().invokeOperation(op);
            } catch (Exception e) {
                // Any exception from the invocation surfaces as a KDBizException with a localized
                // message; the deletion above has already run.
                throw new KDBizException(
                        ResManager.loadKDString("调用取价操作失败。", "PricingProcessViewPlugin_7", "mpscmm-msbd-pricemodel"));

            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Map<String, Object> returnDataMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
        IDataModel model = this.getModel();
        // Only returns from the pricing process form carrying data are handled. "priceresult" maps
        // field keys to prices and "entryid" names the row they belong to.
        if (returnDataMap != null && SHOWPRICINGPROCESS.equals(actionId)) {
            String billEntryName = "";
            Map<String, BigDecimal> returnData = (Map<String, BigDecimal>) returnDataMap.get("priceresult");
            Long entryID = (Long) returnDataMap.get("entryid");
            // The first key whose property sits in an entry decides the entry for all keys, e.g.
            // {"price": 9.5} with price on billentry gives "billentry".
            for (Map.Entry<String, BigDecimal> entry : returnData.entrySet()) {
                String key = entry.getKey();
                IDataEntityProperty prop = model.getDataEntityType().getAllFields().get(key);
                // 如果是单据头字段，parentName为空；如果是分录字段，parentName为分录名称
                if (prop.getParent() instanceof EntryType) {
                    billEntryName = prop.getParent().getName();
                    break;
                }
            }

            if (StringUtils.isNotEmpty(billEntryName)) {
                int rowIndex = -1;
                DynamicObjectCollection colls = model.getEntryEntity(billEntryName);

                // The target row is the one whose "id" equals the returned entryid; if none
                // matches, rowIndex stays -1 and nothing is written.
                for (int i = 0; i < colls.size(); i++) {
                    if (entryID.equals(colls.get(i).get("id"))) {
                        rowIndex = i;
                        break;
                    }
                }
                if (rowIndex >= 0) {
                    for (Map.Entry<String, BigDecimal> entry : returnData.entrySet()) {
                        String key = entry.getKey();
                        BigDecimal value = entry.getValue();
                        model.setValue(key, value, rowIndex);
                    }
                }
            } else {
                // 赋值到单据头上
                for (Map.Entry<String, BigDecimal> entry : returnData.entrySet()) {
                    String key = entry.getKey();
                    BigDecimal value = entry.getValue();
                    model.setValue(key, value);
                }
            }
        }
    }

    /**
     * 获取结算币别字段，单据没有结算币别，取币别
     *
     * @param tgtMainType 目标单据MainType
     * @return 币别字段名称
     */
    protected String getCurrencyField(MainEntityType tgtMainType) {
        // settlecurrency is preferred; both later branches return "currency".
        if (tgtMainType.getAllFields().containsKey("settlecurrency")) {
            return "settlecurrency";
        } else if (tgtMainType.getAllFields().containsKey("currency")) {
            return "currency";
        }
        return "currency";
    }

    /**
     * 获取数量字段
     *
     * @param tgtMainType 目标单据MainType
     * @return 数量字段名称
     */
    protected String getQtyField(MainEntityType tgtMainType) {
        // Fixed names are tried in order qty, e_quantity, reqqty, quantity; then the first QtyProp
        // in field iteration order; and finally "qty".
        if (tgtMainType.getAllFields().containsKey("qty")) {
            return "qty";
        } else if (tgtMainType.getAllFields().containsKey("e_quantity")) {
            return "e_quantity";
        } else if (tgtMainType.getAllFields().containsKey("reqqty")) {
            return "reqqty";
        } else if (tgtMainType.getAllFields().containsKey("quantity")) {
            return "quantity";
        }
        Set<Map.Entry<String, IDataEntityProperty>> fields = tgtMainType.getAllFields().entrySet();
        Iterator<Map.Entry<String, IDataEntityProperty>> fieldIter = fields.iterator();
        while (fieldIter.hasNext()) {
            IDataEntityProperty pros = fieldIter.next().getValue();
            if (pros instanceof QtyProp) {
                return pros.getName();
            }
        }
        return "qty";
    }

    /**
     * 获取单位字段
     *
     * @param tgtMainType 目标单据MainType
     * @return 单位字段名称
     */
    protected String getUnitField(MainEntityType tgtMainType) {
        // Fixed names are tried in order unit, e_measureunit, measureunit; then the first UnitProp
        // in field iteration order; and finally "unit".
        if (tgtMainType.getAllFields().containsKey("unit")) {
            return "unit";
        } else if (tgtMainType.getAllFields().containsKey("e_measureunit")) {
            return "e_measureunit";
        } else if (tgtMainType.getAllFields().containsKey("measureunit")) {
            return "measureunit";
        }
        Set<Map.Entry<String, IDataEntityProperty>> fields = tgtMainType.getAllFields().entrySet();
        Iterator<Map.Entry<String, IDataEntityProperty>> fieldIter = fields.iterator();
        while (fieldIter.hasNext()) {
            IDataEntityProperty pros = fieldIter.next().getValue();
            if (pros instanceof UnitProp) {
                return pros.getName();
            }
        }
        return "unit";
    }

    /**
     * 获取单据编号字段
     *
     * @param tgtMainType 目标单据MainType
     * @return 单据编号字段
     */
    protected String getBillNoField(MainEntityType tgtMainType) {
        // "billno" wins over "number", and is also the default when neither exists.
        if (tgtMainType.getAllFields().containsKey("billno")) {
            return "billno";
        } else if (tgtMainType.getAllFields().containsKey("number")) {
            return "number";
        }
        return "billno";
    }

    /**
     * 获取物料字段
     *
     * @param tgtMainType 目标单据MainType
     * @return 物料标识名称
     */
    private String getMaterialField(MainEntityType tgtMainType) {
        // The field is chosen by fixed names, then the first MaterielProp found; it must be a
        // MaterielProp for the cast below.
        String materialField = "material";
        if (tgtMainType.getAllFields().containsKey("material")) {
            materialField = "material";
        } else if (tgtMainType.getAllFields().containsKey("e_material")) {
            materialField = "e_material";
        } else if (tgtMainType.getAllFields().containsKey("materialid")) {
            materialField = "materialid";
        } else if (tgtMainType.getAllFields().containsKey("materialmasterid")) {
            materialField = "materialmasterid";
        } else {
            Set<Map.Entry<String, IDataEntityProperty>> fields = tgtMainType.getAllFields().entrySet();
            Iterator<Map.Entry<String, IDataEntityProperty>> fieldIter = fields.iterator();
            while (fieldIter.hasNext()) {
                IDataEntityProperty pros = fieldIter.next().getValue();
                if (pros instanceof MaterielProp) {
                    materialField = pros.getName();
                    break;
                }
            }
        }
        // 如果字段类型是基础资料，需要找到主属性
        MaterielProp materielProp = (MaterielProp) tgtMainType.getAllFields().get(materialField);
        String baseEntityId = materielProp.getBaseEntityId();
        // A field on bd_material is returned as is; any other base entity gets the master path,
        // e.g. "material" becomes "material.masterid".
        if ("bd_material".equals(baseEntityId)) {
            return materialField;
        } else {
            return new StringBuilder(materialField).append('.').append("masterid").toString();
        }
    }

    /**
     * 获得单证数据包中的需要赋给单证后续处理的字段名称
     *
     * @param tgtMainType 目标单据MainType
     * @return 以逗号分隔的字段名称
     */
    private String getFillFields(MainEntityType tgtMainType) {
        // Builds a comma-separated list in a fixed order, e.g.
        // "billno,material,qty,unit,settlecurrency", used as the field list when loading the
        // source bill.
        List<String> fields = new ArrayList<>(4);
        // 单据编号
        fields.add(getBillNoField(tgtMainType));
        // 物料
        fields.add(getMaterialField(tgtMainType));
        // 数量
        fields.add(getQtyField(tgtMainType));
        // 单位
        fields.add(getUnitField(tgtMainType));
        // 结算币别，单据没有结算币别，取币别
        fields.add(getCurrencyField(tgtMainType));
        return String.join(",", fields);
    }

    /**
     * 获得物料字段的值，物料字段为主属性路径时逐级取值
     *
     * @param mainEntityType 单据MainType
     * @param entry          物料分录
     * @return 物料值
     */
    private Object getMaterialValue(MainEntityType mainEntityType, DynamicObject entry) {
        // Walks the dotted path one level per segment, so "material.masterid" reads entry.material
        // and then its masterid; a null at any level returns null.
        String materialField = getMaterialField(mainEntityType);
        String[] materialFields = materialField.split("\\.");
        DynamicObject materialOb = entry;
        for (String field : materialFields) {
            if (materialOb == null) {
                return null;
            }
            materialOb = materialOb.getDynamicObject(field);
        }
        return materialOb;
    }

    /**
     * 专门处理采购订单获取价格按钮标识
     *
     * @return 取价操作标识
     */
    protected String getQuoteOPKey() {
        MainEntityType type = getModel().getDataEntityType();
        // Purchase order bills (pm_purorderbill) use "gainprice"; every other bill type uses
        // "quoteop".
        if (type != null && "pm_purorderbill".equals(type.getName())) {
            return "gainprice";
        }
        return QUOTEOP;
    }
}
