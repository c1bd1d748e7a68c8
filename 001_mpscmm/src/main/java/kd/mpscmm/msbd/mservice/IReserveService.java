/*
 * Declares the reservation operations offered to extensions: reserving stock for bills, releasing
 * and un-releasing, removing records, reserve replacement, inventory availability queries and
 * aggregate settings. In the implementation shown here every method forwards to ReserveService or
 * ReserveReplaceService, and many first tag the current thread with an operation name and type.
 * Several actions have a RollBack counterpart that takes the same bill type and id set.
 */
package kd.mpscmm.msbd.mservice;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.mservice.InventorySearchResult;

/**
 * 预留--提供给扩展依赖的接口
 */
public interface IReserveService {
    /**
     * In the shown implementation this sets only the operation name, while reserve, reserveBills
     * and reserveBatch also set the type autoreserve.
     */
    BillReserveResult reserveByBill(DynamicObject requestBill);

    String reserveByBills(List<DynamicObject> requestBillList);

    void createReserveRecord(Collection<DynamicObject> inDatas);

    void reserveReleaseQty(List<DynamicObject> releaseList);

    void reserveReleaseBatch(Collection<Map<String, Object>> releaseList);

    void unDoReserveReleaseBatch(Collection<Map<String, Object>> releaseList);

    void reserveRemove(Object billId, Object billEntryId);

    BillReserveResult reserve(DynamicObject requestBill);

    /**
     * The third parameter is named property here but reserveSchemeId in the shown implementation,
     * which passes it straight through.
     */
    BillReserveResult reserveWithWarehouseList(DynamicObject requestBill, List<Object> warehouseIdList, String property);

    List<BillReserveResult> reserveBills(Collection<DynamicObject> requestBillList);

    String reserveBatch(Collection<Map<String, Object>> paramList);

    void subtractReserved(DynamicObject requestBill);

    /**
     * Both overloads tag only the operation name in the implementation; this one forwards to
     * doAuditReleaseReserveOp and the two-argument one to doAuditReleaseReserve.
     */
    OperationResult doAuditReleaseReserve(String billName, String ids, String opName);

    OperationResult doAuditReleaseReserve(String billName, String ids);

    OperationResult terminalReleaseReserve(String billName, List<Object> ids, String opName);

    /**
     * The three deprecated overloads each set a different operation type in the implementation
     * (terminalreleaseback, unterminalrelease or unrelease2), so they are not interchangeable.
     */
    @Deprecated
    OperationResult UnAuditUnReleaseReserve(String billName, String ids);

    /**
     * The boolean is named checkNegative here and needUpdateStatus in the implementation; it is
     * passed through unchanged.
     */
    @Deprecated
    OperationResult UnAuditUnReleaseReserve(String billName, String ids, boolean checkNegative, String opName);

    @Deprecated
    OperationResult UnAuditUnReleaseReserve(String billName, String ids, boolean checkNegative);

    List<DynamicObject> matchUnReleaseRecord(List<Object> idArrList, String billName);

    /**
     * This overload puts the given opName, null included, as the name and sets type unauto; the
     * recordId overload with a null opName sets only the type autoback.
     */
    void unAutoReserve(String billName, List<Object> ids, String opName);

    void unAutoReserve(Long recordId, String billName, List<Object> ids, String opName);

    void unAutoReserve(String billName, List<Object> ids);

    void removeReserveRecordByRecordId(List<Object> recordIds);

    OperationResult autoReserveByIds(String billName, List<Object> ids);

    OperationResult autoReserveByDynamicObject(String billName, DynamicObject requestBill);

    /**
     * Forwarded to ReserveService.autoReserve rather than a method named after this one.
     */
    OperationResult autoReserveByDynamicArray(String billName, DynamicObject[] requestBills);

    OperationResult dealAuToReserve(String billName, DynamicObject[] requestBills, boolean isFromListForm, String opName);

    void reserveReplace(String billName, List<Object> ids);

    OperationResult doManualReserveService(String billName, String billId, String billEntryIds, IFormView formView);

    void autoReleaseReserveRecord();

    List<String> checkDimRange(List<QFilter> qFilters);

    String getInventoryAvbQty(String balNumber, Map<String, Object> params);

    InventorySearchResult getInvAvbQty(String balNumber, Map<String, Object> params);

    InventorySearchResult getInvQtyByBal(String balNumber, Map<String, Object> params);

    String getInvQtyStrByBal(String balNumber, Map<String, Object> params);

    String getReserveRecord(String billNumber, Map<Long, Set<Long>> params);

    void reserveRemoveBySourceObj(String billNumber, Map<Long, Set<Long>> params);

    void reserveReplaceInter(List<Map<String, Object>> paramCol);

    void reserveUnReplaceInter(List<Map<String, Object>> paramCol);

    boolean getAggregate();

    boolean aggregateInit();

    Map<String, Boolean> totalAggQty();

    Map<String, String> controLevel();

    Map<String, String> colsMap();

    Map<String, String> colsBillMap();

    List<String> getAggregateField();

    List<ComboItem> getEffectiveSchemeItem(String billName, long billId);

    Set<Object> getReserveReplaceRealIdSet(String serviceName, String billName, Set<Object> billIdSet, String opName);

    /**
     * The implementation runs two polling passes in a fixed order: reserve replacement first, then
     * ReserveService.reservePollingTask.
     */
    void reserveReplacePollingTask();

    void dealReserveReplace(String billName, Set<Object> realIdSet);

    /**
     * The four replace methods forward to ReserveReplaceService; only the two RollBack ones tag
     * the thread, and they write a name only when none is present yet.
     */
    void reserveReplaceRollBack(String billName, Set<Object> realIdSet);

    void dealUnReserveReplace(String billName, Set<Object> realIdSet);

    void unReserveReplaceRollBack(String billName, Set<Object> realIdSet);

    /**
     * Of the three batch variants only this one leaves the operation type unset in the
     * implementation; reserveBatchNoScheme and reserveBatchFreeHaveTrans set autoreserve.
     */
    String reserveBatchFree(String balNumber, String billName, boolean isAggregate, List<Map<String, Object>> paramMap);

    InventorySearchResult reserveBatchNoScheme(String balNumber, String billName, boolean isAggregate, List<Map<String, Object>> paramMap);

    DynamicObject buildReleaseOpRecord(String billName, String ids, String opType);

    void deleteReleaseOpRecord(long recordId);

    void releaseReserveRollBack(long recordId, String billName, String ids);

    void unReleaseReserveRollBack(long recordId, String ids);

    void deleteUnReleaseData(String ids);

    String reserveBatchFreeHaveTrans(String balNumber, String billName, boolean isAggregate, List<Map<String, Object>> paramMap);

    String checkBOTPExitReserveRecord(String billName, long billId);

    Set<Long> filterNoBOTPReserveBill(String billName, Set<Long> billIdSet);

    List<BillReserveResult> autoReservePredict(String billName, DynamicObject[] requestBills);

    String autoReservePredictStr(String billName, DynamicObject[] requestBills);

    OperationResult releaseReserve(String billName, String ids, String entryIds);

    OperationResult removeAllReserveByBill(String billType, Set<Object> billObjectIds);

    OperationResult removeAllReserveByBillRollBack(String billType, Set<Object> billObjectIds);
}
