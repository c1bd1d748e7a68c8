/*
 * Turns recognised purchase documents into purchase receipt bills. When the form opens, the
 * "identifyresult" array passed by the caller becomes rows of the "entryentity" grid: text fields
 * are copied, decimals are parsed, and base data is matched to ids. Clicking a row shows its
 * source image, and the unit picker is limited to units that suit the row's material. The
 * "confirmgen" operation groups grid rows by order number plus material number, finds matching
 * purchase order entries, and pushes them to receipts. It then stores the user's confirmed base
 * data choices as recognition mappings, copies grid values onto the receipts, recalculates
 * quantities, and checks units and warehouses before returning the receipts to the parent view.
 * Closing the form removes the rows' temporary images from the temp file cache.
 */
package kd.mpscmm.msbd.workbench.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.algorithm.business.helper.AlgorithmHelper;
import kd.mpscmm.msbd.workbench.pojo.IdentifyResultInfo;
import kd.mpscmm.msbd.workbench.util.IdentifyUtils;

/**
 * The form model's "entryentity" rows are the shared state that every step reads, from building
 * rows to confirming and closing.
 */
public class OcrCreateBillPlugin extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener{

    public static final String ID = "id";
    public static final String MPSCMM_MSBD_WORKBENCH = "mpscmm-msbd-workbench";
    public static final String BILLENTRY = "billentry";
    public static final String BILLNO = "billno";
    public static final String QTY = "qty";
    public static final String IM_PURRECEIVEBILL = "im_purreceivebill";
    public static final String PM_PURORDERBILL = "pm_purorderbill";
    private static final Log logger = LogFactory.getLog(OcrCreateBillPlugin.class);
    /**
     * A grid field such as "material" is paired with "material_ocr" when the entry entity defines
     * that key; the pair holds the raw recognised text, and both buildEntry and saveOcrMap rely on
     * it.
     */
    public static final String SUFFIX = "_ocr";
    public static final String MATERIAL = "material";
    public static final String WAREHOUSE = "warehouse";
    public static final String NUMBER = "number";

    public static final String SEQ = "seq";

    @Override
    public void registerListener(EventObject e) {
        // Both listeners are added here; without them entryRowClick and beforeF7Select are never
        // called for the grid and the unit field.
        super.registerListener(e);
        EntryGrid entry = this.getControl("entryentity");
        entry.addRowClickListener(this);

        BasedataEdit unit = this.getControl("unit");
        unit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        // Only the "unit" property gets special handling; every other F7 opens without an added
        // filter.
        String propName = evt.getProperty().getName();

        IdentifyUtils.executeWithCatchException(() -> {
            if("unit".equals(propName)){
                this.beforeUnitSelect(evt);
            }
        });

    }

    /**
     * description：根据物料过滤计量单位
     */
    private void beforeUnitSelect(BeforeF7SelectEvent evt) {
        // The filter uses the same getAssistMUListResult call, with the same arguments, that
        // checkPurReceiveBills uses later, so a unit picked here passes that check. If the row has
        // no material, or the picker is not a list, the filter is left unchanged.
        int row = evt.getRow();
        FormShowParameter formParam = evt.getFormShowParameter();
        Object material = this.getModel().getValue(MATERIAL, row);
        if(material instanceof DynamicObject && formParam instanceof ListShowParameter){
            long materialId = ((DynamicObject) material).getLong("id");
            long baseUnitId = ((DynamicObject) material).getLong("baseunit.id");
            List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(materialId, baseUnitId,
                    "1", Boolean.TRUE);
            QFilter qFilter = new QFilter("id","in",unitIds);
            ((ListShowParameter) formParam).getListFilterParameter().setFilter(qFilter);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Only clicks on the "entryentity" grid change the displayed image; clicks from other
        // sources are ignored.
        IdentifyUtils.executeWithCatchException(() -> {
            Object source = evt.getSource();
            if (source instanceof Control) {
                String key = ((Control) source).getKey();
                if ("entryentity".equals(key)) {
                    int index = evt.getRow();
                    showImage(index);
                }
            }
        });
    }

    /**
     * description：显示图片
     */
    private void showImage(int index) {
        // The image panel is made visible even for a negative index or a blank picture; in those
        // cases the previously set URL stays on screen.
        this.getView().setVisible(true, "imageap");
        if (index >= 0) {
            String picture = (String) this.getModel().getValue("picture", index);
            if (StringUtils.isNotBlank(picture)) {
                Image image = this.getControl("imageap");
                image.setUrl(picture);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Rows are built first, and then the first row's image is shown, so the panel opens
        // showing the first result's picture.
        IdentifyUtils.executeWithCatchException(() -> {
            // 构建分录
            this.buildEntry();
            DynamicObjectCollection entries = this.getModel().getEntryEntity("entryentity");
            if (entries != null && !entries.isEmpty()) {
                this.showImage(0);
            }
        });
    }

    /**
     * description：构建分录
     */
    private void buildEntry() {
        // The caller must pass "identifyresult" as a JSON array. If conversion yields null, the
        // method returns without clearing the existing rows.
        JSONArray jsonResult = (JSONArray) this.getView().getFormShowParameter().getCustomParam("identifyresult");
        IdentifyResultInfo[] identifyResultInfos = JSON.toJavaObject(jsonResult, IdentifyResultInfo[].class);
        if(identifyResultInfos == null){
            return;
        }
        // Existing rows are cleared first, so rebuilding never leaves rows from an earlier result
        // behind.
        this.getModel().deleteEntryData("entryentity");
        for(IdentifyResultInfo identifyResult : identifyResultInfos){
            String resultJson = identifyResult.getGptResult();
            boolean success = identifyResult.isSuccess();
            // 如果不成功，那么新建一条新行，并构建图片
            if(!success){
                // A failed result becomes a single row that holds only the image, the raw texts
                // and the error message, with no field values.
                int index = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("picture",identifyResult.getImgUrl(),index);
                this.getModel().setValue("ocrresult",identifyResult.getOcrResult(),index);
                this.getModel().setValue("gptresult",identifyResult.getGptResult(),index);
                this.getModel().setValue("erromsg",identifyResult.getErrMsg(),index);
            }else{
                // The structured result may be an array or a single object. For example,
                // "[{..},{..}]" gives two rows, while "{..}" fails parseArray and is wrapped as a
                // one-element array, giving one row.
                JSONArray jsonArray = new JSONArray();
                try {
                    jsonArray = JSON.parseArray(resultJson);
                }catch (Exception e) {
                    JSONObject jsonObject = JSON.parseObject(resultJson);
                    jsonArray.add(jsonObject);
                }
                // The indexes returned follow the order of jsonArray, so indexes[i] is the row for
                // the i-th object.
                int[] indexes = this.getModel().batchCreateNewEntryRow("entryentity",jsonArray.size());
                EntityType dataEntityType = (EntityType) this.getModel().getDataEntityType().getAllEntities()
                        .get("entryentity");
                // Only JSON keys that match a field key of the entry entity are applied; other
                // keys and null values are skipped.
                Map<String, IDataEntityProperty> allFields = dataEntityType.getFields();
                for(int i = 0; i < jsonArray.size(); i ++){
                    int index = indexes[i];
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    // Every row built from one result repeats that result's image and raw texts,
                    // so clicking any of those rows shows the same source picture.
                    this.getModel().setValue("picture",identifyResult.getImgUrl(),index);
                    this.getModel().setValue("ocrresult",identifyResult.getOcrResult(),index);
                    this.getModel().setValue("gptresult",identifyResult.getGptResult(),index);

                    for(Map.Entry<String,Object> jsonEntry : jsonObject.entrySet()){
                        // Each field sits in its own try, so a bad value is logged and only that
                        // field is skipped; the rest of the row still fills.
                        try {
                            String fieldKey = jsonEntry.getKey();
                            Object fieldValue = jsonEntry.getValue();
                            if(allFields.containsKey(fieldKey) && fieldValue != null){
                                IDataEntityProperty property = allFields.get(fieldKey);

                                if(property instanceof DecimalProp){
                                    try {
                                        // Decimal fields are parsed from their text. For example,
                                        // "12.50" becomes 12.50, and "abc" falls back to zero
                                        // instead of failing the row.
                                        fieldValue = new BigDecimal(fieldValue.toString());
                                    }catch (Exception e1){
                                        fieldValue = BigDecimal.ZERO;
                                    }
                                }

                                // The companion "_ocr" field is written before base data matching,
                                // so it keeps the recognised text; saveOcrMap later reads this
                                // text as the mapping key.
                                if(allFields.containsKey(fieldKey + SUFFIX)){
                                    this.getModel().setValue(fieldKey + SUFFIX,fieldValue,index);
                                }

                                if(property instanceof BasedataProp){
                                    String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                                    // A base data field receives a matched id instead of the text,
                                    // and 0 when nothing matches.
                                    fieldValue = this.getMostMatchValue(baseEntityId,fieldValue);
                                }

                                this.getModel().setValue(fieldKey,fieldValue,index);

                            }
                        } catch (Exception e){
                            logger.error(e);
                        }

                    }

                }
            }

        }
    }

    /**
     * description：获取可能值的最合适值
     */
    private long getMostMatchValue(String baseEntityId, Object fieldValue) {
        // Blank input returns 0 without querying.
        if(StringUtils.isBlank(fieldValue)){
            return 0L;
        }
        // 先找ocr自定义匹配
        QFilter filter = new QFilter("groupkey", "=", baseEntityId)
                .and("ocrresult", "=", fieldValue.toString());
        DynamicObject ocrResultMapInfo = QueryServiceHelper.queryOne("msbd_ocr_resultmap", "finalresult",
                filter.toArray());
        // 有自定义匹配则返回该值，否则按名称或编码匹配基础资料
        if (ocrResultMapInfo != null &&  ocrResultMapInfo.getLong("finalresult") != 0) {
            return ocrResultMapInfo.getLong("finalresult");
        }
        // The fallback matches the text exactly against either the name or the number of the base
        // data entity; queryOne takes a single row from the matches.
        filter = new QFilter("name","=",fieldValue)
                .or("number","=",fieldValue);
        DynamicObject materialInfo = QueryServiceHelper.queryOne(baseEntityId,"id",filter.toArray());
        if(materialInfo !=null){
            return materialInfo.getLong("id");
        }
        return 0L;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A failed operation stops here; a null result is treated as success.
        if (operationResult != null && !operationResult.isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        IdentifyUtils.executeWithCatchException(() -> {
            // Only the "confirmgen" operation triggers conversion.
            if ("confirmgen".equals(operateKey)) {
                this.confirmGenBill();
            }
        });
    }

    /**
     * description：确认生成采购入库单
     */
    private void confirmGenBill() {
        // 先校验分录数据
        this.checkEntryEmpty();
        // 订单编号+物料编码 -> 识别分录
        Map<String, DynamicObject> billMap = new HashMap<>(16);
        // getOrderCollection fills billMap as a side effect. An empty result means a message has
        // already been shown or nothing matched, so the method stops without one.
        DynamicObjectCollection purOrders = this.getOrderCollection(billMap);
        if(purOrders.isEmpty()){
            return ;
        }
        // 生成采购入库单
        List<DynamicObject> purReceiveBills = genPurReceive(purOrders);
        // Mappings are stored before values are copied back and validated, so they persist even
        // when a later step throws or the check reports errors.
        this.saveOcrMap();
        // This step can throw a KDBizException when unit conversion reports errors, which ends the
        // confirmation.
        this.handleAfterTrans(billMap,purReceiveBills);
        // 校验数据
        String errorMsg = this.checkPurReceiveBills(billMap,purReceiveBills);
        // On validation errors the form stays open and the receipts are not returned, so the user
        // can fix rows and confirm again.
        if(!StringUtils.isBlank(errorMsg)){
            this.getView().showMessage(ResManager.loadKDString("数据校验不通过。",
                    "OcrCreateBillPlugin_3", MPSCMM_MSBD_WORKBENCH), errorMsg, MessageTypes.Default);
            return ;
        }
        // The receipts are passed to the parent view as built in memory; this method does not save
        // them.
        this.getView().returnDataToParent(purReceiveBills);
        this.getView().close();
    }

    /**
     * description：校验采购入库单数据
     *
     * @param billMap         识别分录信息
     * @param purReceiveBills 采购入库单
     */
    private String checkPurReceiveBills(Map<String, DynamicObject> billMap, List<DynamicObject> purReceiveBills) {
        // An empty string means every checked entry passed. Messages are joined by newlines, and
        // each one names the grid row's seq, not the receipt entry's.
        StringBuilder errorBuilder = new StringBuilder(100);
        // 组织 -> 库存组织下可用仓库
        Map<Long, Set<Long>> orgWarehouseMap = this.getOrgWarehouseMap(purReceiveBills);
        // 物料 -> 可用计量单位
        Map<Long, Set<Long>> matUnitMap = new HashMap<>(16);
        for(DynamicObject purReceiveBill : purReceiveBills){
            DynamicObjectCollection entries = purReceiveBill.getDynamicObjectCollection("billentry");
            for(DynamicObject entry : entries){
                DynamicObject ocrEntryInfo = this.getOcrEntryInfo(billMap, entry);
                // Receipt entries that have no matching grid row are not validated.
                if(ocrEntryInfo == null){
                    continue;
                }
                // Units are checked against the master material's id and base unit, the same
                // values beforeUnitSelect uses for the picker.
                long materialId = entry.getLong("material.masterid.id");
                long baseUnitId = entry.getLong("material.masterid.baseunit.id");
                long unitId = entry.getLong("unit.id");
                Set<Long> unitIds = matUnitMap.computeIfAbsent(materialId,
                        k -> new HashSet<>(BaseDataServiceHelper.getAssistMUListResult(materialId, baseUnitId,
                                "1", Boolean.TRUE)));
                if (!unitIds.contains(unitId)) {
                    if (errorBuilder.length() > 0) {
                        errorBuilder.append("\n");
                    }
                    errorBuilder.append(ResManager.loadKDString("第{0}行分录，计量单位与物料基本计量单位不存在固定换算率，请检查。",
                            "OcrCreateBillPlugin_4", MPSCMM_MSBD_WORKBENCH,ocrEntryInfo.get(SEQ)));
                }

                DynamicObject warehouse = entry.getDynamicObject("warehouse");
                // An entry without a warehouse skips the warehouse check.
                if(warehouse != null){
                    // An org missing from the map has no enabled warehouse among those used, so
                    // any warehouse under it is reported.
                    Set<Long> warehouseSet = orgWarehouseMap.get(purReceiveBill.getLong("org.id"));
                    if(warehouseSet == null || !warehouseSet.contains(warehouse.getLong(ID))){
                        if (errorBuilder.length() > 0) {
                            errorBuilder.append("\n");
                        }
                        errorBuilder.append(ResManager.loadKDString("第{0}行分录，仓库在当前库存组织下不可用，请检查。",
                                "OcrCreateBillPlugin_2", MPSCMM_MSBD_WORKBENCH,ocrEntryInfo.get(SEQ)));
                    }
                }
            }
        }

        return errorBuilder.toString();
    }

    /**
     * description：获取入库单分录对应的识别分录信息
     */
    private DynamicObject getOcrEntryInfo(Map<String,DynamicObject> billMap,DynamicObject entry) {
        // The key is the source order number followed by the master material number, the same way
        // getOrderCollection builds billMap keys: "PO001" plus "M01" gives "PO001M01". A blank
        // part gives null.
        String orderBillNumber = entry.getString("srcbillnumber");
        String materialNumber = entry.getDynamicObject(MATERIAL).getDynamicObject("masterid").getString("number");
        if(StringUtils.isBlank(orderBillNumber) || StringUtils.isBlank(materialNumber)){
            return null;
        }
        return billMap.get(orderBillNumber + materialNumber);
    }

    /**
     * description：获取组织和库存组织下可用仓库
     */
    private Map<Long, Set<Long>> getOrgWarehouseMap(List<DynamicObject> purReceiveBills) {
        // Orgs and warehouses are collected from all bills, so a single query covers every check.
        Set<Long> orgIds = new HashSet<>();
        Set<Long> warehouseIds = new HashSet<>();
        for(DynamicObject purReceiveBill : purReceiveBills){
            DynamicObject org = purReceiveBill.getDynamicObject("org");
            if(org != null){
                orgIds.add(org.getLong(ID));
            }
            DynamicObjectCollection entries = purReceiveBill.getDynamicObjectCollection("billentry");
            for(DynamicObject entry : entries){
                DynamicObject warehouse = entry.getDynamicObject("warehouse");
                if(warehouse != null){
                    warehouseIds.add(warehouse.getLong(ID));
                }
            }
        }
        Map<Long, Set<Long>> orgWarehouseMap = new HashMap<>(8);
        // With no warehouses there is nothing to check, and an empty map is returned without
        // querying.
        if(warehouseIds.isEmpty() || orgIds.isEmpty()){
            return orgWarehouseMap;
        }

        // Only setup rows with startstatus "B" for the collected orgs and warehouses are read. The
        // result maps each org to its warehouses among those used.
        QFilter filter = new QFilter("org","in",orgIds.toArray()).and("startstatus",
                "=","B").and(WAREHOUSE,"in",warehouseIds);
        String selects = "org,warehouse";
        // 获取仓库启用的组织
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(OcrCreateBillPlugin.class.getName(),
                "im_warehousesetup", selects, new QFilter[]{filter}, "")){
            for(Row row : dataSet){
                Long orgId = row.getLong("org");
                orgWarehouseMap.computeIfAbsent(orgId,k -> new HashSet<>()).add(row.getLong("warehouse"));
            }
        }
        return orgWarehouseMap;
    }

    /**
     * description：后处理，填充值；无法转单的真实数据进行赋值
     */
    private void handleAfterTrans(Map<String, DynamicObject> billMap, List<DynamicObject> purReceiveBills) {
        // Each grid field is routed by key: a key that exists on the receipt header goes to the
        // header, otherwise one that exists on the receipt entry goes to the entry. The header
        // wins when a key exists on both.
        EntityType entryEntity = (EntityType) this.getModel().getDataEntityType().getAllEntities().get("entryentity");
        Map<String, IDataEntityProperty> fields = entryEntity.getFields();
        Map<String, EntityType> allEntities = MetadataServiceHelper.getDataEntityType(IM_PURRECEIVEBILL)
                .getAllEntities();
        Map<String, IDataEntityProperty> headFields= allEntities.get(IM_PURRECEIVEBILL).getFields();
        Map<String, IDataEntityProperty> entryFields = allEntities.get(BILLENTRY).getFields();
        Set<String> headKeys = new HashSet<>();
        Set<String> entryKeys = new HashSet<>();
        for(String field : fields.keySet()){
            if(headFields.containsKey(field) ){
                headKeys.add(field);
            }else if(entryFields.containsKey(field)){
                entryKeys.add(field);
            }
        }
        // 物料不回写
        entryKeys.remove(MATERIAL);
        StringBuilder errBuilder = new StringBuilder();
        for(DynamicObject purReceiveBill : purReceiveBills){
            DynamicObjectCollection billEntries = purReceiveBill.getDynamicObjectCollection(BILLENTRY);
            for(DynamicObject billEntry : billEntries){
                DynamicObject ocrEntryInfo = this.getOcrEntryInfo(billMap, billEntry);
                if(ocrEntryInfo == null){
                    continue;
                }
                for(String headKey : headKeys){
                    // Header values are written once per matched entry, so when a bill has several
                    // matched entries the last one's values remain.
                    purReceiveBill.set(headKey, ocrEntryInfo.get(headKey));
                }
                for(String entryKey : entryKeys){
                    billEntry.set(entryKey, ocrEntryInfo.get(entryKey));
                    // The lot number is copied first and then cleared when the entry's material
                    // does not enable lots.
                    if("lotnumber".equals(entryKey)){
                        boolean enableLot = billEntry.getBoolean("material.enablelot");
                        // 物料未启用批号，清空批号
                        if(!enableLot){
                            billEntry.set(entryKey, null);
                        }
                    }
                }
                // 重新计算分录
                this.reCalEntry(errBuilder, billEntry);

            }
        }

        // Conversion errors from every entry are collected first and then thrown together as one
        // exception.
        if(errBuilder.length() > 0){
            throw new KDBizException(errBuilder.toString());
        }
    }

    /**
     * description：重新计算分录上的数据
     */
    private void reCalEntry(StringBuilder errBuilder, DynamicObject billEntry) {
        // 按数量触发一次计算
        Map<String, Object> changePropMaps = AlgorithmHelper.entryCalculate(IM_PURRECEIVEBILL, billEntry, QTY);
        if(changePropMaps != null && !changePropMaps.isEmpty()){
            for(Map.Entry<String,Object> changePropEntry : changePropMaps.entrySet()){
                String key = changePropEntry.getKey();
                Object value = changePropEntry.getValue();
                billEntry.set(key,value);
            }
        }
        BigDecimal qty = billEntry.getBigDecimal(QTY);
        long materialId = billEntry.getLong("material.masterid.id");
        long unitId = billEntry.getLong("unit.id");
        long baseUnitId = billEntry.getLong("baseunit.id");
        long unit2ndId = billEntry.getLong("unit2nd.id");
        // Base and second quantities are left as calculated when qty, material, unit or base unit
        // is missing.
        if(qty == null || materialId == 0 || unitId == 0 || baseUnitId == 0){
            return;
        }
        // The base quantity comes from qty with the entry unit and the base unit; any conversion
        // error is appended to errBuilder, not thrown here.
        BigDecimal baseQty = UnitConvertHelper.calculateNewQty(qty, baseUnitId, unitId, materialId, errBuilder);
        billEntry.set("baseqty",baseQty);
        if(unit2ndId != 0){
            // The second unit quantity is derived from the new base quantity, and only when a
            // second unit is set.
            BigDecimal qty2nd = UnitConvertHelper.calculateNewQty(baseQty, unit2ndId, baseUnitId, materialId, errBuilder);
            billEntry.set("qtyunit2nd", qty2nd);
        }
    }

    /**
     * description：生成采购入库单
     */
    private List<DynamicObject> genPurReceive(DynamicObjectCollection purOrders) {
        // One selected row is made for each matched order entry, carrying the order id and the
        // "billentry" entry id, so only those lines are pushed.
        List<ListSelectedRow> rows = new ArrayList<>();
        for(DynamicObject purOrder : purOrders){
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(purOrder.getLong("id"));
            long entryId = purOrder.getLong("billentry.id");
            row.setEntryPrimaryKeyValue(entryId);
            row.setEntryEntityKey(BILLENTRY);
            rows.add(row);
        }
        String botpRule = (String) this.getView().getFormShowParameter().getCustomParam("botprule");
        PushArgs args = new PushArgs();
        args.setSelectedRows(rows);
        args.setSourceEntityNumber(PM_PURORDERBILL);
        args.setTargetEntityNumber(IM_PURRECEIVEBILL);
        // A "botprule" parameter selects the conversion rule; without it, no rule id is set on the
        // push arguments.
        if(StringUtils.isNotBlank(botpRule)){
            args.setRuleId(botpRule);
        }

        ConvertOperationResult convertResult = ConvertServiceHelper.push(args);
        // On failure, the overall message and each source bill's row info and fail message are
        // joined into one exception, one per line.
        if (!convertResult.isSuccess()) {
            StringBuilder errorMsgBuilder = new StringBuilder();
            if (!StringUtils.isEmpty(convertResult.getMessage())) {
                errorMsgBuilder.append(convertResult.getMessage()).append("\n");
            }

            if (convertResult.getBillReports() != null && !convertResult.getBillReports().isEmpty()) {
                for (SourceBillReport billReport : convertResult.getBillReports()) {
                    errorMsgBuilder.append(billReport.getRowInfo());
                    errorMsgBuilder.append(billReport.getFailMessage()).append("\n");
                }
            }
            throw new KDBizException(errorMsgBuilder.toString());
        }
        MainEntityType purReceiveType = MetadataServiceHelper.getDataEntityType(IM_PURRECEIVEBILL);
        // Target bills are loaded as purchase receipt objects, with references read through
        // BusinessDataReader.loadRefence.
        return convertResult.loadTargetDataObjects(BusinessDataReader::loadRefence,purReceiveType);

    }


    private void checkEntryEmpty(){
        DynamicObject bill = this.getModel().getDataEntity();
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        // Confirming with no rows stops with a message asking the user to upload an image and
        // recognise it first.
        if (entries == null || entries.isEmpty()) {
            throw new KDBizException(ResManager.loadKDString("分录数据为空，请上传图片并点击智能识别后再试。",
                    "OcrCreateBillPlugin_5", MPSCMM_MSBD_WORKBENCH));
        }
    }

    /**
     * description：获取采购订单清单，有分录匹配不到采购订单时提示并返回空集合。
     */
    private DynamicObjectCollection getOrderCollection(Map<String, DynamicObject> billMap) {
        // Grid rows with the same order number and material number share one key; the later row
        // replaces the earlier one, so only one row per pair is used, and error messages name that
        // row's seq.
        DynamicObject bill = this.getModel().getDataEntity();
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        Set<String> orderNums = new HashSet<>();
        Set<String> materialNums = new HashSet<>();
        for(DynamicObject entry : entries){
            String orderNum = entry.getString("ordernum");
            String materialNum = entry.getDynamicObject(MATERIAL).getString("number");
            orderNums.add(orderNum);
            materialNums.add(materialNum);
            // 根据订单编号 + 物料编号 去重
            billMap.put(orderNum + materialNum,entry);
        }
        // The query takes every pairing of the collected order numbers and material numbers. The
        // exact-key lookup below keeps only the pairs that appear in the grid: with rows (PO1,M1)
        // and (PO2,M2), an entry found for (PO1,M2) is never used.
        QFilter filter = new QFilter(BILLNO, "in", orderNums)
                .and("billentry.material.masterid.number", "in", materialNums);
        DynamicObjectCollection purOrders = QueryServiceHelper.query(PM_PURORDERBILL,
                "id,billentry.id,billno,billentry.material.masterid.number", filter.toArray());
        Map<String, DynamicObject> orderInfoMap = new HashMap<>(purOrders.size());
        for(DynamicObject purOrder : purOrders){
            // Order entries with the same order and material overwrite one another here, so each
            // key keeps one order entry.
            orderInfoMap.put(purOrder.getString(BILLNO) +
                    purOrder.getString("billentry.material.masterid.number"), purOrder);
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        StringBuilder errorInfo = new StringBuilder();
        for(Map.Entry<String,DynamicObject> mapEntry : billMap.entrySet()){
            String key = mapEntry.getKey();
            DynamicObject purOrder = orderInfoMap.get(key);
            if(purOrder == null){
                if(errorInfo.length()  > 0){
                    errorInfo.append("\n");
                }
                DynamicObject entry = mapEntry.getValue();
                String orderNum = entry.getString("ordernum");
                String materialNum = entry.getDynamicObject(MATERIAL).getString(NUMBER);
                String materialName = entry.getDynamicObject(MATERIAL).getString("name");
                errorInfo.append(ResManager.loadKDString("第{0}行分录，根据订单编号：{1}，物料：{2}（{3}），无法获取到采购订单信息，请检查。",
                        "OcrCreateBillPlugin_6", MPSCMM_MSBD_WORKBENCH,entry.get("seq"),orderNum,materialNum,materialName));
            }else{
                result.add(purOrder);
            }
        }
        // A single unmatched row discards all matches, so nothing is converted until every row
        // matches an order entry.
        if(errorInfo.length() > 0){
            this.getView().showMessage(errorInfo.toString());
            return new DynamicObjectCollection();
        }else{
            return result;
        }
    }

    /**
     * description：保存Ocr值和映射基础资料值
     */
    private void saveOcrMap() {
        // Stores the user's final base data choices so getMostMatchValue can prefer them next
        // time.
        DynamicObject bill = this.getModel().getDataEntity();
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType("msbd_ocr_resultmap");
        EntityType entryEntity = (EntityType) this.getModel().getDataEntityType().getAllEntities().get("entryentity");
        Map<String, IDataEntityProperty> fields = entryEntity.getFields();
        // 有OCR值查询并且基础资料类型的字段
        Map<String,String> mapFields = new HashMap<>(16);
        // Only base data fields that have an "_ocr" companion are mapped, each recorded with the
        // base data entity it refers to.
        for(Map.Entry<String,IDataEntityProperty> fieldEntry : fields.entrySet()){
            String field = fieldEntry.getKey();
            if(fields.containsKey(field + SUFFIX) && fieldEntry.getValue() instanceof BasedataProp){
                mapFields.put(field,((BasedataProp)fieldEntry.getValue()).getBaseEntityId());
            }
        }
        Set<String> orcResultSet = new HashSet<>();
        // 收集所有的字符串，便于查询。
        for(DynamicObject entry : entries){
            for(String field : mapFields.keySet()){
                String ocrResult = entry.getString(field + SUFFIX);
                DynamicObject dynamicObject = entry.getDynamicObject(field);
                if(StringUtils.isNotBlank(ocrResult) && dynamicObject != null){
                    orcResultSet.add(ocrResult);
                }
            }
        }

        Map<String,Long> existResult = new HashMap<>(16);
        if(!orcResultSet.isEmpty()){
            // Existing mappings are looked up by text alone, then keyed by groupkey plus text, so
            // the same text under another entity is not reused.
            QFilter filter = new QFilter("ocrresult","in",orcResultSet);
            try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "msbd_ocr_resultmap",
                    "id,groupkey,ocrresult", filter.toArray(), "")){
                for(Row row : dataSet){
                    existResult.put(row.getString("groupkey") + row.getString("ocrresult"),row.getLong(ID));
                }
            }
        }
        String updateSql = "UPDATE T_MSBD_OCR_RESULTMAP SET FFINALRESULT = ? WHERE FID = ?";
        List<Object[]> updateParamList = new ArrayList<>();
        List<DynamicObject> ocrMapInfoList = new ArrayList<>();
        Set<String> newResultKeys = new HashSet<>();
        for(DynamicObject entry : entries){
            for(Map.Entry<String,String> fieldEntry : mapFields.entrySet()){
                String field = fieldEntry.getKey();
                // 映射基础资料
                String entity = fieldEntry.getValue();
                String ocrResult = entry.getString(field + SUFFIX);
                DynamicObject dynamicObject = entry.getDynamicObject(field);
                if(StringUtils.isNotBlank(ocrResult) && dynamicObject != null){
                    // An existing mapping is updated to the current choice. The parameter order,
                    // the chosen id then the record id, matches the SQL placeholders.
                    Long resultId = existResult.get(entity + ocrResult);
                    if(resultId != null){
                        updateParamList.add(new Object[]{dynamicObject.getString(ID),resultId});
                    }else if(newResultKeys.add(entity + ocrResult)){
                        DynamicObject ocrMapInfo = new DynamicObject(entityType);
                        ocrMapInfo.set("groupkey",entity);
                        ocrMapInfo.set("ocrresult",ocrResult);
                        ocrMapInfo.set("finalresult",dynamicObject.getString(ID));
                        ocrMapInfoList.add(ocrMapInfo);
                    }
                }
            }
        }

        // The update and the inserts run together inside IdentifyUtils.executeWithTxNew. The batch
        // update uses the mapping entity's database route.
        IdentifyUtils.executeWithTxNew(() -> {
            if(!updateParamList.isEmpty()){
                DB.executeBatch(DBRoute.of(entityType.getDBRouteKey()), updateSql, updateParamList);
            }
            if(!ocrMapInfoList.isEmpty()){
                SaveServiceHelper.save(ocrMapInfoList.toArray(new DynamicObject[0]));
            }
        });

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Temporary images are cleared on every close, including the close after a successful
        // confirmation.
        this.removeTempImages();
    }

    /**
     * description：移除临时Image
     */
    private void removeTempImages(){
        DynamicObject bill = this.getModel().getDataEntity();
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        // Duplicate and blank URLs are dropped, so each cached image is removed once.
        Set<String> urls = entries.stream().map(entry -> entry.getString("picture")).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        for(String url : urls){
            tempFileCache.remove(url);
        }
    }
}
