/*
 * Adapts the extension-facing IReserveService onto the static ReserveService and
 * ReserveReplaceService, adding no logic beyond tagging the thread. Before many delegations it
 * writes two thread cache entries, ReserveOpName and ReserveOpType, so the call runs with those
 * values already in place. Nothing here removes them, so a value written by one call remains for
 * later calls on the same thread, and the rollback methods check for an existing name and keep it.
 * Methods without a put simply run under whatever tags the thread already holds.
 */
package kd.mpscmm.msbd.mservice.impl;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.mservice.IReserveService;
import kd.mpscmm.msbd.reserve.business.replace.ReserveReplaceService;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.mservice.InventorySearchResult;
import kd.mpscmm.msbd.reserve.mservice.ReserveService;

/**
 * 预留--提供给扩展依赖的接口,实现类
 */
public class  ReserveServiceImpl implements IReserveService {

    @Override
    public BillReserveResult reserveByBill(DynamicObject requestBill) {
        // Only the name is tagged, as Extension; ReserveOpType keeps whatever value the thread
        // already holds.
        ThreadCache.put("ReserveOpName", "Extension");
        return ReserveService.reserveByBill(requestBill);
    }

    @Override
    public OperationResult UnAuditUnReleaseReserve(String billName, String ids, boolean needUpdateStatus, String opName) {
        // Uses the caller's opName as the name and type unterminalrelease, unlike the
        // three-argument overload below, which uses Extension and unrelease2.
        ThreadCache.put("ReserveOpName", opName);
        ThreadCache.put("ReserveOpType", "unterminalrelease");
        return ReserveService.UnAuditUnReleaseReserve(billName, ids, needUpdateStatus, opName);
    }

    @Override
    public OperationResult UnAuditUnReleaseReserve(String billName, String ids, boolean needUpdateStatus) {
        ThreadCache.put("ReserveOpName", "Extension");
        ThreadCache.put("ReserveOpType", "unrelease2");
        // The delegate receives null as opName even though the thread name is now Extension.
        return ReserveService.UnAuditUnReleaseReserve(billName, ids, needUpdateStatus, null);
    }

    @Override
    public String reserveByBills(List<DynamicObject> requestBillList) {
        // Extension with autoreserve is the common tag pair for this class's reservation entry
        // points, repeated in reserve, reserveBills, reserveBatch, the autoReserveBy methods and
        // two batch variants.
        ThreadCache.put("ReserveOpName", "Extension");
        ThreadCache.put("ReserveOpType", "autoreserve");
        return ReserveService.reserveByBills(requestBillList);
    }

    @Override
    public void createReserveRecord(Collection<DynamicObject> inDatas) {
        ThreadCache.put("ReserveOpName", "Extension");
        ThreadCache.put("ReserveOpType", "autoreserve");
        ReserveService.createReserveRecord(inDatas);
    }

    @Override
    public void reserveReleaseQty(List<DynamicObject> releaseList) {
        // No tag is written, so the release runs with any name and type an earlier call left on
        // this thread.
        ReserveService.reserveReleaseQty(releaseList);
    }

    @Override
    public void reserveReleaseBatch(Collection<Map<String, Object>> releaseList) {
        // Batch release and its undo below are plain pass-throughs and also write no tags.
        ReserveService.reserveReleaseBatch(releaseList);
    }

    @Override
    public void unDoReserveReleaseBatch(Collection<Map<String, Object>> releaseList) {
        ReserveService.unDoReserveReleaseBatch(releaseList);
    }

    @Override
    public void reserveRemove(Object bailNumber, Object barId) {
        ReserveService.reserveRemove(bailNumber, barId);
    }

    @Override
    public BillReserveResult reserve(DynamicObject requestBill) {
        ThreadCache.put("ReserveOpName", "Extension");
        ThreadCache.put("ReserveOpType", "autoreserve");
        return ReserveService.reserve(requestBill);
    }

    @Override
    public BillReserveResult reserveWithWarehouseList(DynamicObject requestBill, List<Object> warehouseIdList, String reserveSchemeId) {
        ThreadCache.put("ReserveOpName", "Extension");
        // reserveSchemeId goes through as the third argument; the interface calls that parameter
        // property.
        ThreadCache.put("ReserveOpType", "autoreserve");
        return ReserveService.reserveWithWarehouseList(requestBill, warehouseIdList, reserveSchemeId);
    }

    @Override
    public List<BillReserveResult> reserveBills(Collection<DynamicObject> requestBillList) {
        ThreadCache.put("ReserveOpName", "Extension");
        ThreadCache.put("ReserveOpType", "autoreserve");
        return ReserveService.reserveBills(requestBillList);
    }

    @Override
    public String reserveBatch(Collection<Map<String, Object>> paramList) {
        ThreadCache.put("ReserveOpName", "Extension");
        ThreadCache.put("ReserveOpType", "autoreserve");
        return ReserveService.reserveBatch(paramList);
    }

    @Override
    public void subtractReserved(DynamicObject reserveRecord) {
        ReserveService.subtractReserved(reserveRecord);
    }

    @Override
    public OperationResult doAuditReleaseReserve(String bailNumber, String ids, String opName) {
        ThreadCache.put("ReserveOpName", "Extension");
        // This three-argument variant goes to doAuditReleaseReserveOp, the two-argument one below
        // to doAuditReleaseReserve.
        return ReserveService.doAuditReleaseReserveOp(bailNumber, ids, opName);
    }

    @Override
    public OperationResult doAuditReleaseReserve(String bailNumber, String ids) {
        ThreadCache.put("ReserveOpName", "Extension");
        return ReserveService.doAuditReleaseReserve(bailNumber, ids);
    }

    @Override
    public OperationResult releaseReserve(String bailNumber, String ids, String entryIds) {
        ThreadCache.put("ReserveOpName", "Extension");
        return ReserveService.releaseReserve(bailNumber, ids, entryIds);
    }

    @Override
    public OperationResult terminalReleaseReserve(String bailNumber, List<Object> reserveRecordIds, String opName) {
        // Example: opName null gives name Extension while the delegate still receives null; opName
        // "audit" gives name "audit" and the delegate receives "audit".
        if (opName == null) {
            ThreadCache.put("ReserveOpName", "Extension");
        } else {
            ThreadCache.put("ReserveOpName", opName);
        }

        return ReserveService.terminalReleaseReserve(bailNumber, reserveRecordIds, opName);
    }

    @Override
    public OperationResult UnAuditUnReleaseReserve(String bailNumber, String ids) {
        // Only the type is set, to terminalreleaseback; the name stays as previously tagged on the
        // thread.
        ThreadCache.put("ReserveOpType", "terminalreleaseback");
        return ReserveService.UnAuditUnReleaseReserve(bailNumber, ids);
    }

    @Override
    public List<DynamicObject> matchUnReleaseRecord(List<Object> idArrList, String curOp) {
        return ReserveService.matchUnReleaseRecord(idArrList, curOp);
    }

    @Override
    public void unAutoReserve(String bailNumber, List<Object> objects, String opName) {
        // opName is put as given, with no Extension fallback, unlike terminalReleaseReserve.
        ThreadCache.put("ReserveOpName", opName);
        ThreadCache.put("ReserveOpType", "unauto");
        ReserveService.unAutoReserve(bailNumber, objects, opName);
    }

    @Override
    public void unAutoReserve(Long logId, String bailNumber, List<Object> objects, String opName) {
        // A null opName marks this as autoback with only the type set, leaving the name untouched;
        // a non-null opName tags name and type unauto as in the overload above.
        if (opName == null) {
            ThreadCache.put("ReserveOpType", "autoback");
        } else {
            ThreadCache.put("ReserveOpName", opName);
            ThreadCache.put("ReserveOpType", "unauto");
        }

        ReserveService.unAutoReserve(logId, bailNumber, objects, opName);
    }

    @Override
    public void unAutoReserve(String bailNumber, List<Object> objects) {
        ThreadCache.put("ReserveOpName", "Extension");
        ThreadCache.put("ReserveOpType", "unauto");
        // The delegate gets a null opName while the thread name is Extension, the same pattern as
        // the boolean UnAuditUnReleaseReserve overload.
        ReserveService.unAutoReserve(bailNumber, objects, null);
    }

    @Override
    public void removeReserveRecordByRecordId(List<Object> recordIds) {
        // Removal by record id writes no tags, unlike reserveRemoveBySourceObj, which tags the
        // name.
        ReserveService.removeReserveRecordByRecordId(recordIds);
    }

    @Override
    public OperationResult autoReserveByIds(String bailNumber, List<Object> objects) {
        ThreadCache.put("ReserveOpName", "Extension");
        ThreadCache.put("ReserveOpType", "autoreserve");
        return ReserveService.autoReserveByIds(bailNumber, objects);
    }

    @Override
    public OperationResult autoReserveByDynamicObject(String bailNumber, DynamicObject dynamicObject) {
        ThreadCache.put("ReserveOpName", "Extension");
        ThreadCache.put("ReserveOpType", "autoreserve");
        return ReserveService.autoReserveByDynamicObject(bailNumber, dynamicObject);
    }

    @Override
    public OperationResult autoReserveByDynamicArray(String bailNumber, DynamicObject[] dynamicObjects) {
        ThreadCache.put("ReserveOpName", "Extension");
        ThreadCache.put("ReserveOpType", "autoreserve");
        // The array form maps to ReserveService.autoReserve, not to a like-named method.
        return ReserveService.autoReserve(bailNumber, dynamicObjects);
    }

    @Override
    public OperationResult dealAuToReserve(String bailNumber, DynamicObject[] dynamicObjects, boolean isSelectList, String opName) {
        // Only the name is tagged, with opName as given; isSelectList is passed through unchanged.
        ThreadCache.put("ReserveOpName", opName);
        return ReserveService.dealAuToReserve(bailNumber, dynamicObjects, isSelectList, opName);
    }

    @Override
    public void reserveReplace(String bailNumber, List<Object> objects) {
        // No tag is written before replacement, unlike the rollback methods further down.
        ReserveService.reserveReplace(bailNumber, objects);
    }

    @Override
    public OperationResult doManualReserveService(String billName, String billId, String billEntryIds, IFormView view) {
        return ReserveService.doManualReserveService(billName, billId, billEntryIds, view);
    }

    @Override
    public void autoReleaseReserveRecord() {
        ReserveService.autoReleaseReserveRecord();
    }

    @Override
    public List<String> checkDimRange(List<QFilter> qFilter) {
        return ReserveService.checkDimRange(qFilter);
    }

    @Override
    public String getInventoryAvbQty(String billType, Map<String, Object> formData) {
        return ReserveService.getInventoryAvbQty(billType, formData);
    }

    @Override
    public InventorySearchResult getInvAvbQty(String billType, Map<String, Object> formData) {
        return ReserveService.getInvAvbQty(billType, formData);
    }

    @Override
    public InventorySearchResult getInvQtyByBal(String billType, Map<String, Object> formData) {
        return ReserveService.getInvQtyByBal(billType, formData);
    }

    @Override
    public String getInvQtyStrByBal(String billType, Map<String, Object> formData) {
        return ReserveService.getInvQtyStrByBal(billType, formData);
    }

    @Override
    public String getReserveRecord(String billType, Map<Long, Set<Long>> billId_billEntryIdsMap) {
        return ReserveService.getReserveRecord(billType, billId_billEntryIdsMap);
    }

    @Override
    public void reserveRemoveBySourceObj(String type, Map<Long, Set<Long>> billMap) {
        // Only the name is tagged; reserveReplaceInter and reserveUnReplaceInter below do the
        // same.
        ThreadCache.put("ReserveOpName", "Extension");
        ReserveService.reserveRemoveBySourceObj(type, billMap);
    }

    @Override
    public void reserveReplaceInter(List<Map<String, Object>> paramCol) {
        ThreadCache.put("ReserveOpName", "Extension");
        ReserveService.reserveReplaceInter(paramCol);
    }

    @Override
    public void reserveUnReplaceInter(List<Map<String, Object>> paramCol) {
        ThreadCache.put("ReserveOpName", "Extension");
        ReserveService.reserveUnReplaceInter(paramCol);
    }

    @Override
    public boolean getAggregate() {
        // The aggregate and column-mapping getters from here on are pure pass-throughs and touch
        // no thread tags.
        return ReserveService.getAggregate();
    }

    @Override
    public boolean aggregateInit() {
        return ReserveService.aggregateInit();
    }

    @Override
    public Map<String, Boolean> totalAggQty() {
        return ReserveService.totalAggQty();
    }

    @Override
    public Map<String, String> controLevel() {
        return ReserveService.controLevel();
    }

    @Override
    public Map<String, String> colsMap() {
        return ReserveService.colsMap();
    }

    @Override
    public Map<String, String> colsBillMap() {
        return ReserveService.colsBillMap();
    }

    @Override
    public List<String> getAggregateField() {
        return ReserveService.getAggregateField();
    }

    @Override
    public List<ComboItem> getEffectiveSchemeItem(String billType, long billId) {
        return ReserveService.getEffectiveSchemeItem(billType, billId);
    }

    @Override
    public Set<Object> getReserveReplaceRealIdSet(String billType, String srcBillType, Set<Object> srcBillId, String replaceType) {
        // Goes to ReserveReplaceService rather than ReserveService; the four arguments keep their
        // order.
        return ReserveReplaceService.getReserveReplaceRealIdSet(billType, srcBillType, srcBillId, replaceType);
    }

    @Override
    public void reserveReplacePollingTask() {
        // The replace polling pass finishes before ReserveService.reservePollingTask starts, and
        // an exception from the first skips the second.
        ReserveReplaceService.reserveReplacePollingTask();
        ReserveService.reservePollingTask();
    }

    @Override
    public void dealReserveReplace(String srcBillType, Set<Object> replaceRealIdSet) {
        ReserveReplaceService.dealReserveReplace(srcBillType, replaceRealIdSet);
    }

    @Override
    public void reserveReplaceRollBack(String srcBillType, Set<Object> replaceRealIdSet) {
        // Both tags are written only when no name is present; if a name exists, the existing name
        // and type are kept. Example: after reserveBatch on this thread the name is Extension and
        // the type autoreserve, so this rollback runs under autoreserve rather than unreplace.
        if (ThreadCache.get("ReserveOpName") == null) {
            ThreadCache.put("ReserveOpName", "Extension");
            ThreadCache.put("ReserveOpType", "unreplace");
        }

        ReserveReplaceService.reserveReplaceRollBack(srcBillType, replaceRealIdSet);
    }

    @Override
    public void dealUnReserveReplace(String srcBillType, Set<Object> unReplaceRealIdSet) {
        ReserveReplaceService.dealUnReserveReplace(srcBillType, unReplaceRealIdSet);
    }

    @Override
    public void unReserveReplaceRollBack(String srcBillType, Set<Object> unReplaceRealIdSet) {
        // Unlike reserveReplaceRollBack, only the name depends on the check; the type is always
        // overwritten with unreplaceback.
        if (ThreadCache.get("ReserveOpName") == null) {
            ThreadCache.put("ReserveOpName", "Extension");
        }

        ThreadCache.put("ReserveOpType", "unreplaceback");
        ReserveReplaceService.unReserveReplaceRollBack(srcBillType, unReplaceRealIdSet);
    }

    @Override
    public String reserveBatchFree(String target, String oriTarget, boolean sourceStock, List<Map<String, Object>> mapList) {
        // Only the name is set; reserveBatchNoScheme and reserveBatchFreeHaveTrans also set
        // autoreserve.
        ThreadCache.put("ReserveOpName", "Extension");
        return ReserveService.reserveBatchFree(target, oriTarget, sourceStock, mapList);
    }

    @Override
    public InventorySearchResult reserveBatchNoScheme(String target, String oriTarget, boolean sourceStock, List<Map<String, Object>> mapList) {
        ThreadCache.put("ReserveOpName", "Extension");
        ThreadCache.put("ReserveOpType", "autoreserve");
        return ReserveService.reserveBatchNoScheme(target, oriTarget, sourceStock, mapList);
    }

    @Override
    public DynamicObject buildReleaseOpRecord(String billName, String ids, String opType) {
        return ReserveService.buildReleaseOpRecord(billName, ids, opType);
    }

    @Override
    public void deleteReleaseOpRecord(long recordId) {
        ReserveService.deleteReleaseOpRecord(recordId);
    }

    @Override
    public void releaseReserveRollBack(long releaseOpLogId, String bailNumber, String release_op_ids) {
        // Only a missing name is filled; the type is not touched, so it stays whatever an earlier
        // call left.
        if (ThreadCache.get("ReserveOpName") == null) {
            ThreadCache.put("ReserveOpName", "Extension");
        }

        ReserveService.releaseReserveRollBack(releaseOpLogId, bailNumber, release_op_ids);
    }

    @Override
    public void unReleaseReserveRollBack(long releaseOpLogId, String ids) {
        if (ThreadCache.get("ReserveOpName") == null) {
            ThreadCache.put("ReserveOpName", "Extension");
        }

        // The type is always set to unreleaseback, whether or not a name was already present.
        ThreadCache.put("ReserveOpType", "unreleaseback");
        ReserveService.unReleaseReserveRollBack(releaseOpLogId, ids);
    }

    @Override
    public void deleteUnReleaseData(String ids) {
        ReserveService.deleteUnReleaseData(ids);
    }

    @Override
    public String reserveBatchFreeHaveTrans(String target, String oriTarget, boolean sourceStock, List<Map<String, Object>> mapList) {
        ThreadCache.put("ReserveOpName", "Extension");
        ThreadCache.put("ReserveOpType", "autoreserve");
        return ReserveService.reserveBatchFreeHaveTrans(target, oriTarget, sourceStock, mapList);
    }

    @Override
    public String checkBOTPExitReserveRecord(String bailNumber, long id) {
        // From here to the end every method is a plain pass-through with no thread tags, so its
        // results and side effects are exactly those of ReserveService.
        return ReserveService.checkBOTPExitReserveRecord(bailNumber, id);
    }

    @Override
    public Set<Long> filterNoBOTPReserveBill(String bailNumber, Set<Long> ids) {
        return ReserveService.filterNoBOTPReserveBill(bailNumber, ids);
    }

    @Override
    public List<BillReserveResult> autoReservePredict(String bailNumber, DynamicObject[] objects) {
        return ReserveService.autoReservePredict(bailNumber, objects);
    }

    @Override
    public String autoReservePredictStr(String bailNumber, DynamicObject[] objects) {
        return ReserveService.autoReservePredictStr(bailNumber, objects);
    }

    @Override
    public OperationResult removeAllReserveByBill(String bailNumber, Set<Object> billObjectIds) {
        return ReserveService.removeAllReserveByBill(bailNumber, billObjectIds);
    }

    @Override
    public OperationResult removeAllReserveByBillRollBack(String bailNumber, Set<Object> object) {
        // Takes the same bill type and id set as removeAllReserveByBill; unlike the other RollBack
        // methods here, neither fills in a missing name.
        return ReserveService.removeAllReserveByBillRollBack(bailNumber, object);
    }
}
