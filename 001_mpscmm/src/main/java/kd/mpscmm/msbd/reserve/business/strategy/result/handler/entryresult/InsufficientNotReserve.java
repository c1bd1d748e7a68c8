/*
 * Implements "don't reserve when insufficient" on top of ReserveAllAvailable. Per entry, any
 * result that is not FullSuccess becomes Failed with a message. In the batch form, entries that
 * already hold a positive reserved base qty are snapshotted as JSON first, and ReserveAllAvailable
 * then runs with saving set to false. Each entry not fully satisfied is then either cleared, or
 * restored to its snapshot, with the matching result in the strategy's context result list swapped
 * for the restored one.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result.handler.entryresult;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.record.RequestBillEntryParam;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.ReserveResultType;

/**
 * Description: 不足不预留
 */
public class InsufficientNotReserve implements EntryResultHandler {

    /**
     * Delegates the per-entry allocation to a new ReserveAllAvailable and then judges only its
     * result type.
     */
    @Override
    public EntryReserveResult handle(EntryReserveResult curStrategyResult, ReserveContext context, DataSet dataSet, DynamicObject requestEntry, DynamicObject rule) {
        ReserveAllAvailable reserveAllAvailable = new ReserveAllAvailable();
        EntryReserveResult entryResult = reserveAllAvailable.handle(curStrategyResult, context, dataSet, requestEntry, rule);
        // Every type other than FullSuccess, including a partial one, is turned into Failed.
        if (ReserveResultType.FullSuccess != entryResult.getReserveResultType()) {
            entryResult.setReserveResultType(ReserveResultType.Failed);
            entryResult.setErrorMsg(ResManager.loadKDString("不足不预留", "InsufficientNotReserve_0", "mpscmm-mscommon-reserve"));
        }
        return entryResult;
    }

    /**
     * 不足不预留：先保存已有预留结果的分录，再按全部可用预留处理；
     * 未完全满足的分录恢复为原有结果，没有原有结果的则清空
     * @param entryParams 当前预留请求的内容
     */
    @Override
    public void handle(List<RequestBillEntryParam> entryParams, ReserveContext context, DataSet readData, DynamicObject rule, Long strategyId) {
        ReserveAllAvailable reserveAllAvailable = new ReserveAllAvailable();
        // This must be set before the batch run below, which uses this instance.
        reserveAllAvailable.setSaveResult(false);

        Map<Long, String> entryParamMap = new HashMap<>(entryParams.size());
        for (RequestBillEntryParam param : entryParams) {
            EntryReserveResult entryReserveResult = param.getResult();
            // Only entries with reserved base qty above zero are snapshotted; an entry at zero
            // that is not fully satisfied is cleared later.
            if (entryReserveResult.getReservedBaseQty().compareTo(BigDecimal.ZERO) > 0) {
                // The result is serialized to a string now, so the snapshot stays unchanged by the
                // batch run, which works on param results in place.
                entryParamMap.put(
                        (Long) entryReserveResult.getEntryId(),
                        SerializationUtils.toJsonString(param.getResult())
                );
            }

        }
        // Runs the full allocation over every entry; the loop below then examines each entry's
        // result afterwards.
        reserveAllAvailable.handle(entryParams, context, readData, rule, strategyId);
        EntryReserveResult entryResult;
        for (RequestBillEntryParam entryParam : entryParams) {
            entryResult = entryParam.getResult();
            if (ReserveResultType.FullSuccess != entryResult.getReserveResultType()) {
                String oldResultJson = entryParamMap.get(entryParam.getResult().getEntryId());
                // No snapshot means the entry held nothing positive before, so its result is
                // cleared entirely.
                if (oldResultJson == null) {
                    entryParam.clearResult();
                } else {
                    // Deserializing gives a new object to restore. For example, an entry that held
                    // 5 before and now got 8 of 10 goes back to its 5.
                    EntryReserveResult oldResult = SerializationUtils.fromJsonString(oldResultJson,EntryReserveResult.class);
                    entryParam.clearNotEnoughResult(oldResult);
                    // Expects the context to hold a current result for this strategyId.
                    List<EntryReserveResult> contextResult = context.getStrategyCurResultMap().get(strategyId).getEntryResultList();
                    boolean isFind = false;
                    // Only the first result with the same entry id is removed, because of the
                    // break.
                    for (Iterator<EntryReserveResult> it = contextResult.iterator(); it.hasNext(); ) {
                        EntryReserveResult result = it.next();
                        if (result.getEntryId().equals(entryParam.getResult().getEntryId())) {
                            it.remove();
                            isFind = true;
                            break;
                        }
                    }
                    // The old result is appended at the end of the list, and only when a matching
                    // result was removed, so an entry absent from the context list stays absent.
                    if (isFind) {
                        contextResult.add(oldResult);
                    }
                }
            }
        }
    }
}
