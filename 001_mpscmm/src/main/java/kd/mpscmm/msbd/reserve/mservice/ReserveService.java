/*
 * Exposes static entry points that let other modules reserve stock for demand bills, release and
 * un-release reservations, move reserved demand between bills, remove reservations, and query
 * available quantities and reservation records. Many methods first tag the thread through the
 * ThreadCache keys "ReserveOpName" and "ReserveOpType", then delegate to ReserveHelper,
 * ReserveRecordHandler, ReleaseHelper or ReserveReplaceHelper. Most writes run in TX.requiresNew
 * transactions that are marked for rollback on failure; some turn the error into an
 * OperationResult and others rethrow. buildReleaseOpRecord saves an msmod_release_op marker, and
 * reservePollingTask replays the matching rollback for markers created before the start of the
 * previous hour. When a replacement is undone, direct SQL batches on the scm route restore
 * quantities on reservation records and balance lock quantities.
 */
package kd.mpscmm.msbd.reserve.mservice;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.reserve.business.ConvRateContext;
import kd.mpscmm.msbd.reserve.business.ReleaseHelper;
import kd.mpscmm.msbd.reserve.business.RequestBillHelper;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.mpscmm.msbd.reserve.business.ReserveCommonHelper;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import kd.mpscmm.msbd.reserve.business.ReserveRecordHandler;
import kd.mpscmm.msbd.reserve.business.ReserveServiceCfgFilterHelper;
import kd.mpscmm.msbd.reserve.business.check.NegativeChecker;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.decision.DecisionTreeHelper;
import kd.mpscmm.msbd.reserve.business.decision.Node;
import kd.mpscmm.msbd.reserve.business.decision.NodeResultHelper;
import kd.mpscmm.msbd.reserve.business.decision.SolutionFinder;
import kd.mpscmm.msbd.reserve.business.decision.TreeFactory;
import kd.mpscmm.msbd.reserve.business.decision.evaluator.SolutionFinderFactory;
import kd.mpscmm.msbd.reserve.business.helper.AutoTaskHelper;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.business.helper.ReserveOpLogHelper;
import kd.mpscmm.msbd.reserve.business.helper.ReserveReplaceHelper;
import kd.mpscmm.msbd.reserve.business.record.BalanceHelper;
import kd.mpscmm.msbd.reserve.business.record.ReserveRecordHelper;
import kd.mpscmm.msbd.reserve.business.replace.ReserveReplaceService;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.ReserveResultType;
import kd.mpscmm.msbd.reserve.business.strategy.result.StdInvResult;
import kd.mpscmm.msbd.reserve.common.util.ErrorInfoUtils;
import kd.mpscmm.msbd.reserve.common.util.ResUtil;

/**
 * 预留扩展外部服务
 */
public class ReserveService {

    private static final Log logger = LogFactory.getLog(ReserveService.class);

    private static final String RESBILLNUMBER = "bill_id";

    private static final String SUPBILLNUMBER = "bal_id";

    private static final String OBJBILLNUMBER = "reserveobj";

    /**
     * Whitelist of the filter keys that getReserveRecord and reserveRemoveBySourceObj accept.
     * getQfilter uses the chosen key directly as the field compared against the bill ids, so a key
     * outside this list is rejected before any query is built.
     */
    private static final List<String> billNumberList = new ArrayList<String>(Arrays.asList(RESBILLNUMBER, SUPBILLNUMBER, OBJBILLNUMBER));

    /**
     * Route for the scm database. unReleaseReserveRollBack uses it for its direct update
     * statements, and removeAllReserveByBill passes it to the replacement undo.
     */
    private static final DBRoute scmRoute = new DBRoute("scm");

    /**
     * 需求单据保存后的触发方法，提供完整需求单据对象，尝试为其预留
     *
     * @param originalRequestBill 需求单据
     * @return 预留结果
     */
    public static BillReserveResult reserveByBill(DynamicObject originalRequestBill) {
        // The span wraps only logging, the thread tags and the single-bill reservation; whatever
        // ReserveHelper.reserveOneBill returns is passed back unchanged.
        try (TraceSpan batchSpan = Tracer.create("ReserveService", "reserveByBill")) {
            logger.info("Reverse: " + originalRequestBill.getDynamicObjectType().getName() + ", id: " + originalRequestBill.getPkValue());
            // The guard keeps the full toString of the bill, which can be large, from being built
            // when debug logging is off.
            if (logger.isDebugEnabled()) {
                logger.debug(originalRequestBill.toString());
            }
            // The name "Extension" and type "autoreserve" are written before the reservation so
            // downstream record and log helpers can read them from the thread. They are not
            // cleared afterwards, so later calls on the same thread see them unless they overwrite
            // them.
            ThreadCache.put("ReserveOpName","Extension");
            ThreadCache.put("ReserveOpType","autoreserve");
            BillReserveResult result = ReserveHelper.reserveOneBill(originalRequestBill);
            return result;
        }
    }

    /**
     * 需求单据批量保存后的触发方法，提供完整需求单据对象，尝试为其预留
     *
     * @param originalRequestBillList 需求单据
     * @return 预留结果
     */
    public static String reserveByBills(List<DynamicObject> originalRequestBillList) {
        try (TraceSpan batchSpan = Tracer.create("ReserveService", "reserveByBills")) {
            List<BillReserveResult> resultList = new ArrayList<BillReserveResult>(originalRequestBillList.size());
            // Each bill goes through reserveByBill in turn, so the thread tags are reset for every
            // bill. An exception on one bill stops the loop and no JSON is returned. Results keep
            // the input order and are serialized with fastjson.
            originalRequestBillList.forEach(originalRequestBill -> resultList.add(ReserveService.reserveByBill(originalRequestBill)));
            return JSON.toJSONString(resultList);
        }
    }

    /**
     * 创建预留记录
     *
     * @param records 预留记录DynamicObject
     */
    public static void createReserveRecord(Collection<DynamicObject> records) {
        try (TraceSpan batchSpan = Tracer.create("ReserveService", "createReserveRecord")) {
            ReserveRecordHandler.createReserveRecord(records);
        }
    }

    /**
     * 释放数量
     *
     * @param releaseDatas 释放数据
     */
    public static void reserveReleaseQty(List<DynamicObject> releaseDatas) {
        try (TraceSpan batchSpan = Tracer.create("ReserveService", "reserveReleaseQty")) {
            ThreadCache.put("ReserveOpName","Extension");
            // Type "release2" marks this path apart from "terminalrelease" and the other release
            // flows, so logs can tell the entry points apart.
            ThreadCache.put("ReserveOpType","release2");
            ReserveRecordHandler.reserveReleaseQty(releaseDatas);
        }
    }

    /**
     * 释放数量(批量)
     *
     * @param params 参数数据
     */
    public static void reserveReleaseBatch(Collection<Map<String, Object>> params) {
        try (TraceSpan batchSpan = Tracer.create("ReserveService", "reserveBatch")) {
            // Each parameter map becomes one msmod_release_record object, with no entry collection
            // (null). The call then reuses reserveReleaseQty, which sets the thread tags itself.
            ReserveService.reserveReleaseQty(RequestBillHelper.getDynamic4Map(params, "msmod_release_record", null));
        }
    }

    /**
     * 反操作删除释放数量(批量)
     *
     * @param params
     */
    public static void unDoReserveReleaseBatch(Collection<Map<String, Object>> params) {
        try (TraceSpan batchSpan = Tracer.create("ReserveService", "unDoReserveReleaseBatch")) {
            ThreadCache.put("ReserveOpName","Extension");
            ThreadCache.put("ReserveOpType","unrelease2");
            // The maps are converted the same way as in reserveReleaseBatch, and true is passed
            // through to unDoReserveReleaseQty as given. The type "unrelease2" is set before the
            // conversion.
            ReserveRecordHandler.unDoReserveReleaseQty(RequestBillHelper.getDynamic4Map(params, "msmod_release_record", null),
                    true);
        }
    }

    /**
     * 取消原始需求单据的预留<br/>
     * 预留记录中，标识为原始预留需求单据的即bill_obj,bill_id,billentry_id
     *
     * @param billId      需求单据ID
     * @param billEntryId 需求单据分录ID
     */
    public static void reserveRemove(Object billId, Object billEntryId) {
        // The operation name is set only when the caller has not set one, so a name already placed
        // by an outer flow such as dealReserveForInvCheck is kept. The type is always overwritten
        // with "delete".
        if (ThreadCache.get("ReserveOpName") == null) {
            ThreadCache.put("ReserveOpName","Extension");
        }
        ThreadCache.put("ReserveOpType","delete");
        try (TraceSpan batchSpan = Tracer.create("ReserveService", "reserveRemove")) {
            logger.info("预留解除： billId=" + billId + ", billEntryId=" + billEntryId);
            // Removal runs in its own new transaction, so it commits or fails apart from any
            // transaction the caller holds. The empty string and false are passed to
            // reserveRemoveByBillId as they are.
            try (TXHandle tx = TX.requiresNew("reserveRemove")) {
                ReserveRecordHandler.reserveRemoveByBillId(billId, billEntryId, "", false);
            }
        }
    }

    /**
     * 需求单据整单预留，尝试为其预留<br/>
     *
     * @param stdRequestBill 标准需求单结构信息
     * @return 预留结果
     */
    public static BillReserveResult reserve(DynamicObject stdRequestBill) {
        try (TraceSpan batchSpan = Tracer.create("ReserveService", "reserve")) {
            // 此方法调用标准需求单保存方法
            QFilter billNoFilter = new QFilter("bill_no", "=", stdRequestBill.get("bill_no"));
            QFilter billIdFilter = new QFilter("bill_id", "=", stdRequestBill.get("bill_id"));
            // Only a standard bill without a primary key (null or 0) is persisted. Older standard
            // bills with the same number or bill id are deleted first so the reload finds a single
            // match. The cast requires the key to be a Long. A failed save throws with the
            // collected error text.
            if (stdRequestBill.getPkValue() == null || (Long) stdRequestBill.getPkValue() == 0) {
                DeleteServiceHelper.delete("msmod_std_request_bill", billNoFilter.or(billIdFilter).toArray());
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("key", "ReserveService.reserve");
                OperationResult saveResult = OperationServiceHelper.executeOperate("save", "msmod_std_request_bill",
                        new DynamicObject[]{stdRequestBill}, operateOption);
                if (!saveResult.isSuccess()) {
                    throw new KDBizException(String.format(ResManager.loadKDString("生成标准需求单失败: %1$s", "ReserveService_0", "mpscmm-mscommon-reserve", new Object[0]), ErrorInfoUtils.getErrorInfo(saveResult)));
                }
            }
            // The bill is always reloaded through the cache, so reservation works on the stored
            // copy and not on the argument. A null result means neither key matched and aborts
            // with an error.
            DynamicObject savedBIll = BusinessDataServiceHelper.loadSingleFromCache("msmod_std_request_bill", billNoFilter.or(billIdFilter).toArray());
            if (savedBIll == null) {
                throw new KDBizException(ResManager.loadKDString("获取标准需求单失败。", "ReserveService_1", "mpscmm-mscommon-reserve", new Object[0]));
            }
            // 此方法自动减去已预留的
            subtractReserved(savedBIll);
            // 此方法自动预留
            BillReserveResult result = ReserveHelper.reserveBill(savedBIll);
            // When auto_reserve is false, the standard bill is deleted again after reserving, so
            // only auto-reserve bills leave a stored standard bill behind. The delete runs whether
            // the bill was saved here or already existed.
            if (!stdRequestBill.getBoolean("auto_reserve")) {
                DeleteServiceHelper.delete("msmod_std_request_bill", billNoFilter.or(billIdFilter).toArray());
            }
            return result;
        }
    }

    /**
     * 需求单据整单预留，根据输入的仓库列表为其预留<br/>
     *
     * @param stdRequestBill 标准需求单结构信息
     * @param warehouseList  需要预留的仓库列表
     * @param property       合计属性，决定合计值的来源
     * @return 预留结果
     */
    public static BillReserveResult reserveWithWarehouseList(DynamicObject stdRequestBill, List<Object> warehouseList,
                                                             String property) {
        try (TraceSpan batchSpan = Tracer.create("ReserveService", "reserveWithWarehouseList")) {
            // The context joins the bill with the aggregate configuration. Its scheme selects both
            // the decision tree factory and the solution finder, so both follow the same scheme.
            ReserveContext context = new ReserveContext(stdRequestBill, ReserveAggregateHelper.getAggregateConfig());
            Map<Object, Object> args = new HashMap<>(4);
            args.put("request_bill", stdRequestBill);
            args.put("warehouse_list", warehouseList);
            args.put("compare_property", property);
            args.put("context", context);
            TreeFactory treeFactory = DecisionTreeHelper.getTreeFactoryWithScheme(context.getScheme());
            // The same args map, holding the bill, the warehouse list, the compare property and
            // the context, is given to the tree builder and to the finder (through a raw Map
            // cast). Both see the warehouse restriction.
            Node root = treeFactory.newTree(args);
            Map<Object, Object> solutionFinderArgs = new HashMap<>(2);
            solutionFinderArgs.put("scheme", context.getScheme());
            SolutionFinder finder = SolutionFinderFactory.getBestSolutionFinder(solutionFinderArgs);
            Node bestSolutionNode = finder.find(root, (Map) args);
            // The best node is turned into a bill result, validated, and then given to
            // handleBillResult together with the context. Validation comes first, so a result that
            // fails it is never handled.
            BillReserveResult result = NodeResultHelper.getResult(bestSolutionNode);
            ReserveHelper.validateBillResult(result);
            ReserveHelper.handleBillResult(result, context);
            logger.info("预留结果： " + JSON.toJSONString(result));
            return result;
        }
    }

    /**
     * 需求单据批量预留<br/>
     *
     * @param requestBills 标准需求单结构信息
     * @return 预留结果
     */
    public static List<BillReserveResult> reserveBills(Collection<DynamicObject> requestBills) {
        try (TraceSpan batchSpan = Tracer.create("ReserveService", "reserveBills")) {
            logger.info("调用reserveBills: " + requestBills.size());
            List<BillReserveResult> result = new ArrayList<BillReserveResult>(requestBills.size());
            // Each bill goes through reserve, so it is saved or reloaded, reduced by existing
            // reservations and reserved one at a time. An exception aborts the whole batch, and
            // earlier results are not returned.
            for (DynamicObject bill : requestBills) {
                result.add(reserve(bill));
            }
            return result;
        }
    }

    /**
     * 批量预留
     *
     * @param params 需求数据
     * @return 以JSON方式返回的预留结果，等效于List<BillReserveResult>
     */
    public static String reserveBatch(Collection<Map<String, Object>> params) {
        try (TraceSpan batchSpan = Tracer.create("ReserveService", "reserveBatch")) {
            // The maps become msmod_std_request_bill objects whose entries go into bill_entry. The
            // list is serialized with SerializationUtils rather than fastjson, unlike
            // reserveByBills.
            List<DynamicObject> requestBills = RequestBillHelper.getDynamic4Map(params, "msmod_std_request_bill", "bill_entry");
            return SerializationUtils.toJsonString(reserveBills(requestBills));
        }
    }

    /**
     * 已预留的数量从需求单据中自动减去<br/>
     *
     * @param stdRequestBill 需求单
     */
    public static void subtractReserved(DynamicObject stdRequestBill) {
        try (TraceSpan batchSpan = Tracer.create("ReserveService", "subtractReserved")) {
            DynamicObjectCollection requestEntryList = stdRequestBill.getDynamicObjectCollection("bill_entry");
            // 循环
            Object billId = RequestBillHelper.getBillId(stdRequestBill);
            for (int i = 0; i < requestEntryList.size(); i++) {
                DynamicObject entry = (DynamicObject) requestEntryList.get(i);
                Object billEntryId = RequestBillHelper.getEntryId(stdRequestBill, entry);
                DynamicObjectCollection recordList = ReserveRecordHandler.getReserveData(billId, billEntryId);
                // 设置数量
                if (recordList != null) {
                    setEntryQtyField(entry, recordList);
                }
            }
        }
    }

    /**
     * 设置需求分录上数量字段的值：基本数量、数量、辅助单位数量。
     *
     * @param entry   需求单据分录
     * @param records 预留数据
     */
    private static void setEntryQtyField(DynamicObject entry, DynamicObjectCollection records) {
        try (TraceSpan batchSpan = Tracer.create("ReserveService", "setEntryQtyField")) {
            // Precondition: base_qty, qty and aux_qty must be non-null BigDecimals, because they
            // are cast and compared directly.
            BigDecimal baseQty = (BigDecimal) entry.get("base_qty");
            BigDecimal qty = (BigDecimal) entry.get("qty");
            BigDecimal qty2nd = (BigDecimal) entry.get("aux_qty");
            Map<String, BigDecimal> summaryQtyMap = getSummaryQtyMap(records);
            BigDecimal summaryBaseQty = summaryQtyMap.get("summaryBaseQty");
            BigDecimal summaryQty = summaryQtyMap.get("summaryQty");
            BigDecimal summaryQty2nd = summaryQtyMap.get("summaryQty2nd");
            // Any of the three reserved totals above the entry quantity aborts with the
            // over-reservation error. Equal totals pass and leave the entry at zero.
            if (summaryBaseQty.compareTo(baseQty) > 0 || summaryQty.compareTo(qty) > 0 || summaryQty2nd.compareTo(qty2nd) > 0) {
                String msg = ResUtil.formatMsg(ResManager.loadKDString("超额预留", "ReserveRecordHandler_5", "mpscmm-mscommon-reserve", new Object[0]), "ReserveRecordHandler_5");
                throw new KDBizException(msg);
            }
            // Example: an entry of 10, 5 and 0 with records totalling 4, 2 and 0 ends at 6, 3 and
            // 0 for base, quantity and second-unit quantity.
            BigDecimal avaBaseQty = baseQty.subtract(summaryBaseQty);
            BigDecimal avaQty = qty.subtract(summaryQty);
            BigDecimal avaQty2nd = qty2nd.subtract(summaryQty2nd);
            entry.set("base_qty", avaBaseQty);
            entry.set("qty", avaQty);
            entry.set("aux_qty", avaQty2nd);
        }
    }

    /**
     * Sums base_qty, qty and qty2nd over the records under the keys summaryBaseQty, summaryQty and
     * summaryQty2nd. An empty collection gives three zeros. The record field is qty2nd, while
     * setEntryQtyField reads aux_qty on the entry.
     */
    private static Map<String, BigDecimal> getSummaryQtyMap(DynamicObjectCollection records) {
        try (TraceSpan batchSpan = Tracer.create("ReserveService", "getSummaryQtyMap")) {
            Map<String, BigDecimal> summaryQtyMap = new HashMap<>(3);
            BigDecimal summaryBaseQty = BigDecimal.ZERO;
            BigDecimal summaryQty = BigDecimal.ZERO;
            BigDecimal summaryQty2nd = BigDecimal.ZERO;
            for (DynamicObject record : records) {
                BigDecimal baseQty = record.getBigDecimal("base_qty");
                BigDecimal qty = record.getBigDecimal("qty");
                BigDecimal qty2nd = record.getBigDecimal("qty2nd");
                summaryBaseQty = summaryBaseQty.add(baseQty);
                summaryQty = summaryQty.add(qty);
                summaryQty2nd = summaryQty2nd.add(qty2nd);
            }
            summaryQtyMap.put("summaryBaseQty", summaryBaseQty);
            summaryQtyMap.put("summaryQty", summaryQty);
            summaryQtyMap.put("summaryQty2nd", summaryQty2nd);
            return summaryQtyMap;
        }
    }

    /**
     * 提供给使用单据预留进行相关业务释放数据 <br>
     *
     * @param billName        单据标识
     * @param ids             单据id
     * @return 结果
     */
    public static OperationResult doAuditReleaseReserve(String billName, String ids) {
        // Passes the ReleaseReserved service key with no operation name, false and no entry ids.
        // It does not set the thread operation name.
        String releaseReserved = "ReleaseReserved";
        return ReleaseHelper.reserveReleaseByBill(billName, ids, null, releaseReserved, null, false, null);
    }

    /**
     * 提供给使用单据预留进行相关业务释放数据 <br>
     *
     * @param billName        单据标识
     * @param ids             单据id
     * @param opName          操作名称
     * @return 结果
     */
    public static OperationResult doAuditReleaseReserveOp(String billName, String ids , String opName) {
        String releaseReserved = "ReleaseReserved";
        // Same call as doAuditReleaseReserve, except that the operation name is passed on.
        // dealReserveForInvCheck uses it with the balance-update operation.
        return ReleaseHelper.reserveReleaseByBill(billName, ids, null, releaseReserved, opName, false, null);
    }

    /**
     * 使用单据预留进行相关业务释放数据
     *
     * @param billName        单据标识
     * @param ids             单据id
     * @param entryIds        单据分录id
     * @return 结果
     */
    public static OperationResult releaseReserve(String billName, String ids, String entryIds) {
        String releaseReserved = "ReleaseReserved";
        // Unlike the audit variants, this one sets a default thread name, passes true and forwards
        // the entry ids to ReleaseHelper.
        if (ThreadCache.get("ReserveOpName") == null) {
            ThreadCache.put("ReserveOpName","Extension");
        }
        return ReleaseHelper.reserveReleaseByBill(billName, ids, null, releaseReserved, null, true, entryIds);
    }

    /**
     * 使用终止关闭时的释放接口 <br>
     *
     * @param billName            单据标识
     * @param ids                 单据id
     * @param opName              操作名称
     * @return 结果
     */
    public static OperationResult terminalReleaseReserve(String billName, List<Object> ids, String opName) {
        OperationResult result = new OperationResult();
        String tmlReleaseReserve = "TmlReleaseReserve";
        //终止校验是否可用释放
        if (opName != null) {
            ids = ReserveServiceCfgFilterHelper.canReserveBillIds(tmlReleaseReserve, ids.toArray(new Long[]{}), billName,
                    opName);
        }
        // An empty id list, whether given so or left after filtering, returns at once without a
        // transaction or query.
        if (ids.size() == 0) {
            return result;
        }
        // Errors inside are not rethrown. The transaction is marked for rollback and the message
        // goes into the returned result, so callers must check isSuccess.
        try (TXHandle tx = TX.requiresNew("terminalReleaseReserve")) {
            try {
                Set<Object> idSet = new HashSet<Object>(ids.size());
                idSet.addAll(ids);
                // Records match when the bill is either the demand side (bill_obj and bill_id) or
                // the supply side (bal_obj and bal_id). Only records still holding base_qty above
                // zero are released. The set removes duplicate ids.
                QFilter qFilter = new QFilter("bill_obj", "=", billName).and(new QFilter("bill_id", "in", idSet.toArray()))
                        .and(new QFilter("base_qty", ">", BigDecimal.ZERO));
                QFilter qFilterSup = new QFilter("bal_obj", "=", billName).and(new QFilter("bal_id", "in", idSet.toArray()))
                        .and(new QFilter("base_qty", ">", BigDecimal.ZERO));
                qFilter = qFilter.or(qFilterSup);
                DataSet reserveRecord = QueryServiceHelper.queryDataSet("ReserveService:doReleaseReserve4Close", "msmod_reserve_record",
                        "id,bill_id,bill_obj,billentry_id,base_qty,qty,qty2nd,billentry_seq,bal_obj,bal_id,bill_no,aggregateid", qFilter.toArray(),
                        null);
                // 生成释放数据
                releaseRecordByFilter(opName, reserveRecord);
            } catch (Exception e) {
                tx.markRollback();
                result.setSuccess(false);
                result.setMessage(e.getMessage());
            }
        }
        return result;
    }

    /**
     * Each remaining reservation row becomes an endrelease release record that carries the row's
     * full remaining quantities. The whole outstanding reservation is released, not a part of it.
     */
    private static void releaseRecordByFilter(String opName, DataSet reserveRecord) {
        MainEntityType dt = MetadataServiceHelper.getDataEntityType("msmod_release_record");
        List<DynamicObject> releaseList = new ArrayList<>(16);
        while (reserveRecord.hasNext()) {
            Row next = reserveRecord.next();
            DynamicObject obj = (DynamicObject) dt.createInstance();
            obj.set("reserve_record", next.get("id"));
            obj.set("bill_obj", next.get("bill_obj"));
            obj.set("entryid", next.get("billentry_id"));
            obj.set("billid", next.get("bill_id"));
            obj.set("billno", next.get("bill_no"));
            obj.set("balid", next.get("bal_id"));
            obj.set("balobj", next.get("bal_obj"));
            obj.set("base_qty", next.get("base_qty"));
            obj.set("qty", next.get("qty"));
            obj.set("qty2nd", next.get("qty2nd"));
            obj.set("op", opName);
            obj.set("release_type", "endrelease");
            obj.set("aggregateid", next.getLong("aggregateid"));
            releaseList.add(obj);
        }
        // 释放数量
        if (ThreadCache.get("ReserveOpName") == null && opName != null) {
            ThreadCache.put("ReserveOpName",opName);
        }
        ThreadCache.put("ReserveOpType","terminalrelease");
        ReserveRecordHandler.reserveReleaseQty(releaseList);
    }

    /**
     * Public name for the un-release in normal mode. The private worker is called with rollback
     * mode off.
     */
    public static OperationResult UnAuditUnReleaseReserve(String billName, String ids, boolean checkNegative , String opName) {
        return unReleaseReServe(billName, ids, checkNegative, opName,false);
    }

    /**
     * 供应单据为退转供应时仓库数据回滚
     * @param billName
     * @param ids
     * @return
     */
    public static OperationResult unReleaseReServeForRollback(String billName, String ids, boolean checkNegative , String opName) {
        // Rollback mode limits the un-release to endrelease records created by a terminal release.
        // removeAllReserveByBillRollBack uses it with negative-stock checking off.
        return unReleaseReServe(billName, ids, checkNegative, opName,true);
    }

    /**
     * 提供给使用单据预留进行相关业务释放数据  反操作 <br>
     *
     * @param billName            单据标识
     * @param ids                 单据id
     * @param checkNegative       是否控制负库存
     * @param opName              操作名称
     * @return 结果
     */
    private static OperationResult unReleaseReServe(String billName, String ids, boolean checkNegative , String opName,boolean isRollBack) {
        OperationResult result = new OperationResult();
        // TmlUnReleaseReserve is the service configuration key that the operation filter checks
        // when opName is present.
        String unReleaseReserved = "TmlUnReleaseReserve";
        if (ThreadCache.get("ReserveOpName") == null) {
            ThreadCache.put("ReserveOpName","Extension");
        }
        try (TXHandle tx = TX.requiresNew("MpsReserveService-TmlUnReleaseReserve")) {
            try {
                // ids is a JSON array of longs. For example, "[101,102]" parses to {101, 102}.
                // Arrays.asList gives a fixed-size list over that array.
                Long[] idArr = JSON.parseObject(ids, Long[].class);
                List<Object> idArrList = Arrays.asList(idArr);
                if (opName != null) {
                    idArrList = ReserveServiceCfgFilterHelper.canReserveBillIds(unReleaseReserved, idArr, billName, opName);
                    // When no id passes the configuration filter, the method returns the untouched
                    // result from inside the transaction, so nothing is written.
                    if (idArrList.size() == 0) {
                        return result;
                    }
                }
                // Rollback mode reads only endrelease records through matchUnReleaseRecord2 and
                // passes true as the last argument. The normal path reads all active release
                // records of the ids and passes false.
                if (isRollBack) {
                    ReserveRecordHandler.unReleaseReserveQty(matchUnReleaseRecord2(idArrList), checkNegative, true);
                    return result;
                }
                ReserveRecordHandler.unReleaseReserveQty(matchUnReleaseRecord(idArrList, billName), checkNegative, false);
            } catch (Exception e) {
                tx.markRollback();
                result.setSuccess(false);
                result.setMessage(getMsgReserveServiceReverseFailOp() + e.getMessage());
            }
        }
        return result;
    }

    /**
     * 提供给使用单据预留进行相关业务释放数据  反操作 <br>
     *
     * @param billName            单据标识
     * @param ids                 单据id
     * @param opName              操作名称
     * @return 结果
     */
    public static OperationResult unReleaseReserve(String billName, String ids, String opName) {
        // Only the type is set here. The operation name stays whatever the caller, for example
        // dealReserveForInvCheck, has already put on the thread.
        ThreadCache.put("ReserveOpType","unrelease");
        OperationResult result = new OperationResult();
        String unReleaseReserved = "UnReleaseReserved";
        try (TXHandle tx = TX.requiresNew("MpsReserveService-unReleaseReserve")) {
            try {
                Long[] idArr = JSON.parseObject(ids, Long[].class);
                List<Object> idArrList = Arrays.asList(idArr);
                if (opName != null) {
                    idArrList = ReserveServiceCfgFilterHelper.canReserveBillIds(unReleaseReserved, idArr, billName, opName);
                    if (idArrList.size() == 0) {
                        return result;
                    }
                }
                // Negative stock is not checked on this path, unlike
                // UnAuditUnReleaseReserve(billName, ids), which passes true.
                ReserveRecordHandler.unReleaseReserveQty(matchUnReleaseRecord(idArrList, billName), false, false);
            } catch (Exception e) {
                tx.markRollback();
                result.setSuccess(false);
                result.setMessage(getMsgReserveServiceReverseFailOp() + e.getMessage());
                // The result is filled and then a KDBizException with the same text is thrown, so
                // a failure reaches the caller as an exception after the rollback mark.
                throw new KDBizException(getMsgReserveServiceReverseFailOp() + e.getMessage());
            }
        }
        return result;
    }

    public static OperationResult UnAuditUnReleaseReserve(String billName, String ids) {
        // Two-argument form: negative stock is checked and no operation filter is applied.
        return UnAuditUnReleaseReserve(billName, ids, true, null);
    }


    /**
     * 释放反向操作，根据单据id找到释放数据
     *
     * @param idArrList
     * @param billName
     */
    public static List<DynamicObject> matchUnReleaseRecord(List<Object> idArrList, String billName) {
        // 获取到释放记录
        List<DynamicObject> releaseList = new ArrayList<>(idArrList.size());
        // Release records whose deletestatus is "1" are skipped. That flag marks data already
        // reversed: unReleaseReserveRollBack reads such rows and sets them back to "0", and
        // deleteUnReleaseData purges them.
        QFilter qFilter = new QFilter("billid", "in", idArrList);
        qFilter = qFilter.and("deletestatus", "!=", "1");
        DynamicObject[] releaseRecordList = BusinessDataServiceHelper.load("msmod_release_record",
                "reserve_record,bill_obj,billid,entryid,base_qty,qty,qty2nd,op,release_type,creater,create_date,deletestatus,billno,balobj,balid,aggregateid",
                qFilter.toArray());
        // 释放数量
        releaseList.addAll(Arrays.asList(releaseRecordList));
        return releaseList;
    }

    /**
     * 反操作释放(供应记录退转供应时回滚仓库数据)，根据单据id找到释放数据
     *
     * @param idArrList
     */
    private static List<DynamicObject> matchUnReleaseRecord2(List<Object> idArrList) {
        // 获取到释放记录
        List<DynamicObject> releaseList = new ArrayList<>(idArrList.size());
        QFilter qFilter = new QFilter("billid", "in", idArrList);
        qFilter = qFilter.and("deletestatus", "!=", "1");
        // Beyond the active-record filter, only endrelease rows qualify, which are the rows
        // terminal releases and replacement releases write.
        qFilter = qFilter.and("release_type", "=", "endrelease");
        DynamicObject[] releaseRecordList = BusinessDataServiceHelper.load("msmod_release_record",
                "reserve_record,bill_obj,billid,entryid,base_qty,qty,qty2nd,op,release_type,creater,create_date,deletestatus,billno,balobj,balid,aggregateid",
                qFilter.toArray());
        // 释放数量
        releaseList.addAll(Arrays.asList(releaseRecordList));
        return releaseList;
    }

    /**
     * 删除对应预留记录
     *
     * @param billName
     * @param ids
     * @param opName
     */
    public static void unAutoReserve(String billName, List<Object> ids, String opName) {
        // Errors are logged and the transaction is rolled back, but nothing is thrown or returned,
        // so the caller cannot tell a failed removal from a successful one.
        try (TXHandle tx = TX.requiresNew("ReserveService-unAutoReserve")) {
            try {
                delReserveRecord(billName, ids, opName);
            } catch (Exception e) {
                logger.error(e.getMessage());
                tx.markRollback();
            }
        }
    }

    /**
     * 删除对应预留记录，并删除指定的操作记录
     *
     * @param recordId
     * @param billName
     * @param ids
     * @param opName
     */
    public static void unAutoReserve(Long recordId, String billName, List<Object> ids, String opName) {
        // The marker row is deleted in the same transaction as the reservation removal. If removal
        // fails, the marker stays for reservePollingTask.
        try (TXHandle tx = TX.requiresNew("ReserveService-unAutoReserve")) {
            try {
                delReserveRecord(billName, ids, opName);
                QFilter qFilter = new QFilter("id", "=", recordId);
                DeleteServiceHelper.delete("msmod_release_op", qFilter.toArray());
            } catch (Exception e) {
                logger.error(e.getMessage());
                tx.markRollback();
            }
        }
    }

    /**
     * With an operation name, the ids are first filtered through the MpsUnAutoReserve
     * configuration, and an empty result ends the call. The remaining ids are deduplicated and
     * removed by bill id alone; billName is used only for the filter.
     */
    private static void delReserveRecord(String billName, List<Object> ids, String opName) {
        String mpsUnAutoReserve = "MpsUnAutoReserve";
        if (opName != null) {
            ids = ReserveServiceCfgFilterHelper.canReserveBillIds(mpsUnAutoReserve, ids.toArray(new Long[ids.size()]), billName, opName);
            if (ids.size() == 0) {
                return;
            }
        }
        Set<Object> idSet = new HashSet<Object>(ids.size());
        idSet.addAll(ids);
        ReserveRecordHandler.batchReserveRemoveByBillId(idSet);
    }

    /**
     * 根据预留记录id删除预留记录
     *
     * @param ids
     */
    public static void removeReserveRecordByRecordId(List<Object> ids) {
        // Nothing is removed when no record matches. No transaction is opened here, so the removal
        // runs in the caller's transaction context.
        QFilter filter = new QFilter("id", "in", ids);
        DynamicObjectCollection recordList = ReserveRecordHelper.queryReserveRecordList(filter);
        if (!recordList.isEmpty()) {
            ReserveRecordHandler.reserveRemoveByRecordList(recordList);
        }
    }

    /**
     * 需求单据自动预留<br/>
     *
     * @param billName 单据标识
     * @param ids      单据主键id
     * @return 结果
     */
    public static OperationResult autoReserveByIds(String billName, List<Object> ids) {
        // The default operation name "Extension" is set only if the caller has not set one.
        if (ThreadCache.get("ReserveOpName") == null) {
            ThreadCache.put("ReserveOpName","Extension");
        }
        // Full bills are loaded by id with the entity type of billName. Ids that do not load are
        // simply absent from the array handed to autoReserve.
        DynamicObject[] requestBillArray = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(billName));
        return ReserveHelper.autoReserve(billName, requestBillArray);
    }

    /**
     * 自动预留动态对象<br/>
     *
     * @param billName     单据标识
     * @param requestBill  需求单据
     * @return 结果
     */
    public static OperationResult autoReserveByDynamicObject(String billName, DynamicObject requestBill) {
        // Wraps the single bill in an array so it follows the same autoReserve path as batches.
        return ReserveHelper.autoReserve(billName, new DynamicObject[]{requestBill});
    }

    /**
     * 需求单据自动预留<br/>
     *
     * @param billName         单据标识
     * @param requestBillList  需求单实体数组
     * @return 结果
     */
    public static OperationResult autoReserve(String billName, DynamicObject[] requestBillList) {
        return ReserveHelper.autoReserve(billName, requestBillList);
    }

    /**
     * 需求单据自动预留预测<br/>
     *
     * @param billName 单据标识
     * @param requestBillList      需求单实体数组
     * @return 结果
     */
    public static List<BillReserveResult> autoReservePredict(String billName, DynamicObject[] requestBillList) {
        return ReserveHelper.autoReservePredict(billName, requestBillList);
    }

    /**
     * 需求单据自动预留预测<br/>
     * 返回对应的json串，具体数据的返回需要再解析
     *
     * @param billName         单据标识
     * @param requestBillList  需求单据数组
     * @return 结果
     */
    public static String autoReservePredictStr(String billName, DynamicObject[] requestBillList) {
        // Same prediction as autoReservePredict, serialized with SerializationUtils for callers
        // that want a string.
        return SerializationUtils.toJsonString(ReserveHelper.autoReservePredict(billName, requestBillList));
    }

    /**
     * 需求单据保存预留替换
     *
     * @param billName 单据标识
     * @param ids      单据主键id
     */
    public static void reserveReplace(String billName, List<Object> ids) {
        try (TXHandle tx = TX.requiresNew("MpsReserveService-reserveReplace")) {
            try {
                String reserveReplace = "ReserveReplace";
                BusinessDataServiceHelper.loadFromCache(ids.toArray(), billName);
                //是否可以预留
                List<Object> idsList = ReserveServiceCfgFilterHelper.canReserveBillIds(reserveReplace, ids.toArray(new Long[]{}), billName, null);
                if (idsList.size() == 0) {
                    return;
                }
                //预留替换
                ReserveReplaceHelper.reserveReplace(billName, idsList);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }
    /**
     * 获取操作失败的提示信息。
     *
     * @return 预留释放反向操作失败。
     */
    private static String getMsgReserveServiceReverseFailOp() {
        return ResManager.loadKDString("预留释放反向操作失败。", "MpsReserveService_1", "mpscmm-mscommon-reserve",
                new Object[0]);
    }

    /**
     * 手动执行 页面弹出界面
     *
     * @param billName     单据标识
     * @param billId       单据id
     * @param billEntryIds 单据分录id
     * @param formView
     * @return 结果
     */
    public static OperationResult doManualReserveService(String billName, String billId, String billEntryIds, IFormView formView) {
        // The returned result is new and says nothing about what the user does in the form. The
        // form only receives the bill name, bill id and entry ids as custom parameters and opens
        // modally in the given view.
        OperationResult result = new OperationResult();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParam("billName", billName);
        showParameter.setCustomParam("billId", billId);
        showParameter.setCustomParam("billEntryIds", billEntryIds);
        showParameter.setFormId("msmod_manual_select");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        formView.showForm(showParameter);
        return result;
    }

    /**
     * 自动释放预留记录
     *
     */
    public static void autoReleaseReserveRecord() {
        AutoTaskHelper.autoReleaseReserveRecord();
    }

    /**
     * 检查需求维度是否存在于聚合维度
     * @param qFilters
     * @return
     */
    public static List<String> checkDimRange(List<QFilter> qFilters) {
        // Each filter property is translated through the inventory-balance map. The translated
        // value goes into dimList, and its further translation through the aggregate map goes into
        // the returned selection list.
        List<String> selColList = new ArrayList<>(16);
        Map<String, String> invColMap = ColsMapHelper.findBillColMaps("im_inv_realbalance", "msmod_std_inv_field")
                .getBillColMap();
        Map<String, String> aggColMap = ColsMapHelper.findBillColMaps("msmod_reserveaggre", "msmod_std_inv_field")
                .getBalColMap();

        List<String> dimList = new ArrayList<>(qFilters.size());

        for (QFilter qFilter : qFilters) {
            selColList.add(aggColMap.get(invColMap.get(qFilter.getProperty())));
            dimList.add(invColMap.get(qFilter.getProperty()));
        }

        // The configured aggregate fields are translated the other way, through the aggregate map
        // and then the inventory map, so both lists hold names of the same kind.
        List<String> aggregateField = ReserveAggregateHelper.getAggregateField();
        List<String> aggDimList = new ArrayList<>(aggregateField.size());
        for (String colString : aggregateField) {
            String dim = invColMap.get(aggColMap.get(colString));
            aggDimList.add(dim);
        }

        // If any filter dimension is missing from the translated aggregate dimensions, an empty
        // list is returned. Otherwise the list holds one aggregate column per filter, in filter
        // order, and an entry can be null when a mapping is missing.
        if (!aggDimList.containsAll(dimList)) {
            return new ArrayList<String>(16);
        }
        return selColList;
    }

    /**
     * 查询聚合或单据的可用量  备注：查询结果以JSON方式返回
     *
     * @param barNumber    查询实体
     * @param params        查询参数，字段=值，且支持in，没有就不写
     * @return 结果
     */
    public static String getInventoryAvbQty(String barNumber, Map<String, Object> params) {
        // Same lookup as getInvAvbQty, with the result object serialized to JSON for string-based
        // callers.
        InventorySearchResult result = getInvAvbQty(barNumber, params);
        return SerializationUtils.toJsonString(result);
    }

    /**
     * 查询聚合或单据的可用量
     *
     * @param barNumber
     *            查询实体，可为聚合或单据
     * @param params
     *            查询参数，字段 = 值，值是集合时为in，键支持多级属性如material.id等。
     * @return 结果
     */
    public static InventorySearchResult getInvAvbQty(String barNumber, Map<String, Object> params) {
        // An empty map fails fast with "params is null." and no query is made.
        if (params.size() == 0) {
            InventorySearchResult result = new InventorySearchResult();
            result.setSuccess(false);
            result.setErrMsg("params is null.");
            return result;
        }
        Map<String, Object> aggregateCfg = ReserveAggregateHelper.getAggregateConfig();
        // Once aggregation is initialised, the select list is built from msmod_reserveaggre
        // whatever barNumber is. barNumber then only appears as the barobj filter value.
        boolean isAggregateInit = (boolean) aggregateCfg.get("isAggregateInit");
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(barNumber);
        if (isAggregateInit) {
            mainEntityType = EntityMetadataCache.getDataEntityType("msmod_reserveaggre");
        }
        // 这里只会查询单层，字段都是只取单层
        Map<String, IDataEntityProperty> dataMap = mainEntityType.getFields();
        // The select list is every top-level field name followed by id. For fields a and b it is
        // "a,b,id". Nested entries are not selected.
        StringBuilder selectColSb = new StringBuilder();
        for (String field : dataMap.keySet()) {
            selectColSb.append(field).append(',');
        }
        // 单独追加id字段
        selectColSb.append("id");
        InventorySearchResult result;
        if (isAggregateInit) {
            result = getAggregateInventoryAvbQty(barNumber, params, aggregateCfg, selectColSb.toString());
            // barNumber is replaced so the high-hot merge adjusts the aggregate rows that were
            // actually returned.
            barNumber = "msmod_reserveaggre";
        } else {
            result = getDetailInventoryAvbQty(barNumber, params, selectColSb.toString());
        }
        mergeQtyForHighHotSearch(barNumber, result);
        return result;
    }

    /**
     * 合并高热物料数量
     * @param barNumber 根据实体标识
     * @param result
     */
    private static void mergeQtyForHighHotSearch(String barNumber, InventorySearchResult result) {
        // The merge runs only on success, so an error result goes back without any collection
        // access.
        if (result.isSuccess()) {
            ReserveHelper.mergeQtyForHighHot(barNumber, result.getCol());
        }
    }

    /**
     *
     * @param barNumber
     *            查询实体
     * @param params
     *            查询参数，字段 = 值，值是集合时为in，键支持多级属性如material.id等。
     * @param aggregateCfg
     *            聚合配置
     * @param selectCols
     *            查询字段
     * @return 结果
     */
    private static InventorySearchResult getAggregateInventoryAvbQty(String barNumber, Map<String, Object> params,
            Map<String, Object> aggregateCfg, String selectCols) {
        InventorySearchResult result = new InventorySearchResult();
        // 单据字段Map
        Map<String, String> aggBalMap = ColsMapHelper.findBillColMaps("msmod_reserveaggre", "msmod_std_inv_field")
                .getBalColMap();
        ColsMap colsMap = ColsMapHelper.findBillColMaps("msmod_reserveaggre", "msmod_std_inv_field");
        Map<String, String> billColMap = colsMap.getBillColMap();
        List<String> aggregateField = (List<String>) aggregateCfg.get("aggregateField");
        // Every query starts from barobj = barNumber, so only aggregate rows built from that
        // entity can match.
        QFilter aggFilter = new QFilter("barobj", "=", barNumber);
        StringBuilder errFieldSb = new StringBuilder();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            String oldKey = param.getKey();
            // A dotted key such as material.number is validated by its first segment only. The
            // rest of the path is carried into the translated key.
            String[] oldKeyArr = oldKey.split("\\.");
            // 字段要在实体内，在配置好的聚合字段内。
            if (oldKeyArr.length > 1) {
                oldKey = oldKeyArr[0];
            }
            // id 特殊处理
            if ("id".equals(oldKey)
                    || (billColMap.get(oldKey) != null && aggregateField.contains(billColMap.get(oldKey)))) {
                String actKey = aggBalMap.get(billColMap.get(oldKey));
                // 扩展了属性查询。
                if (oldKeyArr.length > 1) {
                    // Example: if material maps to standard field S and S to aggregate column C,
                    // the key material.number becomes C.number.
                    actKey = param.getKey().replace(oldKey + ".", actKey + ".");
                }
                // id 在聚合中的查询
                if ("id".equals(oldKey)) {
                    actKey = "id";
                }
                // 是否为集合，左右都转化为一致的字段
                if (param.getValue() instanceof Collection) {
                    aggFilter = aggFilter.and(actKey, "in", param.getValue());
                } else {
                    aggFilter = aggFilter.and(actKey, "=", param.getValue());
                }
            } else {
                errFieldSb.append(oldKey).append(',');
            }
        }
        // One rejected key fails the whole call. The message lists every rejected key followed by
        // a comma, and no query runs.
        if (errFieldSb.length() > 0) {
            result.setSuccess(false);
            result.setErrMsg(StringUtils.join(
                    new String[] { ResManager.loadKDString("查询字段必须在总量维度中，且在预留供应模型的映射配置中已配置：",
                            "ReserveService_6", "mpscmm-mscommon-reserve", new Object[0]),
                            errFieldSb.toString() }));
        } else {
            // Here the query is not wrapped in try/catch, so a query exception reaches the caller.
            // The detail path catches it instead.
            DynamicObjectCollection col = QueryServiceHelper.query("msmod_reserveaggre", selectCols,
                    new QFilter[] { aggFilter });
            result.setSuccess(true);
            result.setCol(col);
        }
        return result;
    }

    /**
     * 聚合汇总关闭后的明细可用量计算
     * @param barNumber
     * @param params
     * @param selectCols
     * @return
     */
    private static InventorySearchResult getDetailInventoryAvbQty(String barNumber, Map<String, Object> params,
            String selectCols) {
        InventorySearchResult result = new InventorySearchResult();
        // The detail search always requires baseqty above zero, so empty balance rows are never
        // returned.
        QFilter qFilter = new QFilter("baseqty", ">", 0);
        for (Map.Entry<String, Object> param : params.entrySet()) {
            // Keys are used as written, with no mapping, so they must be field names (dotted paths
            // allowed) of the queried entity.
            String actKey = param.getKey();
            if (param.getValue() instanceof Collection) {
                qFilter = qFilter.and(actKey, "in", param.getValue());
            } else {
                qFilter = qFilter.and(actKey, "=", param.getValue());
            }
        }
        // Query failures are turned into a failed result with the exception message.
        try {
            DynamicObjectCollection col = QueryServiceHelper.query(barNumber, selectCols, new QFilter[] { qFilter });
            result.setSuccess(true);
            result.setCol(col);
        } catch (Exception e) {
            result.setSuccess(false);
            result.setErrMsg(e.getMessage());
        }
        return result;
    }

    /**
     * 根据供应信息查询可用量
     * @param balNumber
     *            查询实体
     * @param params
     *            查询参数，字段 = 值，键支持多级属性如material.id等。
     * @return 结果
     */
    public static InventorySearchResult getInvQtyByBal(String balNumber, Map<String, Object> params) {
        // Same empty-parameter rule as getInvAvbQty.
        if (params.size() == 0) {
            InventorySearchResult result = new InventorySearchResult();
            result.setSuccess(false);
            result.setErrMsg("params is null.");
            return result;
        }
        // Unlike getInvAvbQty, the aggregation setting is ignored: the given supply entity itself
        // is always queried through the detail path.
        Map<String, IDataEntityProperty> dataMap = EntityMetadataCache.getDataEntityType(balNumber).getFields();
        StringBuilder selectColSb = new StringBuilder();
        for (String field : dataMap.keySet()) {
            selectColSb.append(field).append(',');
        }
        // 单独追加id字段
        selectColSb.append("id");
        InventorySearchResult result = getDetailInventoryAvbQty(balNumber, params, selectColSb.toString());
        mergeQtyForHighHotSearch(balNumber, result);
        return result;
    }

    /**
     * 根据供应信息查询可用量
     * @param balNumber 供应实体
     * @param params 过滤参数
     * @return 可用量的字符串信息
     */
    public static String getInvQtyStrByBal(String balNumber, Map<String, Object> params) {
        // JSON form of getInvQtyByBal.
        return SerializationUtils.toJsonString(getInvQtyByBal(balNumber, params));
    }

    /**
     * 查询当前实体的预留记录信息
     *
     * @param billNumber
     *            查询标识：bill_id、bal_id或reserveobj
     * @param params
     *            单据id和单据分录id
     * @return 结果
     */
    public static String getReserveRecord(String billNumber, Map<Long, Set<Long>> params) {
        InventorySearchResult result = new InventorySearchResult();
        // An unknown key returns a failed result with a null collection as JSON instead of
        // throwing, unlike reserveRemoveBySourceObj.
        if (!billNumberList.contains(billNumber)) {
            result.setCol(null);
            result.setSuccess(false);
            result.setErrMsg(ResManager.loadKDString("请按需求ID（bill_id）、按供应ID（bal_id）、按对象ID（reserveobj）传入正确的标识。",
                    "ReserveTotalEditPlugin_8", "mpscmm-mscommon-reserve", new Object[0]));
            return SerializationUtils.toJsonString(result);
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("msmod_reserve_record");
        // 这里只会查询单层，字段都是只取单层
        Map<String, IDataEntityProperty> dataMap = mainEntityType.getFields();
        StringBuilder selectColSb = new StringBuilder();
        for (String field : dataMap.keySet()) {
            selectColSb.append(field).append(',');
        }
        // 单独追加id字段
        selectColSb.append("id");
        // params maps a bill id to the set of its entry ids, or to null to mean the whole bill.
        QFilter qfilter = getQfilter(billNumber, params);
        // Query errors are returned inside the JSON result, not thrown.
        try {
            DynamicObjectCollection reserveRecord = QueryServiceHelper.query("msmod_reserve_record",
                    selectColSb.toString(), qfilter.toArray());
            result.setCol(reserveRecord);
            result.setSuccess(true);
        } catch (Exception e) {
            result.setSuccess(false);
            result.setErrMsg(e.getMessage());
        }
        return SerializationUtils.toJsonString(result);
    }

    /**
     * 根据预留记录来源对象、来源单据id删除预留记录
     *
     * @param billNumber  预留单据来源
     * @param params 单据id和单据分录id
     */
    public static void reserveRemoveBySourceObj(String billNumber, Map<Long, Set<Long>> params) {
        InventorySearchResult result = new InventorySearchResult();
        if (!billNumberList.contains(billNumber)) {
            // Here an unknown key throws before any query.
            throw new KDBizException(ResManager.loadKDString("请按需求ID（bill_id）、按供应ID（bal_id）、按对象ID（reserveobj）传入正确的标识。", "ReserveTotalEditPlugin_8", "mpscmm-mscommon-reserve", new Object[0]));
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("msmod_reserve_record");
        // 这里只会查询单层，字段都是只取单层
        Map<String, IDataEntityProperty> dataMap = mainEntityType.getFields();
        StringBuilder selectColSb = new StringBuilder();
        for (String field : dataMap.keySet()) {
            selectColSb.append(field).append(',');
        }
        // 单独追加id字段
        selectColSb.append("id");
        QFilter qfilter = getQfilter(billNumber, params);
        // The records are read before the new transaction opens. Only the removal runs in it, so
        // it commits apart from the caller's transaction.
        DynamicObjectCollection reserveRecord = QueryServiceHelper.query("msmod_reserve_record", selectColSb.toString(), qfilter.toArray());
        try (TXHandle tx = TX.requiresNew("reserveRemoveBySourceObj")) {
            if (!reserveRecord.isEmpty()) {
                ReserveRecordHandler.reserveRemoveByRecordList(reserveRecord);
            }
        }
    }

    /**
     * Every key becomes a bill id, and every non-null value set adds its entry ids. Example:
     * {1:{11,12}, 2:null} gives bill_id in {1,2} with billentry_id in {11,12}.
     */
    private static QFilter getQfilter(String billNumber, Map<Long, Set<Long>> params) {
        Set<Long> billIdSet = new HashSet<>(params.size());
        Set<Long> billEntryIdSet = new HashSet<>(params.size());
        for (Map.Entry<Long, Set<Long>> param : params.entrySet()) {
            if (param.getValue() == null) {
                billIdSet.add(param.getKey());
            } else {
                billIdSet.add(param.getKey());
                billEntryIdSet.addAll(param.getValue());
            }
        }
        QFilter qFilter = new QFilter(billNumber, "in", billIdSet);
        // Entry ids are pooled across bills, not paired with their bill. For the reserveobj key,
        // entry ids add no condition at all.
        if (billEntryIdSet.size() > 0) {
            if (RESBILLNUMBER.equals(billNumber)) {
                qFilter.and("billentry_id", "in", billEntryIdSet);
            } else if (SUPBILLNUMBER.equals(billNumber)) {
                qFilter.and("bal_entryid", "in", billEntryIdSet);
            }
        }
        // Only records still holding base quantity match, so released or emptied records are not
        // returned or removed.
        qFilter.and("base_qty", ">", 0);
        return qFilter;
    }

    /**
     * 用于单据间的批量需求替换
     * @param paramCol 替换参数列表
     */
    public static void reserveReplaceInter(List<Map<String, Object>> paramCol) {
        // Each map must hold recordId and supId as Long, supObj as String, and base_qty. The
        // release builder also reads transBill, transBillId, transBillEntryId, qty and qty2nd.
        List<Long> recordId = new ArrayList<>(paramCol.size());
        for (Map<String, Object> stringObjectMap : paramCol) {
            recordId.add((Long) stringObjectMap.get("recordId"));
        }
        // 转供应相关信息
        Map<String, Set<Long>> supInfoMap = new HashMap<>(8);
        for (Map<String, Object> stringObjectMap : paramCol) {
            Set<Long> idSet = supInfoMap.get(stringObjectMap.get("supObj"));
            if (idSet == null) {
                idSet = new HashSet<>(8);
                supInfoMap.put((String) stringObjectMap.get("supObj"), idSet);
            }
            if (idSet != null) {
                idSet.add((Long) stringObjectMap.get("supId"));
            }
        }
        QFilter qFilter = new QFilter("id", "in", recordId.toArray());
        // The records are read twice: as objects keyed by id, for the quantity check and for
        // building the new records, and as a DataSet streamed by the release builder.
        Map<Object, DynamicObject> recordDynaMap = BusinessDataServiceHelper.loadFromCache("msmod_reserve_record", qFilter.toArray());
        DataSet reserveRecord = QueryServiceHelper.queryDataSet(
                ReserveService.class.getName(), "msmod_reserve_record",
                "id,bill_id,bill_obj,billentry_id,base_qty,qty,qty2nd,bal_obj,bal_id,aggregateid", qFilter.toArray(), null);

        // 获取转入供应信息Map  Map<recordId,Map<paramName,paramValue>>
        Map<Object, Map<Object, Object>> tranSupMap = new HashMap<>(paramCol.size());
        for (Map<String, Object> stringObjectMap : paramCol) {
            Map<Object, Object> paramsMap = new HashMap<>(stringObjectMap.size());
            for (Map.Entry<String, Object> stringObjectEntry : stringObjectMap.entrySet()) {
                paramsMap.put(stringObjectEntry.getKey(), stringObjectEntry.getValue());
            }
            tranSupMap.put(stringObjectMap.get("recordId"), paramsMap);
        }
        // Validation runs before the transaction, so a request above a record's quantity throws
        // before anything is written.
        checkReplaceData(paramCol, recordDynaMap);
        try (TXHandle tx = TX.requiresNew("reserveReplaceInter")) {
            try {
                ThreadCache.put("ReserveOpName","Extension");
                ThreadCache.put("ReserveOpType","replacerelease");
                // The release must come first: it takes the requested quantity off the source
                // records before the helper creates the replacement records and links them, and
                // both steps share this transaction.
                releaseRecordByFilter(reserveRecord, tranSupMap);
                ReserveReplaceHelper.doNewTransAndReserveRecord(paramCol, tranSupMap, supInfoMap, recordDynaMap);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * Unlike the terminal-release overload, the demand side of each release record is the target
     * bill, and the quantities are the requested replacement amounts, not the record's remaining
     * quantity. Every streamed row needs a request map, which holds because the query used only
     * the requested record ids.
     */
    private static void releaseRecordByFilter(DataSet reserveRecord, Map<Object, Map<Object, Object>> tranSupMap) {
        MainEntityType dt = MetadataServiceHelper.getDataEntityType("msmod_release_record");
        List<DynamicObject> releaseList = new ArrayList<>(16);
        while (reserveRecord.hasNext()) {
            Row next = reserveRecord.next();
            Map<Object, Object> map = tranSupMap.get(next.get("id"));
            DynamicObject obj = (DynamicObject) dt.createInstance();
            obj.set("reserve_record", next.get("id"));
            obj.set("bill_obj", map.get("transBill"));
            obj.set("billid", map.get("transBillId"));
            obj.set("entryid", map.get("transBillEntryId"));
            obj.set("base_qty", map.get("base_qty"));
            obj.set("qty", map.get("qty"));
            obj.set("qty2nd", map.get("qty2nd"));
            obj.set("op", "");
            obj.set("release_type", "endrelease");
            obj.set("balid", next.get("bal_id"));
            obj.set("balobj", next.get("bal_obj"));
            obj.set("aggregateid", next.getLong("aggregateid"));
            releaseList.add(obj);
        }
        // 释放数量
        ReserveRecordHandler.reserveReleaseQty(releaseList);
    }

    /**
     * Each requested base_qty is parsed from its string form, so Integer, Long, String and
     * BigDecimal values all work. Example: a request of 5 against a record holding 3 throws. A
     * request equal to the record passes, and a record id that was not found is skipped.
     */
    private static boolean checkReplaceData(List<Map<String, Object>> paramCol, Map<Object, DynamicObject> recordDyns) {
        for (Map<String, Object> stringObjectMap : paramCol) {
            // bigdecimal数量超出 int范围，不能直接进行强转
            Object base = stringObjectMap.get("base_qty");
            BigDecimal base_qty = new BigDecimal(base.toString());
            DynamicObject record = recordDyns.get(stringObjectMap.get("recordId"));
            if (record != null && base_qty.compareTo(record.getBigDecimal("base_qty")) > 0) {
                throw new KDBizException(ResManager.loadKDString("替换数量大于预留记录数量，替换失败。", "ReserveService_11", "mpscmm-mscommon-reserve", new Object[0]));
            }
        }
        return true;
    }

    /**
     * 用于单据间的批量需求替换的反向操作
     * @param paramCol 替换参数列表
     */
    public static void reserveUnReplaceInter(List<Map<String, Object>> paramCol) {
        try (TraceSpan ruleSpan = Tracer.create("ReserveTransHelper", "unReserveRecordTrans")) {
            List<Object> billIds = new ArrayList<>(paramCol.size());
            List<String> transbill = new ArrayList<>(paramCol.size());
            List<Object> transBillEntryId = new ArrayList<>(paramCol.size());
            // The three lists are built in parallel from the parameters and feed the trans lookup
            // and the release-record delete.
            for (Map<String, Object> stringObjectMap : paramCol) {
                billIds.add(stringObjectMap.get("transBillId"));
                transbill.add((String) stringObjectMap.get("transBill"));
                transBillEntryId.add(stringObjectMap.get("transBillEntryId"));
            }
            // The three IN conditions are independent, so a trans row matches when its bill,
            // target entity and entry each appear somewhere in the parameters, not necessarily in
            // the same map.
            QFilter qFilter = new QFilter("billid", "in", billIds).and(new QFilter("transbill", "in", transbill))
                    .and(new QFilter("billentryid", "in", transBillEntryId));
            // Each msmod_reservetrans row links a record before replacement (bfrecordid) to the
            // record created by it (afrecordid).
            DynamicObjectCollection reservetransCols = QueryServiceHelper.query("msmod_reservetrans", "bfrecordid,afrecordid,billentryid", qFilter.toArray());
            // With nothing to undo, the method returns before opening a transaction.
            if (reservetransCols.isEmpty()) {
                return;
            }
            // 获取转换前afRecordId-beRecordId的Map，用于获取数量、供应信息及供应等信息更新
            Map<Long, Long> reserveIdsMap = new HashMap<>(reservetransCols.size());
            for (DynamicObject reservetrans : reservetransCols) {
                reserveIdsMap.put(reservetrans.getLong("afrecordid"), reservetrans.getLong("bfrecordid"));
            }
            QFilter reserveIdAf = new QFilter("id", "in", reserveIdsMap.keySet());
            QFilter reserveIdBf = new QFilter("id", "in", reserveIdsMap.values());
            DataSet afReserveRecords = QueryServiceHelper.queryDataSet(ReserveService.class.getName(), "msmod_reserve_record", "id,reserveprctype,bal_id,bal_obj,bal_entryid,base_qty,qty,qty2nd", new QFilter[]{reserveIdAf}, null);
            Map<Object, DynamicObject> beforeReserveRecordMap = BusinessDataServiceHelper.loadFromCache("msmod_reserve_record", reserveIdBf.toArray());
            // Quantities are restored first, while the after records still exist. Then the trans
            // rows, the target bills' release records and the after records are deleted, all in
            // one transaction that is rolled back and rethrown on error.
            try (TXHandle tx = TX.requiresNew("reserveUnReplaceInter")) {
                try {
                    // 回写预留记录及余额表数量
                    handleBalAndReserveRecord(afReserveRecords, beforeReserveRecordMap, reserveIdsMap);
                    QFilter relqFilter = new QFilter("bill_obj", "in", transbill).and(new QFilter("billid", "in", billIds)).and(new QFilter("entryid", "in", transBillEntryId));
                    DeleteServiceHelper.delete("msmod_reservetrans", qFilter.toArray());
                    DeleteServiceHelper.delete("msmod_release_record", relqFilter.toArray());
                    // 删除转换后的预留记录
                    DeleteServiceHelper.delete("msmod_reserve_record", new QFilter("id", "in", reserveIdsMap.keySet()).toArray());
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        }
    }

    private static void handleBalAndReserveRecord(DataSet afReserveRecords, Map<Object, DynamicObject> bfReserveRecords, Map<Long, Long> reserveIdsMap) {

        // Each map value is [baseQty, qty, qty2nd, id], which is the placeholder order of the
        // update statements that use it.
        Map<Long, Object[]> reserveParamsMap = new HashMap<>(reserveIdsMap.size());
        Map<Long, Object[]> balParamsMap = new HashMap<>(reserveIdsMap.size());
        Map<Long, Object[]> oldBalParamsMap = new HashMap<>(reserveIdsMap.size());
        // 原预留为预测预留
        Map<Object, DynamicObject> prectToDymMap = new HashMap<>(reserveIdsMap.size());
        // 原预留为非预测预留
        Map<Object, DynamicObject> notPrectToDymMap = new HashMap<>(reserveIdsMap.size());
        // Before records are split by ispredict, because predicted ones have their qty recomputed
        // in supply units while non-predicted ones also get lock quantity back on their old
        // balance.
        for (Map.Entry<Object, DynamicObject> beforeReserveDym : bfReserveRecords.entrySet()) {
            boolean predict = beforeReserveDym.getValue().getBoolean("ispredict");
            if (predict) {
                prectToDymMap.put(beforeReserveDym.getKey(), beforeReserveDym.getValue());
            } else {
                notPrectToDymMap.put(beforeReserveDym.getKey(), beforeReserveDym.getValue());
            }
        }
        while (afReserveRecords.hasNext()) {
            Row reserveRecord = afReserveRecords.next();
            Long reserveId = reserveRecord.getLong("id");
            BigDecimal baseQty = reserveRecord.getBigDecimal("base_qty");
            BigDecimal qty = reserveRecord.getBigDecimal("qty");
            BigDecimal qty2nd = reserveRecord.getBigDecimal("qty2nd");
            // Despite its name, balId holds the after record's bal_entryid, which becomes the fid
            // of the balance row whose lock quantity is reduced.
            Long balId = reserveRecord.getLong("bal_entryid");
            Long bfReserveId = reserveIdsMap.get(reserveId);
            if (bfReserveId == null) {
                continue;
            }
            // Example: after records A (base 3) and B (base 2) from before record R give R -> [5,
            // …, R]. If both share bal_entryid E, E -> [5, …, E] as well.
            Object[] reserveParam = reserveParamsMap.get(bfReserveId);
            if (reserveParam == null) {
                reserveParam = new Object[]{baseQty, qty, qty2nd, bfReserveId};
                reserveParamsMap.put(bfReserveId, reserveParam);
            } else {
                reserveParam[0] = baseQty.add((BigDecimal) reserveParam[0]);
                reserveParam[1] = qty.add((BigDecimal) reserveParam[1]);
                reserveParam[2] = qty2nd.add((BigDecimal) reserveParam[2]);
            }
            Object[] balParam = balParamsMap.get(balId);
            if (balParam == null) {
                balParam = new Object[]{baseQty, qty, qty2nd, balId};
                balParamsMap.put(balId, balParam);
            } else {
                balParam[0] = baseQty.add((BigDecimal) balParam[0]);
                balParam[1] = qty.add((BigDecimal) balParam[1]);
                balParam[2] = qty2nd.add((BigDecimal) balParam[2]);
            }
        }
        // Before records gain the after quantities back, and the balance rows that held the after
        // records lose the same amount of lock quantity.
        String reserveSql = "update t_msmod_reserverecord set  f_base_qty = f_base_qty + ? ,f_qty = f_qty+ ? ,f_qty2nd = f_qty2nd + ? where fid = ?";
        String ispredictBalSql = "update t_im_inv_realbalance_a  set flockbaseqty = flockbaseqty - ? ,flockqty = flockqty - ? ,flockqty2nd = flockqty2nd - ? where fid = ?";
        // Must run before the batches, because it overwrites the qty slot of predicted before
        // records in place.
        updateReserveParams(reserveParamsMap, prectToDymMap);
        executeBatchRecordSql(reserveParamsMap, reserveSql, DBRoute.of("scm"));
        executeBatchRecordSql(balParamsMap, ispredictBalSql, DBRoute.of("scm"));
        // For non-predicted before records, lock quantity is added back on the balance row named
        // by the before record's bal_id.
        rollOldBalanceLockQty(reserveParamsMap, oldBalParamsMap, notPrectToDymMap, DBRoute.of("scm"), "t_im_inv_realbalance");
    }

    /**
     * 按转回前预测预留记录的供应单位换算预留记录数量
     */
    private static void updateReserveParams(Map<Long, Object[]> reserveParamsMap, Map<Object, DynamicObject> prectToDymMap) {
        // Rewrites slot 1 (qty) of each predicted before record's entry as the base quantity
        // converted into the supply entry's unit. The base quantity and qty2nd are left as they
        // are.
        ConvRateContext convRate = new ConvRateContext();
        Set<Object> prectBfIds = prectToDymMap.keySet();
        // 转回前的预留记录
        DataSet oldReserveRecords = QueryServiceHelper.queryDataSet(ReserveService.class.getName(), "msmod_reserve_record", "id,bal_entryid,bal_obj", new QFilter("id", "in", prectBfIds).and(new QFilter("ispredict", "=", true)).toArray(), null);
        Map<Long, Long> oldBalIdsMap = new HashMap<>(16);
        String formId = null;
        while (oldReserveRecords.hasNext()) {
            Row next = oldReserveRecords.next();
            // The supply entity is taken from the first row only, so all predicted before records
            // are treated as belonging to one entity.
            if (formId == null) {
                formId = next.getString("bal_obj");
            }
            oldBalIdsMap.put(next.getLong("id"), next.getLong("bal_entryid"));
        }
        ColsMap colsMap = ColsMapHelper.findBillColMaps(formId, "msmod_std_inv_field");
        // Returns without change when no predicted record was found, the entity is empty, or no
        // mapping exists for it.
        if (oldBalIdsMap.isEmpty() || org.apache.commons.lang3.StringUtils.isEmpty(formId) || colsMap == null) {
            return;
        }
        Map<String, String> colMap = colsMap.getBalColMap();
        // Builds a select list of the mapped material, base unit and unit columns plus the entry
        // id, each aliased to a standard name so rows can be read the same way for any supply
        // entity.
        StringBuilder sb = new StringBuilder();
        sb.append(colMap.get("materiel")).append(" as ").append("materiel");
        sb.append(" , ").append(colMap.get("baseunit")).append(" as ").append("baseunit");
        sb.append(" , ").append(colMap.get("unit")).append(" as ").append("unit");
        sb.append(" , ").append(colMap.get("billentry")).append(".id").append(" as ").append("entryid");
        DataSet bal = QueryServiceHelper.queryDataSet(ReserveService.class.getName() + ":updateReserveParams", formId, sb.toString(), new QFilter(colMap.get("billentry") + ".id", "in", oldBalIdsMap.values()).toArray(), null);
        Map<Long, Map<String, Long>> entryUnitMap = new HashMap<>(16);
        bal.forEach(v -> {
            Long balEntryId = v.getLong("entryid");
            Map<String, Long> unitMap1 = new HashMap<>(16);
            unitMap1.put("materiel", v.getLong("materiel"));
            unitMap1.put("baseunit", v.getLong("baseunit"));
            unitMap1.put("unit", v.getLong("unit"));
            entryUnitMap.put(balEntryId, unitMap1);
        });
        for (Map.Entry<Long, Object[]> reserveParams : reserveParamsMap.entrySet()) {
            Long reserveId = reserveParams.getKey();
            Object[] objects = reserveParams.getValue();
            // A before record whose supply entry was not found keeps its original qty.
            Map<String, Long> unitMap = entryUnitMap.get(oldBalIdsMap.get(reserveId));
            if (unitMap == null) {
                continue;
            }
            BigDecimal baseQty = (BigDecimal) objects[0];
            objects[1] = convRate.getSrcQty(baseQty, unitMap.get("materiel"), unitMap.get("unit"), unitMap.get("baseunit"));
        }
    }

    /**
     * 批量执行sql 对预留记录表及余额表的数量的处理
     * @param paramsMap 当前预留数据值
     * @param sql       执行的sql
     */
    private static void executeBatchRecordSql(Map<Long, Object[]> paramsMap, String sql, DBRoute scmRoute) {
        // An empty map runs no SQL.
        if (paramsMap.isEmpty()) {
            return;
        }
        List<Object[]> params = new ArrayList<>(1024);
        for (Object[] reserveParam : paramsMap.values()) {
            // The list is flushed once it exceeds 1000 entries, before the next one is added, so
            // full batches hold 1001 rows. For example, 2500 entries run as 1001, 1001 and 498.
            if (params.size() > 1000) {
                executeMethod(sql, params, scmRoute);
                params.clear();
            }
            params.add(reserveParam);
        }
        // The final flush always runs, and it is never empty here because the map was non-empty.
        executeMethod(sql, params, scmRoute);
    }

    /**
     * Adds the restored quantities of non-predicted before records back to the lock quantities of
     * table + "_a", summed per bal_id of the before record. oldBalParamsMap arrives empty and is
     * filled here.
     */
    private static void rollOldBalanceLockQty(Map<Long, Object[]> reserveParamsMap, Map<Long, Object[]> oldBalParamsMap,
                                              Map<Object, DynamicObject> notPrectToDymMap, DBRoute scmRoute, String table) {
        Set<Object> bfReserveIds = notPrectToDymMap.keySet();
        if (bfReserveIds.isEmpty()) {
            return;
        }
        DataSet oldReserveRecords = QueryServiceHelper.queryDataSet(ReserveService.class.getName(), "msmod_reserve_record", "id,bal_id", new QFilter("id", "in", bfReserveIds).toArray(), null);
        while (oldReserveRecords.hasNext()) {
            Row next = oldReserveRecords.next();
            Long reserveId = next.getLong("id");
            Long balId = next.getLong("bal_id");
            Object[] reserveObj = reserveParamsMap.get(reserveId);
            // A before record with no restored quantity, because none of its after records was
            // read, does not touch any balance.
            if (reserveObj == null) {
                continue;
            }
            Object[] balObj = oldBalParamsMap.get(balId);
            if (balObj == null) {
                // Example: before records R1 (base 2) and R2 (base 3) on the same bal_id B give
                // one update that adds 5 to B's lock base quantity.
                balObj = new Object[]{reserveObj[0], reserveObj[1], reserveObj[2], balId};
                oldBalParamsMap.put(balId, balObj);
            } else {
                balObj[0] = ((BigDecimal) balObj[0]).add((BigDecimal) reserveObj[0]);
                balObj[1] = ((BigDecimal) balObj[1]).add((BigDecimal) reserveObj[1]);
                balObj[2] = ((BigDecimal) balObj[2]).add((BigDecimal) reserveObj[2]);
            }
        }
        String balSql = "update " + table + "_a  set flockbaseqty = flockbaseqty + ? ,flockqty = flockqty + ? ,flockqty2nd = flockqty2nd + ? where fid = ?";
        executeBatchRecordSql(oldBalParamsMap, balSql, scmRoute);
    }

    /**
     * 批量执行sql
     * @param sql
     * @param pramsList
     * @param scmRoute
     */
    private static void executeMethod(String sql, List<Object[]> pramsList, DBRoute scmRoute) {
        // Runs one JDBC batch of the statement for all parameter rows on the given route.
        DB.executeBatch(scmRoute, sql, pramsList);
    }

    /**
     * 获取是否进行预留聚合
     *
     * @return 结果
     */
    public static boolean getAggregate() {
        return ReserveAggregateHelper.isAggregate();
    }

    /**
     * 获取是否初始化
     *
     * @return 结果
     */
    public static boolean aggregateInit() {
        return ReserveAggregateHelper.isAggregateInit();
    }

    /**
     * 获取维度合计状态
     *
     * @return 结果
     */
    public static Map<String, Boolean> totalAggQty() {
        return ReserveAggregateHelper.totalAggQty();
    }

    public static Map<String, String> controLevel() {
        return ReserveAggregateHelper.controLevel();
    }

    public static Map<String, String> colsMap() {
        // Returns the bill-side map of the im_inv_realbalance mapping to msmod_std_inv_field.
        // colsBillMap returns the balance-side map of the same lookup.
        return ColsMapHelper.findBillColMaps("im_inv_realbalance", "msmod_std_inv_field").getBillColMap();
    }

    public static Map<String, String> colsBillMap() {
        return ColsMapHelper.findBillColMaps("im_inv_realbalance", "msmod_std_inv_field").getBalColMap();
    }

    public static List<String> getAggregateField() {
        return ReserveAggregateHelper.getAggregateField();
    }

    /**
     * 对外接口，获取当前单据业务适用的预留供应的列表
     *
     * @param billName 需求单据实体标识
     * @param billId   需求单据主键
     * @return 能用的预留供应单据前端名称列表_相关模型配置List<ComboItem>
     */
    public static List<ComboItem> getEffectiveSchemeItem(String billName, long billId) {
        // Passes through to ColsMapHelper, which decides which supply schemes apply to the bill.
        return ColsMapHelper.getEffectiveSchemeItem(billName, billId);
    }

    /**
     * 库存校验时出入库审核、反审核时，对预留释放数据进行相关操作
     *
     * @param args 参数
     */
    public static void dealReserveForInvCheck(BalanceUpdateArgs args) {
        UpdateCtx ctx = args.getCtx();
        String op = ctx.getOp();
        Set<Object> billIdSet = ctx.getBillIds();
        String entityNumber = ctx.getEntityNumber();
        // Bill ids are copied into an array and serialized, so {5, 7} becomes "[5,7]" for the
        // string-based release APIs.
        Object[] ids = new Object[billIdSet.size()];
        int i = 0;
        for (Object id : billIdSet) {
            ids[i] = id;
            i++;
        }
        String idString = JSON.toJSONString(ids);
        UpdateRule rule = args.getRule();
        long t1 = System.currentTimeMillis();
        // 设置当前线程操作名称
        ThreadCache.put("ReserveOpName", op);
        // Forward operations first update stock info, then release reservations for the operation.
        // A failed release that carries a message is rethrown so the balance update aborts.
        if (rule.isForwardOp(op)) {
            // 处理即时库存库存量
            ReserveReplaceService.dealStockInfo(args);
            long t2 = System.currentTimeMillis();
            logger.info("dealReserveForInvCheck===dealStockInfo===cost time===" + (t2 - t1));
            // 释放预留量
            OperationResult releaseResult = doAuditReleaseReserveOp(entityNumber, idString , op);
            long t3 = System.currentTimeMillis();
            logger.info("reserveReleaseByBill===doAuditReleaseReserveOp===cost time===" + (t3 - t2));
            if (releaseResult != null && !releaseResult.isSuccess() && releaseResult.getMessage() != null) {
                throw new KDBizException(releaseResult.getMessage());
            }
        } else {
            // 替换回滚
            if (unReplace(args, ctx, billIdSet)) return;
            long t2 = System.currentTimeMillis();
            logger.info("dealReserveForInvCheck===unReplace===cost time===" + (t2 - t1));
            // 释放回滚预留量
            unReleaseReserve(entityNumber, idString, op);
            long t3 = System.currentTimeMillis();
            logger.info("dealReserveForInvCheck===unReleaseReserve===cost time===" + (t3 - t2));
        }
        long t4 = System.currentTimeMillis();
        // 校验负库存
        NegativeChecker.check4Update(args);
        long t5 = System.currentTimeMillis();
        logger.info("dealReserveForInvCheck===check4Update===cost time===" + (t5 - t4));
    }

    private static boolean unReplace(BalanceUpdateArgs args, UpdateCtx ctx, Set<Object> billIdSet) {
        // The type "unreplace" is set even when no configuration applies and the method returns
        // false.
        ThreadCache.put("ReserveOpType","unreplace");
        DynamicObject serviceCfg = ReserveServiceCfgFilterHelper.ReserveServiceDynamic(ctx.getEntityNumber(), "UnReserveReplace");
        // The operation is wrapped in commas, so "audit" is searched as ",audit," in the
        // configured billoperation text. A bare substring such as "aud" therefore does not match.
        String opName = org.apache.commons.lang3.StringUtils.join(new String[]{",", ctx.getOp(), ","});
        if (serviceCfg != null && serviceCfg.getString("billoperation").indexOf(opName) > -1) {
            Set<Object> realBillIdSet = kd.mpscmm.msbd.reserve.business.replace.ReserveReplaceHelper.getReserveReplaceRealIdSet("UnReserveReplace",
                    ctx.getEntityNumber(), billIdSet, ctx.getOp());
            // 转回预留记录逻辑
            if (realBillIdSet.size() > 0) {
                try (TXHandle tx = TX.requiresNew("ReserveService:dealReserveForInvCheck")) {
                    try {
                        BalanceTB tb = args.getRule().getBalanceTB();
                        // unReserveRecordReplace returns deferred batches as [route, sql, params]
                        // triples. The negative check runs before those batches, and the batches
                        // run in the same transaction, so a check failure rolls everything back.
                        List<Object[]> result = ReserveReplaceService.unReserveRecordReplace(realBillIdSet, ctx.getEntityNumber(), tb.getDbRoute(), false);
                        NegativeChecker.check4Update(args);
                        if (result != null) {
                            for (Object[] obj : result) {
                                if (obj != null && obj[0] != null && obj[1] != null && obj[2] != null) {
                                    kd.mpscmm.msbd.reserve.business.replace.ReserveReplaceHelper.executeBatchRecordSql((Map<Long, Object[]>) obj[2], obj[1].toString(), (DBRoute) obj[0]);
                                }
                            }
                        }
                    } catch (Exception e) {
                        tx.markRollback();
                        throw e;
                    }
                }
                // 已处理，不调用下面的回滚库存
                return true;
            }
        }
        return false;
    }

    /**
     * 执行自动预留逻辑 针对是不是在列表操作和当前操作是否能进行自动预留
     *
     * @param billName        标识
     * @param requestBillArray 需求单
     * @param isFromListForm  是否列表界面操作
     * @param opName          操作名
     * @return 操作结果
     */
    public static OperationResult dealAuToReserve(String billName, DynamicObject[] requestBillArray, boolean isFromListForm, String opName) {
        long t1 = System.currentTimeMillis();
        OperationResult result = new OperationResult();
        String mpsAutoReserve = "MpsAutoReserve";
        // INV0006 decides whether reservation is allowed without the extra checks on each path.
        boolean isAllowReserve = ReserveCommonHelper.getScmParam("INV0006");
        // 非列表操作、单张单据且参数INV0006未开启时单独处理，否则走批处理逻辑
        if (!isFromListForm && requestBillArray.length == 1 && !isAllowReserve) {
            requestBillArray = ReserveServiceCfgFilterHelper.canReserveBillIdDynamic(mpsAutoReserve, billName, requestBillArray, opName);
            if (requestBillArray.length > 0) {
                String exitReserveRecordMsg = ReserveHelper.checkBOTPExitReserveRecord(billName, requestBillArray[0].getLong("id"));
                if (exitReserveRecordMsg != null) {
                    result.setSuccess(false);
                    result.setMessage(exitReserveRecordMsg);
                    return result;
                }
                result = ReserveService.autoReserve(billName, requestBillArray);
            }
        } else {
            // 批量预留
            List<Object> ids = new ArrayList<>(requestBillArray.length);
            for (DynamicObject data : requestBillArray) {
                ids.add(data.getPkValue());
            }
            // List or batch calls reload the bills from the database. If any id is missing, for
            // example an unsaved bill, the passed objects are used instead.
            DynamicObject[] requestBillFromDB = BusinessDataServiceHelper.load(ids.toArray(), MetadataServiceHelper.getDataEntityType(billName));
            if (ids.size() != requestBillFromDB.length) {
                requestBillFromDB = requestBillArray;
            }
            requestBillFromDB = ReserveServiceCfgFilterHelper.canReserveBillIdDynamic(mpsAutoReserve, billName, requestBillFromDB, opName);
            if (requestBillFromDB.length > 0) {
                // 校验是否需要过滤自动预留的数据
                if (!isAllowReserve) {
                    requestBillFromDB = ReserveHelper.filterValidateReserveBills(billName, requestBillFromDB);
                }
                result = ReserveService.autoReserve(billName, requestBillFromDB);
            }
        }
        // If every bill is filtered out, the new OperationResult is returned with no reservation
        // attempted.
        long t2 = System.currentTimeMillis();
        logger.info("dealAuToReserve===cost time===" + (t2 - t1));
        return result;
    }

    /**
     * 对具有物料，计量单位，存储组织，基本需求数量的对象进行预留（无需方案）计算出可用量，然后保存到聚合或供应单据预留记录表<br/>
     *
     * @param balNumber          资源预留主体单据
     * @param billName           需求单据
     * @param isAggregate        是否是聚合资源
     * @param paramMap           请求预留资源参数
     * @return 可用量计算结果
     */
    public static InventorySearchResult reserveBatchNoScheme(String balNumber, String billName, boolean isAggregate,
            List<Map<String, Object>> paramMap) {
        InventorySearchResult result = new InventorySearchResult();
        // Every parameter map must hold all of these keys with non-null values, or
        // checkCanNotReserve rejects the call and lists what is missing.
        List<String> filedList = Arrays.asList("billId", "billEntryId", "billEntrySeq", "invId", "invEntryId", "baseQty",
                "qty", "qty2nd", "org", "material", "isPredict");
        ColsMap billColMap = ColsMapHelper.findBillColMap(billName, "msmod_std_request_bill");
        ColsMap balColMap = null;
        if ("msmod_reserveaggre".equals(balNumber)) {
            balColMap = ColsMapHelper.findBillColMap("msmod_reserveaggre", "msmod_std_inv_field");
        } else {
            balColMap = ColsMapHelper.findBillColMap(balNumber, "msmod_std_inv_field");
        }
        if (checkCanNotReserve(balNumber, billName, paramMap, result, filedList, billColMap, balColMap)) {
            return result;
        }
        List<DynamicObject> billReserveRecordList = new LinkedList<DynamicObject>();
        try {
            List<EntryReserveResult> entryReserveResultList = new ArrayList<>(8);
            Map<Object, Object> entryIdBillIdMap = new HashMap<>(paramMap.size());
            List<Long> invId = new ArrayList<>(paramMap.size());
            // 校验数量信息
            StringBuilder qtyErrorSb = new StringBuilder();
            // isPredict stays true only when every row is predicted, and the cast needs a Boolean.
            // One non-predicted row triggers the supply replacement lookup for all rows.
            boolean isPredict = true;
            for (Map<String, Object> map : paramMap) {
                entryIdBillIdMap.put(map.get("billEntryId"), map.get("billId"));
                invId.add((Long) map.get("invId"));
                isPredict = isPredict && (boolean) map.get("isPredict");
                // Negative quantities are collected per entry and the call fails listing them all.
                // Zero is allowed.
                if (BigDecimal.ZERO.compareTo((BigDecimal) map.get("baseQty")) > 0) {
                    qtyErrorSb.append("billEntryId:").append(map.get("billEntryId"))
                            .append(ResManager.loadKDString("{0} 不能小于0。", "ReserveService_16",
                                    "mpscmm-mscommon-reserve", new Object[]{"baseQty"}));
                }
                if (BigDecimal.ZERO.compareTo((BigDecimal) map.get("qty")) > 0) {
                    qtyErrorSb.append("billEntryId:").append(map.get("billEntryId"))
                            .append(ResManager.loadKDString("{0} 不能小于0。", "ReserveService_16",
                                    "mpscmm-mscommon-reserve", new Object[]{"qty"}));
                }
                if (BigDecimal.ZERO.compareTo((BigDecimal) map.get("qty2nd")) > 0) {
                    qtyErrorSb.append("billEntryId:").append(map.get("billEntryId"))
                            .append(ResManager.loadKDString("{0} 不能小于0。", "ReserveService_16",
                                    "mpscmm-mscommon-reserve", new Object[]{"qty2nd"}));
                }
            }
            if (qtyErrorSb.length() > 0) {
                result.setSuccess(false);
                result.setErrMsg(qtyErrorSb.toString());
                return result;
            }
            // 判断是否需要转供应
            Map<Long, Long> aggInvMap = new HashMap<>(16);
            if (!isPredict) {
                // 进行转供应
                aggInvMap = kd.mpscmm.msbd.reserve.business.replace.ReserveReplaceHelper.getAggInvMap(balNumber, invId, null);
            }
            // 聚合模型
            List<String> aggFieldList = ReserveAggregateHelper.getAggregateField();
            // Aggregate rows are loaded only in aggregated mode. In detail mode the map stays
            // empty and buildStdInvResult does not read it.
            Map<Object, DynamicObject> aggMap = getAggInfoMap(isAggregate, invId, aggFieldList, balColMap);
            for (Map<String, Object> map : paramMap) {
                // Each row becomes one entry result with one supply result for the full requested
                // quantity. No available-stock check is made here.
                buildEntryReserveResult(balNumber, isAggregate, entryReserveResultList, map, aggMap, aggFieldList, aggInvMap);
            }
            Map<Object, DynamicObject> requestBillMap = getRequestBillMap(billName, paramMap);
            // initSelectInfo is called before getSupInfoMap and getInventoryExpireMap, which run
            // right after it.
            ReserveRecordHelper.initSelectInfo();
            // 预留记录数据处理
            List<StdInvResult> stdInvResults = new ArrayList<>(8);
            for (int i = 0; i < entryReserveResultList.size(); i++) {
                stdInvResults.addAll(entryReserveResultList.get(i).getStdInvResultList());
            }
            Map<Object, DynamicObject> supInfoMap = ReserveRecordHelper.getSupInfoMap(stdInvResults);
            Map<Long, Integer> entryIdExpireDateMap = ReserveRecordHelper.getInventoryExpireMap(stdInvResults, null);
            for (EntryReserveResult entryResult : entryReserveResultList) {
                List<StdInvResult> stdInv = entryResult.getStdInvResultList();
                DynamicObject requestBill = requestBillMap.get(entryIdBillIdMap.get(entryResult.getEntryId()));
                DynamicObject scheme = null;
                // No scheme is used, and reserve type "4" marks these records as coming from this
                // no-scheme path.
                ReserveContext context = new ReserveContext(requestBill, scheme);
                context.setReserveType("4");
                // Aggregated mode writes records against aggregate rows. Detail mode also uses
                // supply info from the batch lookup. Both use the expiry map.
                if (isAggregate) {
                    ReserveRecordHelper.createAggregateReserveRecord(entryResult, context, billReserveRecordList,
                            stdInv, entryIdExpireDateMap);
                } else {
                    ReserveRecordHelper.createDetailReserveRecord(entryResult, context, billReserveRecordList, stdInv,
                            supInfoMap, entryIdExpireDateMap);
                }
            }
            ThreadCache.put("ReserveOpName","Extension");
            ThreadCache.put("ReserveOpType","autoreserve");
            // 余额写回失败时，已保存的预留记录一并回滚
            try (TXHandle tx = TX.required("reserveBatchNoScheme")) {
                try {
                    ReserveRecordHandler.createReserveRecordNew(billReserveRecordList);
                } catch (Exception e) {
                    tx.markRollback();
                    throw e;
                }
            }
        } catch (Exception e) {
            result.setSuccess(false);
            result.setErrMsg(e.getMessage());
            return result;
        }
        result.setSuccess(true);
        // On success, the result collection holds the records just created, not available
        // quantities.
        DynamicObjectCollection col = new DynamicObjectCollection();
        col.addAll(billReserveRecordList);
        result.setCol(col);
        return result;
    }

    /**
     * In aggregated mode, selects each configured aggregate field through its mapped column,
     * aliased to the standard name. For fields f1 and f2 the list is "C1 as f1,C2 as f2,id". Rows
     * are keyed by their Long id.
     */
    private static Map<Object, DynamicObject> getAggInfoMap(boolean isAggregate, List<Long> invId,
            List<String> aggFieldList, ColsMap balColMap) {
        Map<Object, DynamicObject> aggMap = new HashMap<>(invId.size());
        if (isAggregate) {
            Map<String, String> colsMap = balColMap.getBalColMap();
            StringBuilder sb = new StringBuilder();
            for (String field : aggFieldList) {
                sb.append(colsMap.get(field)).append(" as ").append(field).append(",");
            }
            sb.append("id");
            QFilter qFilter = new QFilter("id", "in", invId);
            DynamicObjectCollection col = QueryServiceHelper.query("msmod_reserveaggre", sb.toString(),
                    qFilter.toArray());
            for (DynamicObject obj : col) {
                aggMap.put(obj.getLong("id"), obj);
            }
        }
        return aggMap;
    }

    /**
     * Reserved quantities are copied from the request and the entry is marked FullSuccess. The
     * billEntrySeq value must be an Integer for the int cast.
     */
    private static void buildEntryReserveResult(String balNumber, boolean isAggregate,
            List<EntryReserveResult> entryReserveResultList, Map<String, Object> map, Map<Object, DynamicObject> aggMap,
            List<String> aggFieldList, Map<Long, Long> aggInvMap) {
        List<StdInvResult> stdInvResults = new LinkedList<>();
        StdInvResult stdInvResult = buildStdInvResult(balNumber, isAggregate, map, aggMap, aggFieldList, aggInvMap);
        stdInvResults.add(stdInvResult);
        EntryReserveResult entryResult = new EntryReserveResult();
        entryResult.setEntryId(map.get("billEntryId"));
        entryResult.setSeq((int) map.get("billEntrySeq"));
        entryResult.setReservedBaseQty((BigDecimal) map.get("baseQty"));
        entryResult.setReservedQty((BigDecimal) map.get("qty"));
        entryResult.setReservedQty2nd((BigDecimal) map.get("qty2nd"));
        entryResult.setReserveResultType(ReserveResultType.FullSuccess);
        entryResult.setStdInvResultList(stdInvResults);
        entryReserveResultList.add(entryResult);
    }

    /**
     * Source type "1" and the supply entity are always recorded. The aggregate id, supply id and
     * entry id depend on the mode.
     */
    private static StdInvResult buildStdInvResult(String balNumber, boolean isAggregate, Map<String, Object> map,
            Map<Object, DynamicObject> aggMap, List<String> aggFieldList, Map<Long, Long> aggInvMap) {
        StdInvResult stdInvResult = new StdInvResult();
        stdInvResult.setBaseQty((BigDecimal) map.get("baseQty"));
        stdInvResult.setQty((BigDecimal) map.get("qty"));
        stdInvResult.setQty2nd((BigDecimal) map.get("qty2nd"));
        stdInvResult.setPredict((boolean) map.get("isPredict"));
        Map<String, Object> invInfo = new HashMap<>(8);
        invInfo.put("source_bal_obj", balNumber);
        invInfo.put("source_type", "1");
        invInfo.put("org", map.get("org"));
        invInfo.put("materiel", map.get("material"));
        // Aggregated supply points at the aggregate row (aggid = invId) with zero supply ids, and
        // copies every aggregate dimension from it. An unknown invId throws.
        if (isAggregate) {
            invInfo.put("aggid", map.get("invId"));
            invInfo.put("id", 0L);
            invInfo.put("entryid", 0L);
            DynamicObject obj = aggMap.get(map.get("invId"));
            if (obj == null) {
                throw new KDBizException("invId is not exit.");
            }
            for (String field : aggFieldList) {
                invInfo.put(field, obj.get(field));
            }
        } else {
            // Detail supply uses the aggregate row found by the replacement lookup, except for
            // predicted rows or when none was found, which use aggid 0.
            if (aggInvMap.get(map.get("invId")) == null || stdInvResult.isPredict()) {
                invInfo.put("aggid", 0L);
            } else {
                invInfo.put("aggid", aggInvMap.get(map.get("invId")));
            }

            invInfo.put("id", map.get("invId"));
            invInfo.put("entryid", map.get("invEntryId"));
        }
        stdInvResult.setInvInfo(invInfo);
        return stdInvResult;
    }

    /**
     * Loads each distinct demand bill once. A bill that fails to load is absent from the map, so
     * its entries get a null bill in ReserveContext.
     */
    private static Map<Object, DynamicObject> getRequestBillMap(String billName,
            List<Map<String, Object>> paramMap) {
        Set<Long> requestBillIdSet = new HashSet<>(paramMap.size());
        for (Map<String, Object> map : paramMap) {
            requestBillIdSet.add((Long) map.get("billId"));
        }
        DynamicObject[] requestBillArray = BusinessDataServiceHelper
                .load(requestBillIdSet.toArray(), MetadataServiceHelper.getDataEntityType(billName));
        Map<Object, DynamicObject> requestBillMap = new HashMap<>(requestBillArray.length);
        for (DynamicObject requestBill : requestBillArray) {
            requestBillMap.put(requestBill.getPkValue(), requestBill);
        }
        return requestBillMap;
    }

    /**
     * Returns true when reservation must stop, after filling result. The order of checks is: empty
     * parameters, missing supply mapping, missing demand mapping, missing keys.
     */
    private static boolean checkCanNotReserve(String balNumber, String billName, List<Map<String, Object>> paramMap,
            InventorySearchResult result, List<String> filedList, ColsMap billColMap, ColsMap balColMap) {
        if (paramMap == null || paramMap.size() == 0) {
            result.setSuccess(false);
            result.setErrMsg(ResManager.loadKDString("{0}不能为空。", "ReserveService_12", "mpscmm-mscommon-reserve",
                    new Object[] { "paramMap" }));
            return true;
        }
        if (balColMap == null) {
            result.setSuccess(false);
            result.setErrMsg(ResManager.loadKDString("请检查预留供应对象 {0} 的预留映射配置（预留供应模型）。", "ReserveService_13", "mpscmm-mscommon-reserve",
                    new Object[] { balNumber }));
            return true;
        }
        if (billColMap == null) {
            result.setSuccess(false);
            result.setErrMsg(ResManager.loadKDString("请检查需求单据 {0} 的预留映射配置（预留需求模型）。", "ReserveService_14", "mpscmm-mscommon-reserve",
                    new Object[] { billName }));
            return true;
        }
        StringBuilder fieldSb = new StringBuilder();
        int i = 0;
        boolean isError = false;
        // Rows are numbered from 0, and each row adds its heading even when nothing is missing.
        // Example: row 0 lacking org yields the heading for 0 followed by "org,".
        for (Map<String, Object> param : paramMap) {
            fieldSb.append(ResManager.loadKDString("第 {0} 行缺少字段：", "ReserveService_15", "mpscmm-mscommon-reserve",
                    new Object[] { i }));
            for (String fieldName : filedList) {
                if (param.get(fieldName) == null) {
                    fieldSb.append(fieldName).append(",");
                    isError = true;
                }
            }
            i++;
        }
        if (isError) {
            result.setSuccess(false);
            result.setErrMsg(fieldSb.toString());
            return true;
        }
        return false;
    }

    /**
     * 对具有物料，计量单位，存储组织，基本需求数量的对象进行预留（无需方案）计算出可用量，然后保存到聚合或供应单据预留记录表<br/>
     *
     * @param balNumber          资源预留主体单据
     * @param billName           需求单据
     * @param isAggregate        是否是聚合资源
     * @param paramMap           请求预留资源参数
     * @return 可用量计算结果以JSON格式返回，等效于InventorySearchResult
     */
    public static String reserveBatchFree(String balNumber, String billName, boolean isAggregate, List<Map<String, Object>> paramMap) {
        // No transaction is opened here. The saves inside reserveBatchNoScheme open their own
        // through TX.required when no outer one exists.
        InventorySearchResult result = reserveBatchNoScheme(balNumber, billName, isAggregate, paramMap);
        return SerializationUtils.toJsonString(result);
    }

    /**
     * 批量预留（事务）
     *
     * @param balNumber 查询实体
     * @param billName           需求单据
     * @param isAggregate        是否是聚合资源
     * @param paramMap           请求预留资源参数
     * @return 预留结果
     */
    public static String reserveBatchFreeHaveTrans(String balNumber, String billName, boolean isAggregate, List<Map<String, Object>> paramMap) {
        InventorySearchResult reserveResult = new InventorySearchResult();
        try (TXHandle tx = TX.requiresNew("MpsReserveService-reserveBatchFreeHaveTrans")) {
            try {
                reserveResult  = reserveBatchNoScheme(balNumber, billName, isAggregate, paramMap);
                // A failed result is turned into an exception so the catch marks the whole new
                // transaction for rollback. The message is then put back into the result, and the
                // JSON is returned either way.
                if (!reserveResult.isSuccess()) {
                    throw new KDBizException(reserveResult.getErrMsg());
                }
            } catch (Exception e) {
                tx.markRollback();
                reserveResult.setSuccess(false);
                reserveResult.setErrMsg(e.getMessage());
            }
        }
        return SerializationUtils.toJsonString(reserveResult);
    }

    /**
     * 新建release_op记录
     * @param billName
     * @param ids
     * @param opType
     * @return 记录
     */
    public static DynamicObject buildReleaseOpRecord(String billName , String ids , String opType){
        // The INIT marker commits in its own transaction, so it survives a rollback in the caller.
        // reservePollingTask acts on optype RELEASE, UNRELEASE or UNAUTORE with idlist_tag if the
        // marker is still present after the cutoff. deleteReleaseOpRecord removes it.
        try (TXHandle tx = TX.requiresNew("buildReleaseOpRecord")) {
            try {
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject("msmod_release_op");
                long userId = RequestContext.get().getCurrUserId();
                Date date = new Date();
                record.set("creater", userId);
                record.set("createdate", date);
                record.set("opstatus", "INIT");
                record.set("billname", billName);
                record.set("idlist_tag", ids);
                record.set("optype", opType);
                SaveServiceHelper.save(new DynamicObject[] { record });
                return record;
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 删除指定的操作记录
     * @param recordId
     */
    public static void deleteReleaseOpRecord(long recordId) {
        // Deletes the marker by id in its own transaction. With no match, nothing is deleted.
        try (TXHandle tx = TX.requiresNew("deleteReleaseOpRecord")) {
            try {
                QFilter qFilter = new QFilter("id", "=", recordId);
                DeleteServiceHelper.delete("msmod_release_op", qFilter.toArray());
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 释放反向回滚数据
     * @param recordId
     * @param billName
     * @param ids
     */
    public static void releaseReserveRollBack(long recordId , String billName , String ids){
        try (TXHandle tx = TX.requiresNew("releaseReserveRollBack")) {
            try {
                // ids is a JSON array of longs. The release rollback and the marker delete share
                // one transaction, so a failed rollback leaves the marker for the next polling
                // run.
                List<Object> idArrList = Arrays.asList((Object[]) JSON.parseObject(ids, Long[].class));
                ReserveRecordHandler.releaseReserveRollBackQty(matchUnReleaseRecord(idArrList, billName));
                QFilter qFilter = new QFilter("id", "=", recordId);
                DeleteServiceHelper.delete("msmod_release_op", qFilter.toArray());
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 反向操作数据回滚
     * @param recordId
     * @param ids
     */
    public static void unReleaseReserveRollBack(long recordId , String ids){
        try (TXHandle tx = TX.requiresNew("unReleaseReserveRollBack")) {
            try {
                // 根据id 过滤出来反向数据
                Long[] idArr = JSON.parseObject(ids, Long[].class);
                //和反向操作数据互逆操作
                QFilter releaseFilter = new QFilter("billid", "in", idArr);
                // Only release rows flagged deletestatus "1" are reversed here, which are the rows
                // already undone by an un-release.
                releaseFilter = releaseFilter.and("deletestatus", "=", "1");
                DynamicObjectCollection releaseCol = QueryServiceHelper.query("msmod_release_record",
                        "id,reserve_record,base_qty,qty,qty2nd,billid,billno,bill_obj,entryid", releaseFilter.toArray(), null);
                List<Object[]> recordParamList = new ArrayList<>(releaseCol.size());
                List<Object[]> paramList = new ArrayList<>(releaseCol.size());
                Map<Long,Object[]> releaseQtyMap = new HashMap<>(releaseCol.size());
                Map<Long,Object[]> releaseBalMap = new HashMap<>(releaseCol.size());
                for (int i = 0; i < releaseCol.size(); i++) {
                    DynamicObject release = (DynamicObject) releaseCol.get(i);
                    // Each parameter row is [base, qty, qty2nd, reserveRecordId], the placeholder
                    // order of the update below.
                    final Object[] param = new Object[] { release.getBigDecimal("base_qty"), release.getBigDecimal("qty"),
                            release.getBigDecimal("qty2nd"), release.getLong("reserve_record")};
                    recordParamList.add(param);
                    paramList.add(new Object[] { release.getLong("id") });
                    long reserveRecordId = release.getLong("reserve_record");
                    Object[] qtyObj = releaseQtyMap.get(reserveRecordId);
                    if (qtyObj == null) {
                        // 复制一份，避免累加时改动sql参数
                        qtyObj = param.clone();
                    } else {
                        qtyObj[0] = ((BigDecimal) qtyObj[0]).add(release.getBigDecimal("base_qty"));
                        qtyObj[1] = ((BigDecimal) qtyObj[1]).add(release.getBigDecimal("qty"));
                        qtyObj[2] = ((BigDecimal) qtyObj[2]).add(release.getBigDecimal("qty2nd"));
                    }
                    releaseQtyMap.put(reserveRecordId,qtyObj);
                    Object[] balArr = new Object[4];
                    balArr[0] = release.getString("bill_obj");
                    balArr[1] = release.getLong("billid");
                    balArr[2] = release.getString("billno");
                    balArr[3] = release.getLong("entryid");
                    // When one record has several releases, the bill data of the last one wins in
                    // the log entry.
                    releaseBalMap.put(reserveRecordId,balArr);
                }
                if (recordParamList.size() > 0) {
                    // 更新reserve_record表
                    String reserveRecordSql = "update t_msmod_reserverecord set f_base_qty = f_base_qty - ?,f_qty = f_qty - ?,"
                            + "f_qty2nd = f_qty2nd - ? where fid=?";
                    DB.executeBatch(scmRoute, reserveRecordSql, BalanceHelper.sortSqlParamList(recordParamList));
                    // 恢复操作日志
                    final DynamicObject[] col = BusinessDataServiceHelper.load(releaseQtyMap.keySet().toArray(),
                            EntityMetadataCache.getDataEntityType("msmod_reserve_record"));
                    final List<DynamicObject> reserveRecordList = new ArrayList<DynamicObject>(col.length);
                    for (DynamicObject obj : col) {
                        long reserveRecordId = obj.getLong("id");
                        if (releaseQtyMap.get(reserveRecordId) != null) {
                            Object[] qtyObj = releaseQtyMap.get(reserveRecordId);
                            obj.set("base_qty", ((BigDecimal) qtyObj[0]).negate());
                            obj.set("qty", ((BigDecimal) qtyObj[1]).negate());
                            obj.set("qty2nd", ((BigDecimal) qtyObj[2]).negate());
                            obj.set("bal_obj", obj.getDynamicObject("bal_obj").getString("number"));
                            obj.set("bal_id", obj.getLong("bal_id"));
                            if (obj.getDynamicObject("reserve_scheme") != null) {
                                obj.set("reserve_scheme", obj.getDynamicObject("reserve_scheme").getLong("id"));
                            }
                            Object[] balArr = releaseBalMap.get(reserveRecordId);
                            obj.set("bill_obj",balArr[0]);
                            obj.set("bill_id",balArr[1]);
                            obj.set("bill_no",balArr[2]);
                            obj.set("billentry_id",balArr[3]);
                            obj.set("billentry_seq",0L);
                            reserveRecordList.add(obj);
                        }
                    }
                    ReserveRecordHandler.releaseReserveRecord(reserveRecordList);
                    // 预留记录回滚日志
                    if (ThreadCache.get("ReserveOpType") == null){
                        ThreadCache.put("ReserveOpType","unreleaseback");
                    }
                    ReserveOpLogHelper.createNewLogByRecord(reserveRecordList,false);
                    // 修改反向操作数据，方便程序重复执行
                    String updateSql = "update t_msmod_release_record set fdeletestatus ='0' where fid =?";
                    DB.executeBatch(scmRoute, updateSql, BalanceHelper.sortSqlParamList(paramList));
                }
                // The marker is deleted only after every step above succeeds in this transaction.
                QFilter qFilter = new QFilter("id", "=", recordId);
                DeleteServiceHelper.delete("msmod_release_op", qFilter.toArray());
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 取消预留 直接删除对应单据的预留
     * @param recordId
     * @param ids
     */
    public static void releaseByUnAutoReserve(long recordId , String ids){
        try (TXHandle tx = TX.requiresNew("releaseByUnAutoReserve")) {
            try {
                // 根据id 过滤出来反向数据
                Long[] idArr = JSON.parseObject(ids, Long[].class);
                // A null or empty id list skips the removal but still deletes the marker.
                if (idArr != null && idArr.length > 0) {
                    ReserveRecordHandler.batchReserveRemoveByBillId(new HashSet<>(Arrays.asList(idArr)));
                }
                QFilter qFilter = new QFilter("id", "=", recordId);
                DeleteServiceHelper.delete("msmod_release_op", qFilter.toArray());
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /** 删除已标记删除的反向释放数据
     * @param ids 单据id
     */
    public static void deleteUnReleaseData(String ids){
        try (TXHandle tx = TX.requiresNew("unReleaseReserveRollBack")) {
            try {
                // 根据id 过滤出来反向数据
                Long[] idArr = JSON.parseObject(ids, Long[].class);
                // Purges release rows flagged deletestatus "1" for the given bills.
                QFilter qFilter = new QFilter("billid", "in", idArr);
                qFilter.and("deletestatus", "=", "1");
                DeleteServiceHelper.delete("msmod_release_record", qFilter.toArray());
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 预留轮询任务
     */
    public static void reservePollingTask() {
        try (TraceSpan batchSpan = Tracer.create("ReserveService", "reservePollingTask")) {
            // 设置当前线程操作名称
            ThreadCache.put("ReserveOpName","autoTask");
            // 处理高热数据
            AutoTaskHelper.dealHighHotTask();
            // The cutoff is the start of the previous hour. For example, at 14:35 it is 13:00, so
            // only markers from before 13:00 count as interrupted.
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // 前一个小时的操作修复
            cal.add(Calendar.HOUR_OF_DAY, -1);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // 修复因为断点出问题的反向操作
            QFilter qFilter = new QFilter("createdate", "<", cal.getTime());
            // 修复反向操作
            DynamicObjectCollection opObjList = QueryServiceHelper.query("msmod_release_op",
                    "id,optype,idlist_tag,billname", qFilter.toArray());
            for(DynamicObject op : opObjList){
                long recordId = op.getLong("id");
                String opType = op.getString("optype");
                if(StringUtils.isEmpty(opType)){
                    continue;
                }
                // Unknown or empty types are skipped and stay in place. Each known handler deletes
                // its marker when it succeeds. A handler exception rethrows and ends this run, and
                // later markers wait for the next run.
                switch (opType){
                    case "RELEASE":
                        // 释放回滚
                        releaseReserveRollBack(recordId , op.getString("billname"),op.getString("idlist_tag"));
                        break;
                    case "UNRELEASE":
                        // 反向回滚
                        unReleaseReserveRollBack(recordId , op.getString("idlist_tag"));
                        break;
                    case "UNAUTORE":
                        // 取消预留
                        releaseByUnAutoReserve(recordId , op.getString("idlist_tag"));
                        break;
                }
            }
            // 删除操作反向数据
            QFilter releaseFilter = new QFilter("create_date", "<", cal.getTime());
            releaseFilter.and("deletestatus", "=", "1");
            // 未到回滚时间的操作，其单据的反向数据留待回滚
            for(DynamicObject op : QueryServiceHelper.query("msmod_release_op", "idlist_tag", new QFilter[0])){
                // Each marker's id list adds one NOT IN condition, so a bill listed by any marker
                // is kept.
                releaseFilter.and("billid", "not in", JSON.parseObject(op.getString("idlist_tag"), Long[].class));
            }
            DynamicObjectCollection releaseList = QueryServiceHelper.query("msmod_release_record",
                    "billid", releaseFilter.toArray());
            if(releaseList.size() > 0){
                // Bill ids are gathered per release row, so repeats are possible.
                // deleteUnReleaseData deletes by bill id, and repeats do no harm.
                Long[] ids = new Long[releaseList.size()];
                for(int i=0;i<releaseList.size();i++){
                    DynamicObject release = (DynamicObject)releaseList.get(i);
                    ids[i] = release.getLong("billid");
                }
                deleteUnReleaseData(JSON.toJSONString(ids));
            }
        }
    }

    /**
     * 判断bill对象是否进行过预留
     */
    public static String checkBOTPExitReserveRecord(String billName , long billId){
        // Passes through to ReserveHelper's check, which dealAuToReserve also uses before
        // reserving a single bill.
        return ReserveHelper.checkBOTPExitReserveRecord(billName, billId);
    }

    /**
     * 过滤非转单需求单预留记录信息
     */
    public static Set<Long> filterNoBOTPReserveBill(String billName, Set<Long> billIdSet){
        return ReserveHelper.filterNoBOTPReserveBill(billName, billIdSet);
    }

    /**
     * 结转预留操作日志
     */
    public static void autoCarryReserveOpLog() {
        AutoTaskHelper.autoCarryReserveOpLog();
    }

    /**
     * 根据billIds 删除所有预留 并删除记录
     * 使用前请校验billName和billIds是否正确
     *
     * @param billName   单据标识
     * @param billIdSet  单据ids
     */
    public static OperationResult removeAllReserveByBill(String billName, Set<Object> billIdSet) {
        // A null bill name or null id set returns a failed result with the matching message, and
        // nothing is changed.
        OperationResult operationResult = new OperationResult();
        if (billName == null) {
            operationResult.setSuccess(false);
            operationResult.setMessage(ResManager.loadKDString("{0}不能为空。", "ReserveService_12",
                    "mpscmm-mscommon-reserve", new Object[]{"billName"}));
            return operationResult;
        }
        if (billIdSet == null) {
            operationResult.setSuccess(false);
            operationResult.setMessage(ResManager.loadKDString("{0}不能为空。", "ReserveService_12",
                    "mpscmm-mscommon-reserve", new Object[]{"billIdSet"}));
            return operationResult;
        }
        // 释放回滚预留量
        ThreadCache.put("ReserveOpName", "chargeagainst");
        // 回滚转供
        ThreadCache.put("ReserveOpType","unreplace");
        // The replacement undo and its returned SQL batches run without a new transaction of their
        // own here, so they commit with the caller's context.
        List<Object[]> result = ReserveReplaceService.unReserveRecordReplace(billIdSet, billName, scmRoute, false);
        if (result != null) {
            for (Object[] obj : result) {
                if (obj != null && obj[0] != null && obj[1] != null && obj[2] != null) {
                    kd.mpscmm.msbd.reserve.business.replace.ReserveReplaceHelper.executeBatchRecordSql((Map<Long, Object[]>) obj[2], obj[1].toString(), (DBRoute) obj[0]);
                }
            }
        }
        ThreadCache.put("ReserveOpType","unrelease");
        List<Object> idList = new ArrayList<>(billIdSet.size());
        for(Object o:billIdSet){
            idList.add(o);
        }
        // 释放预留 处理 预留记录、余额、仓库、操作日志记录、释放数据
        try (TXHandle tx2 = TX.requiresNew("removeAllReserveByBill-unrelease")) {
            try {
                ReserveRecordHandler.unReleaseReserveQty(matchUnReleaseRecord(idList, billName), false, false);
            } catch (Exception e) {
                tx2.markRollback();
                ThreadCache.put("ReserveOpType","unreplaceback");
                ReserveReplaceService.unReserveReplaceRollBack(billName, billIdSet);
                throw e;
            }
        }

        // 根据id找到对应释放数据删除记录、余额、仓库
        ThreadCache.put("ReserveOpType","release");
        // A null operation name skips the configuration filter, so every reservation of the bills
        // with base quantity above zero is released. Failure comes back in the result instead of
        // as an exception.
        operationResult = terminalReleaseReserve(billName, idList, null);
        if(operationResult != null && !operationResult.isSuccess()){
            // 当删除记录回滚预留量未成功进行转供应回滚、释放回滚
            ThreadCache.put("ReserveOpType","unreplaceback");
            ReserveReplaceService.unReserveReplaceRollBack(billName,billIdSet);
            ThreadCache.put("ReserveOpType","unreleaseback");
            unReleaseReserveRollBack(0L,JSON.toJSONString(idList));
        }
        return operationResult;
    }

    /**
     * 回滚按单据删除的所有预留
     * @param billName
     * @param billIdSet
     * @return
     */
    public static OperationResult removeAllReserveByBillRollBack(String billName, Set<Object> billIdSet) {
        OperationResult operationResult = new OperationResult();
        if (billName == null) {
            operationResult.setSuccess(false);
            operationResult.setMessage(ResManager.loadKDString("{0}不能为空。", "ReserveService_12",
                    "mpscmm-mscommon-reserve", new Object[]{"billName"}));
            return operationResult;
        }
        if (billIdSet == null) {
            operationResult.setSuccess(false);
            operationResult.setMessage(ResManager.loadKDString("{0}不能为空。", "ReserveService_12",
                    "mpscmm-mscommon-reserve", new Object[]{"billIdSet"}));
            return operationResult;
        }
        // Reverses removeAllReserveByBill in the opposite order: restore replacements, re-apply
        // the releases that the un-release flagged, then un-release the endrelease rows the
        // terminal release created.
        ThreadCache.put("ReserveOpName", "chargeagainstback");
        ThreadCache.put("ReserveOpType","unreplaceback");
        ReserveReplaceService.unReserveReplaceRollBack(billName, billIdSet);
        Long[] ids = new Long[billIdSet.size()];
        int i = 0;
        for(Object o : billIdSet){
            // Every id must be a Long for this cast.
            ids[i] = (Long) o;
            i++;
        }
        //预留释放回滚
        ThreadCache.put("ReserveOpType","releaseback");
        unReleaseReserveRollBack(0L,JSON.toJSONString(ids));
        // 反向回滚
        ThreadCache.put("ReserveOpType","unreleaseback");
        // Rollback mode with negative-stock checking off. The returned result carries any failure
        // of this last step only.
        operationResult = unReleaseReServeForRollback(billName, JSON.toJSONString(ids), false, null);
        return operationResult;
    }
}
