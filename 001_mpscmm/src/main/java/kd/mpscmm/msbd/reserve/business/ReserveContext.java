/*
 * Holds the working state for reserving one request bill: the bill, its reservation scheme, the
 * aggregation settings, cached column mappings, and the result holders filled in during the run.
 * Entries come straight from "bill_entry" when the bill is a standard request bill. For any other
 * form they come through the mapped entry key, and may be filtered by the material inventory
 * "isreserve" flag. getRequestBillEntryParamList pairs each entry's quantities with the quantities
 * already held by that bill's reserve and release records. The lookups that read colsMap directly
 * need getDemandColsMap to have cached the form's mapping first; getEntryList and getBillNo do
 * this.
 */
package kd.mpscmm.msbd.reserve.business;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.business.record.RequestBillEntryParam;
import kd.mpscmm.msbd.reserve.business.strategy.QtyStore;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.common.util.ResUtil;

import org.apache.commons.lang3.StringUtils;

public class ReserveContext {
    /**
     * One conversion-rate holder per context, created eagerly and handed out as is by getConvRate.
     */
    private ConvRateContext convRate = new ConvRateContext();
    private static final Log logger = LogFactory.getLog(ReserveContext.class);
    private DynamicObject scheme;
    private QFilter schemeFilter;
    /**
     * Cache that isAutoReserve overwrites on every call, so its stored value is only the last
     * computed one.
     */
    private boolean isAutoReserve;
    private boolean isAggregate;
    private List<String> aggregateField;
    private boolean compatibleDetail;
    private boolean isAggregateInit;

    public boolean isAggregate() {
        return isAggregate;
    }

    public List<String> getAggregateField() {
        return aggregateField;
    }

    public boolean isCompatibleDetail() {
        return compatibleDetail;
    }

    public boolean isAggregateInit() {
        return isAggregateInit;
    }

    /**
     * "0" when built from an aggregate config map, "1" when built from an explicit scheme with the
     * helper's aggregate config; setReserveType can change it.
     */
    private String reserveType;
    private DynamicObject requestBill;
    private String requestFormId;
    /**
     * Mapping cache keyed by form id followed by the target model id, for example the form id plus
     * "msmod_std_request_bill" or plus "msmod_std_inv_field".
     */
    private Map<String, ColsMap> colsMap = new HashMap<>(16);
    /**
     * Lazily filled from getEntryList; getRequestBillEntryParamList removes entries with
     * non-positive base quantity from this same collection.
     */
    private DynamicObjectCollection requestEntryList;

    private BillReserveResult curBillResult;
    /**
     * Built on first access from the scheme's strategy entries, with one empty result per strategy
     * id.
     */
    private Map<Long,BillReserveResult> strategyCurResultMap = null;

    private Map<String,Object> extensionContext;

    /**
     * Per inventory-org cache of base-data filters for material inventory info; org id 0 stands
     * for "no inventory org found".
     */
    private Map<Long, QFilter> orgFilterMap;

    /**
     * Reserve record field names starting with "r_"; balModelFieldSet holds those starting with
     * "s_". Both are filled from metadata at construction and again by initSelectInfo.
     */
    private List<String> billModelFieldSet;

    private List<String> balModelFieldSet;

    public Map<Long, QFilter> getOrgFilterMap() {
        return orgFilterMap;
    }

    public void setOrgFilterMap(Map<Long, QFilter> orgFilterMap) {
        this.orgFilterMap = orgFilterMap;
    }

    public List<String> getBillModelFieldSet() {
        return billModelFieldSet;
    }

    public void setBillModelFieldSet(List<String> billModelFieldSet) {
        this.billModelFieldSet = billModelFieldSet;
    }

    public List<String> getBalModelFieldSet() {
        return balModelFieldSet;
    }

    public void setBalModelFieldSet(List<String> balModelFieldSet) {
        this.balModelFieldSet = balModelFieldSet;
    }

    /**
     * Every other constructor runs this first, so the result holder, the extension map and the two
     * field lists always exist. Reserve record fields with neither prefix go into neither list.
     */
    public ReserveContext() {
        curBillResult = new BillReserveResult();
        extensionContext = new HashMap<>();

        Map<String, IDataEntityProperty> allFieldMap = MetadataServiceHelper.getDataEntityType("msmod_reserve_record").getAllFields();
        billModelFieldSet = new ArrayList<>(32);
        balModelFieldSet = new ArrayList<>(32);
        for (String key : allFieldMap.keySet()) {
            if (key.startsWith("r_")) {
                billModelFieldSet.add(key);
            } else if (key.startsWith("s_")) {
                balModelFieldSet.add(key);
            }
        }
    }


    /**
     * Finds a usable scheme for the bill and throws a business exception naming the bill's primary
     * key when none exists. The four aggregate entries are cast to Boolean and unboxed, so a
     * missing "isAggregate", "isAggregateInit" or "compatibleDetail" key throws a
     * NullPointerException.
     */
    public ReserveContext(DynamicObject requestBill, Map<String, Object> aggregateCfg) {
        this();
        this.requestBill = requestBill;
        this.scheme = SchemeHelper.getUsableSchemeForReqBill(requestBill);
        if (this.scheme == null) {
            throw new KDBizException(ResUtil.formatMsg(ResManager.loadKDString("未找到合适预留方案，请先增加预留方案。", "ReserveContext_0", "mpscmm-mscommon-reserve", new Object[0]),
                    "ReserveContext_0", requestBill.getPkValue()));
        }
        this.requestFormId = requestBill.getDynamicObjectType().getName();
        this.curBillResult.setBillId(getRequestBillId());
        this.isAggregate = (Boolean)aggregateCfg.get("isAggregate");
        this.isAggregateInit = (Boolean)aggregateCfg.get("isAggregateInit");
        this.aggregateField = (List<String>)aggregateCfg.get("aggregateField");
        this.compatibleDetail = (Boolean)aggregateCfg.get("compatibleDetail");
        this.reserveType = "0";
    }

    /**
     * The scheme is stored only when it is not equal to the request bill, so passing the bill
     * itself as the scheme leaves scheme null. Aggregate settings come from ReserveAggregateHelper
     * instead of a caller map.
     */
    public ReserveContext(DynamicObject requestBill, DynamicObject scheme) {
        this();
        this.requestBill = requestBill;
        if (!requestBill.equals(scheme)) {
            this.scheme = scheme;
        }
        this.requestFormId = requestBill.getDynamicObjectType().getName();
        this.curBillResult.setBillId(getRequestBillId());

        Map<String, Object> aggregateCfg = ReserveAggregateHelper.getAggregateConfig();
        this.isAggregate = (Boolean)aggregateCfg.get("isAggregate");
        this.isAggregateInit = (Boolean)aggregateCfg.get("isAggregateInit");
        this.aggregateField = (List<String>)aggregateCfg.get("aggregateField");
        this.compatibleDetail = (Boolean)aggregateCfg.get("compatibleDetail");
        this.reserveType = "1";
    }

    /**
     * Takes both the scheme and the aggregate config as given; no scheme lookup and no null check
     * on the scheme.
     */
    public ReserveContext(DynamicObject requestBill, DynamicObject scheme, Map<String, Object> aggregateCfg) {
        this();
        this.requestBill = requestBill;
        this.scheme = scheme;
        this.requestFormId = requestBill.getDynamicObjectType().getName();
        this.curBillResult.setBillId(getRequestBillId());
        this.isAggregate = (Boolean)aggregateCfg.get("isAggregate");
        this.isAggregateInit = (Boolean)aggregateCfg.get("isAggregateInit");
        this.aggregateField = (List<String>)aggregateCfg.get("aggregateField");
        this.compatibleDetail = (Boolean)aggregateCfg.get("compatibleDetail");
        this.reserveType = "0";
    }

    /**
     * Looks the scheme up like the map constructor, which can throw. With a parent, the parent's
     * extension map instance itself is used, so entries put by either context are seen by both.
     */
    public ReserveContext(DynamicObject requestBill, ReserveContext parentContext) {
        this(requestBill, ReserveAggregateHelper.getAggregateConfig());
        if(parentContext == null){
            extensionContext = new HashMap<>();
        }else{
            extensionContext = parentContext.getExtensionContext();
        }
    }

    /**
     * Throws NullPointerException when the scheme is null, for example after the scheme
     * constructor was given the bill itself.
     */
    public String getSchemeResultHandlerType() {
        return this.scheme.getString("result_handler");
    }

    public DynamicObjectCollection getRequestEntryList() {
        if (requestEntryList == null) {
            requestEntryList = getEntryList();
        }
        return requestEntryList;
    }

    public List<RequestBillEntryParam> getRequestBillEntryParams() {
        final List<RequestBillEntryParam> requestBillEntryParams = getRequestBillEntryParamList();
        return requestBillEntryParams;
    }

    /**
     * Builds one param per entry whose base quantity is above zero and removes the other entries
     * from the cached entry list while iterating. For example, entries with base quantities 5 and
     * 0 give one param, and the cached list shrinks to one entry. Each param's QtyStore starts
     * from the already-reserved totals found under the entry's primary key, or from an empty
     * store, and then gets the entry's base, unit and auxiliary quantities.
     */
    public List<RequestBillEntryParam> getRequestBillEntryParamList() {
        if (requestEntryList == null) {
            requestEntryList = getRequestEntryList();
        }
        Map<Object, QtyStore> oldReserveQtyMap = getOldReserveQtyMap();
        List<RequestBillEntryParam> requestBillEntryParams = new ArrayList<>(requestEntryList.size());

        Iterator<DynamicObject> it = requestEntryList.iterator();
        while (it.hasNext()) {
            DynamicObject requestEntry = it.next();

            BigDecimal baseQty = getAllQty(requestEntry, "base_qty");

            if (baseQty.compareTo(BigDecimal.ZERO) > 0) {
                RequestBillEntryParam billEntryParam = RequestBillEntryParam.getInstance(requestEntry);
                QtyStore qtyStore = oldReserveQtyMap.getOrDefault(requestEntry.getPkValue(), new QtyStore());

                qtyStore.setBaseQty(baseQty);
                qtyStore.setQty(getAllQty(requestEntry, "qty"));
                qtyStore.setQty2end(getAllQty(requestEntry, "aux_qty"));

                billEntryParam.initQtyStore(qtyStore);
                requestBillEntryParams.add(billEntryParam);

            } else {
                it.remove();
            }
        }

        return requestBillEntryParams;
    }

    /**
     * Sums reserve record quantities per bill entry id. For example, two records for entry 7 with
     * base quantities 3 and 2 give a lock base quantity of 5. The release records of those reserve
     * records, excluding deletestatus "1", are then passed through the same add methods for their
     * entry. The second query is skipped when the bill has no reserve records.
     */
    private Map<Object, QtyStore> getOldReserveQtyMap() {
        Map<Object, QtyStore> oldReserveQtyMap = new HashMap<>(16);

        QFilter billF = new QFilter("bill_id", "=", getRequestBill().getPkValue());
        DynamicObjectCollection reserveCols = QueryServiceHelper.query("msmod_reserve_record",
                "id,billentry_id,base_qty,qty,qty2nd", billF.toArray());

        Map<Long, Long> reserveEntryIdMap = new HashMap<>(reserveCols.size());

        for (DynamicObject reserveCol : reserveCols) {
            Long reserveId = reserveCol.getLong("id");
            Long entryId = reserveCol.getLong("billentry_id");
            reserveEntryIdMap.put(reserveId, entryId);

            QtyStore qtyStore = oldReserveQtyMap.get(entryId);
            if (qtyStore == null) {
                qtyStore = new QtyStore();
                oldReserveQtyMap.put(entryId, qtyStore);
            }

            qtyStore.addLockBaseQty(reserveCol.getBigDecimal("base_qty"));
            qtyStore.addLockQty(reserveCol.getBigDecimal("qty"));
            qtyStore.addLockQty2end(reserveCol.getBigDecimal("qty2nd"));
        }

        if (reserveEntryIdMap.isEmpty()) {
            return oldReserveQtyMap;
        }


        // The reserve record ids collected above limit the release query to this bill's
        // reservations.
        QFilter releaseFilter = new QFilter("reserve_record", "in", reserveEntryIdMap.keySet());
        releaseFilter = releaseFilter.and("deletestatus", "!=", "1");
        DynamicObjectCollection releaseCols = QueryServiceHelper.query("msmod_release_record",
                "reserve_record,base_qty,qty,qty2nd", releaseFilter.toArray());

        for (DynamicObject releaseCol : releaseCols) {
            Long entryId = reserveEntryIdMap.get(releaseCol.getLong("reserve_record"));
            // A release whose reserve record id is not in the map, or whose entry has no store, is
            // ignored.
            if (entryId == null) {
                continue;
            }
            QtyStore qtyStore = oldReserveQtyMap.get(entryId);
            if (qtyStore == null) {
                continue;
            }
            qtyStore.addLockBaseQty(releaseCol.getBigDecimal("base_qty"));
            qtyStore.addLockQty(releaseCol.getBigDecimal("qty"));
            qtyStore.addLockQty2end(releaseCol.getBigDecimal("qty2nd"));
        }

        return oldReserveQtyMap;
    }

    /**
     * For a standard request bill the id is the "bill_id" string parsed as a Long, so a
     * non-numeric value throws NumberFormatException. Other forms use their primary key.
     */
    public final Object getRequestBillId() {
        if (requestBill.getDynamicObjectType().getName().equals("msmod_std_request_bill")) {
            String value = requestBill.getString("bill_id");
            Long id = Long.valueOf(value);
            return id;
        } else {
            return requestBill.getPkValue();
        }
    }

    public DynamicObject getScheme() {
        return this.scheme;
    }

    public QFilter getSchemeFilter() {
        return this.schemeFilter;
    }

    public void setSchemeFilter(QFilter schemeFilter) {
        this.schemeFilter = schemeFilter;
    }

    public DynamicObject getRequestBill() {
        return requestBill;
    }

    public String getRequestBillTypeName() {
        return requestBill.getDynamicObjectType().getName();
    }

    public Map<String, Object> getExtensionContext() {
        return extensionContext;
    }

    public void setExtensionContext(Map<String, Object> extensionContext) {
        this.extensionContext = extensionContext;
    }

    /**
     * Other forms read the number through the mapped "bill_no" column, which also caches the
     * demand mapping. Any failure is logged at info level and yields null.
     */
    public Object getBillNo() {
        try {
            if (requestBill.getDynamicObjectType().getName().equals("msmod_std_request_bill")) {
                Object billNo = requestBill.get("bill_no");
                return billNo;
            } else {
                String key = getDemandColsMap(requestFormId).getByBalCol("bill_no");
                return this.requestBill.get(key);
            }
        } catch (Exception e) {
            logger.info(e.getMessage());
            return null;
        }
    }

    /**
     * Rebuilt on every call, unlike getRequestEntryList, which caches the first result. A mapped
     * material path without a dot, such as "material", is treated as a header field, so the bill
     * object itself becomes the only candidate entry. A dotted path such as "entry.material" makes
     * each row of the mapped entry collection a candidate.
     */
    public DynamicObjectCollection getEntryList() {
        Map<String, String> balColMap = getDemandColsMap(requestFormId).getBalColMap();
        if ("msmod_std_request_bill".equals(this.requestBill.getDynamicObjectType().getName())) {
            return this.requestBill.getDynamicObjectCollection("bill_entry");
        } else {
            String material = getDemandColsMap(requestFormId).getByBalCol("bill_entry.material");
            String[] materialName = material.split("\\.");

            DynamicObjectCollection entryCollection = new DynamicObjectCollection();

            if (materialName.length == 1) {
                entryCollection = isMaterialAllowReserve(this.requestBill, balColMap, entryCollection);
            } else {
                String key = getDemandColsMap(requestFormId).getByBalCol("bill_entry");
                // A dotted material mapping with no mapped entry collection cannot be read, so the
                // configuration error is reported instead.
                if (StringUtils.isBlank(key)) {
                    throw new KDBizException(ResManager.loadKDString("请检查需求单据的映射配置“单据体”。", "ReserveContext_2", "mpscmm-mscommon-reserve", new Object[0]));
                }
                DynamicObjectCollection dynamicObjectCollection = this.requestBill.getDynamicObjectCollection(key);
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    entryCollection = isMaterialAllowReserve(dynamicObject, balColMap, entryCollection);
                }
            }

            return entryCollection;
        }
    }

    /**
     * Appends entryObj to entryCollection and returns that same collection. When the RESERVE001
     * parameter is off, every entry is accepted. When it is on, only the first inventory-info
     * row's "isreserve" value decides, and a missing row stops the whole read with an exception.
     */
    private DynamicObjectCollection isMaterialAllowReserve(DynamicObject entryObj, Map<String, String> balColMap, DynamicObjectCollection entryCollection) {
        String selectProperties = "isreserve";
        if (ReserveCommonHelper.getScmParam("RESERVE001")) {
            DataSet invDataSet = getInventoryInfo(entryObj, balColMap, selectProperties);
            if (invDataSet == null || !invDataSet.hasNext()) {
                if (invDataSet != null) {
                    invDataSet.close();
                }
                String MapKey = "";
                if (balColMap.get("bill_entry.material") != null) {
                    // Strips the entity name prefix from the mapped material path, for example
                    // "entry.material" on entity "entry" becomes "material", so the lookup below
                    // reads "material.number".
                    MapKey = balColMap.get("bill_entry.material").replace(entryObj.getDataEntityType().getName() + ".", "");
                }
                MapKey += ".number";
                String str = ResManager.loadKDString("无可用的物料库存信息。", "ReserveContext_5", "mpscmm-mscommon-reserve", new Object[0]);
                // The message names the material number when it can be read and otherwise falls
                // back to the generic text.
                if (entryObj.get(MapKey) != null) {
                    str = String.format(ResManager.loadKDString("物料“%1$s”无可用的物料库存信息。", "ReserveContext_4", "mpscmm-mscommon-reserve", new Object[0]), entryObj.get(MapKey));
                }
                throw new KDBizException(str);
            }
            if (invDataSet.next().getBoolean(selectProperties)) {
                entryCollection.add(entryObj);
            }
            // Closes the data set after its first row has been read; the non-null check is always
            // true here, because a null set already threw above.
            if (invDataSet != null) {
                invDataSet.close();
            }
        } else {
            entryCollection.add(entryObj);
        }
        return entryCollection;
    }

    /**
     * Queries the material's master id, read either as a raw value or from a referenced object's
     * primary key, among enabled inventory info rows. These rows are limited by the org's
     * base-data filter. The caller must close the returned data set.
     */
    private DataSet getInventoryInfo(DynamicObject dynamicObject, Map<String, String> balColMap, String selectProperties) {
        String MapKey = "";
        if (balColMap.get("bill_entry.material") != null) {
            MapKey = balColMap.get("bill_entry.material").replace(dynamicObject.getDataEntityType().getName() + ".", "");
        }
        Object materialpkValue = dynamicObject.get(MapKey + ".masterid");
        if (materialpkValue instanceof DynamicObject) {
            materialpkValue = ((DynamicObject) materialpkValue).getPkValue();
        }

        DynamicObject invorg = null;
        if (balColMap.get("invorg") != null) {
            invorg = (DynamicObject) this.requestBill.get(balColMap.get("invorg"));
        }
        // No mapped inventory org, or an empty one, gives org id 0, which is still used to build
        // and cache a filter.
        long orgId = (Long) (invorg == null ? Long.valueOf(0L) : invorg.getPkValue());
        if (orgFilterMap == null) {
            orgFilterMap = new HashMap<>(8);
        }
        // Each org's filter is built once per context and reused for every later entry of the same
        // org.
        QFilter orgQFilter = orgFilterMap.get(orgId);
        if (orgQFilter == null) {
            orgQFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", orgId);
            orgFilterMap.put(orgId, orgQFilter);
        }
        QFilter materialQFilter = new QFilter("masterid", "=", materialpkValue);
        materialQFilter = materialQFilter.and("enable", "=", "1");
        return QueryServiceHelper.queryDataSet(this.getClass().getName() + ":getInventoryInfo", "bd_materialinventoryinfo",
                selectProperties, new QFilter[]{orgQFilter, materialQFilter}, null);
    }

    /**
     * For other forms this reads the mapping cache directly, so getDemandColsMap must already have
     * stored the form's mapping or the get returns null and the call throws.
     */
    public BigDecimal getEntryRequestBaseQty(DynamicObject entry) {
        if ("msmod_std_request_bill".equals(this.requestBill.getDynamicObjectType().getName())) {
            return entry.getBigDecimal("base_qty");
        } else {
            String key = colsMap.get(requestFormId + "msmod_std_request_bill").getByBalCol("bill_entry.base_qty");
            return ColsMapHelper.getMpingQty(entry, key);
        }
    }

    /**
     * Linear scan of the current bill result; the first entry result whose id equals the entry's
     * id wins, and zero is returned when there is none.
     */
    public BigDecimal getEntryReservedBaseQty(DynamicObject entry) {
        Object id = getEntryId(entry);
        List<EntryReserveResult> entryReserveResultList = getCurBillResult().getEntryResultList();
        Iterator iter = entryReserveResultList.iterator();
        while (iter.hasNext()) {
            EntryReserveResult entryReserveResult = (EntryReserveResult)iter.next();
            if (entryReserveResult.getEntryId().equals(id)) {
                return entryReserveResult.getReservedBaseQty();
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * Never negative: request 10 with 4 reserved gives 6, while request 10 with 12 reserved gives
     * 0.
     */
    public BigDecimal getEntryRemainBaseQty(DynamicObject entry) {
        BigDecimal reservedBaseQty = getEntryReservedBaseQty(entry);
        BigDecimal requestBaseQty = getEntryRequestBaseQty(entry);
        BigDecimal remainBaseQty = requestBaseQty.subtract(reservedBaseQty);
        if (remainBaseQty.compareTo(BigDecimal.ZERO) >= 0) {
            return remainBaseQty;
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * The quantity name is appended to "bill_entry." to find the mapped column, for example
     * "aux_qty" looks up "bill_entry.aux_qty". Any exception, including a missing mapping, gives
     * zero. When the name is "base_qty", that zero causes getRequestBillEntryParamList to drop the
     * entry.
     */
    public BigDecimal getAllQty(DynamicObject entry, String qty) {
        try {
            if ("msmod_std_request_bill".equals(this.requestBill.getDynamicObjectType().getName())) {
                return entry.getBigDecimal(qty);
            } else {
                String key = colsMap.get(requestFormId + "msmod_std_request_bill").getByBalCol("bill_entry." + qty);
                return ColsMapHelper.getMpingQty(entry, key);
            }
        } catch (Exception e) {

            return BigDecimal.ZERO;
        }
    }

        /**
         * Starts from 0L and falls back to the entry's primary key when no mapped id was found.
         * For other forms, the mapped id path must begin with the entry's type name, and only its
         * last segment is read. For example, "entry.srcid" on an entry of type "entry" reads
         * "srcid".
         */
        public Object getEntryId ( DynamicObject entry){
            Object billEntryId = 0L;
            //取需求单据分录id，取不到时用分录主键
            if (requestFormId.equals("msmod_std_request_bill")) {
                billEntryId = entry.getLong("entry_id");
            } else {
                ColsMap requestCols = colsMap.get(requestFormId + "msmod_std_request_bill");
                String byBalCol = requestCols.getByBalCol("bill_entry.entry_id");
                if (StringUtils.isNotBlank(byBalCol)) {
                    String entryKey = entry.getDynamicObjectType().getName();
                    String[] split = byBalCol.split("\\.");
                    if (entryKey.equals(split[0])) {
                        billEntryId = entry.get(split[split.length - 1]);
                    }
                }
            }
            // The check uses Long equality, so only a Long zero triggers the fallback to the
            // primary key.
            if (billEntryId.equals(0L)) {
                billEntryId = entry.getPkValue();
            }
            return billEntryId;
        }

        /**
         * Indexes a freshly built entry list, which can still contain entries already removed from
         * the cached request entry list.
         */
        public Object getEntryId ( int entrySeqId){
            return getEntryId((DynamicObject) getEntryList().get(entrySeqId));
        }

        /**
         * Other forms read the mapping cache directly and return null when the "bill_entry" column
         * is not mapped.
         */
        public Object getEntryName () {
            if ("msmod_std_request_bill".equals(this.requestBill.getDynamicObjectType().getName())) {
                return "bill_entry";
            } else {
                String key = colsMap.get(requestFormId + "msmod_std_request_bill").getByBalCol("bill_entry");
                return key;
            }
        }

        /**
         * Only a standard request bill can turn auto reservation off, through its "auto_reserve"
         * flag; every other form is treated as auto reserve.
         */
        public boolean isAutoReserve () {
            if ("msmod_std_request_bill".equals(this.requestBill.getDynamicObjectType().getName())) {
                this.isAutoReserve = this.requestBill.getBoolean("auto_reserve");
            } else {
                this.isAutoReserve = true;
            }
            return this.isAutoReserve;
        }

        public BillReserveResult getCurBillResult () {
            return this.curBillResult;
        }

        public void setCurBillResult (BillReserveResult curBillResult){
            this.curBillResult = curBillResult;
        }

        public String getRequestFormId () {
            return this.requestFormId;
        }

        /**
         * Loads the mapping from the form to the standard request bill model once and caches it
         * for this context. getEntryRequestBaseQty, getAllQty, getEntryId and getEntryName depend
         * on this cache.
         */
        public ColsMap getDemandColsMap (String formId){
            ColsMap billColsMap = this.colsMap.get(formId + "msmod_std_request_bill");
            if (billColsMap == null) {
                billColsMap = ColsMapHelper.findBillColMaps(formId, "msmod_std_request_bill");
                this.colsMap.put(formId + "msmod_std_request_bill", billColsMap);
            }

            return billColsMap;
        }

        /**
         * Same caching as getDemandColsMap, but the mapping targets the standard inventory field
         * model.
         */
        public ColsMap getSupColsMap (String formId){
            ColsMap billColsMap = this.colsMap.get(formId + "msmod_std_inv_field");
            if (billColsMap == null) {
                billColsMap = ColsMapHelper.findBillColMaps(formId, "msmod_std_inv_field");
                this.colsMap.put(formId + "msmod_std_inv_field", billColsMap);
            }

            return billColsMap;
        }

        public String getReserveType () {
            return this.reserveType;
        }

        public void setReserveType (String reserveType){
            this.reserveType = reserveType;
        }

        public Map<Long,BillReserveResult> getStrategyCurResultMap () {
            if (strategyCurResultMap == null) {
                initStrategyCurResultMap();
            }
            return this.strategyCurResultMap;
        }

        /**
         * A strategy id that appears twice in the scheme keeps a single empty result, because the
         * later put replaces the earlier one.
         */
        private void initStrategyCurResultMap ()
        {
            DynamicObjectCollection strategyList = getScheme().getDynamicObjectCollection("strategy_entry");
            this.strategyCurResultMap = new HashMap<>();
            for (DynamicObject strategy : strategyList) {
                this.strategyCurResultMap.put(Long.valueOf(strategy.getLong("strategy_id")), new BillReserveResult());
            }
        }

        public ConvRateContext getConvRate ()
        {
            return this.convRate;
        }

        /**
         * Replaces both field lists with newly built ones from the reserve record metadata, so any
         * lists set earlier through the setters are discarded.
         */
        public void initSelectInfo () {
            Map<String, IDataEntityProperty> allFieldMap = MetadataServiceHelper.getDataEntityType("msmod_reserve_record").getAllFields();
            billModelFieldSet = new ArrayList<>(32);
            balModelFieldSet = new ArrayList<>(32);
            for (String key : allFieldMap.keySet()) {
                if (key.startsWith("r_")) {
                    billModelFieldSet.add(key);
                } else if (key.startsWith("s_")) {
                    balModelFieldSet.add(key);
                }
            }
        }
}
