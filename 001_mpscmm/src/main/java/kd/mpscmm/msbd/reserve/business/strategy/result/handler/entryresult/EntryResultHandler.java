/*
 * Contract for per-entry reservation strategies. The first handle turns a data set of
 * available-inventory rows into an EntryReserveResult for one request entry. The second handle
 * runs afterwards over all request entries, for rules that judge the batch as a whole. rowToMap
 * copies named row fields into an ordered map. subtractReserved removes from the available
 * quantities what the current bill's results already hold on the same inventory.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result.handler.entryresult;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.record.RequestBillEntryParam;
import kd.mpscmm.msbd.reserve.business.strategy.QtyStore;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.StdInvResult;

/**
 * Description: 表体预留结果处理接口
 */

public interface EntryResultHandler {

    /**
     * Called per request entry; the returned result carries the chosen inventory lines for that
     * entry.
     */
    EntryReserveResult handle(EntryReserveResult curStrategyResult, ReserveContext context, DataSet dataSet, DynamicObject requestEntry, DynamicObject rule);

    /**
     * Map order follows fieldKeys; a key that appears twice keeps a single entry.
     */
    default Map<String, Object> rowToMap(String fieldKeys[], Row row) {
        Map<String, Object> result = new LinkedHashMap<>(32);
        String name;
        for(int i = 0; i < fieldKeys.length; i++) {
            name = fieldKeys[i];
            result.put(name, row.get(name));
        }
        return result;
    }

    /**
     * 将本单已经预留的记录从可用库存中减去
     * @param usableQty 可用库存（可用库存会计量单位基数、可用库存业务量、可用库存 辅单位数量）
     */
    default QtyStore subtractReserved(ReserveContext context, QtyStore usableQty, Row row, BillReserveResult billReserveResult, long aggId, long invEntryId) {
        // All subtractions are applied to this new store, which is returned, and usableQty is
        // passed only to its constructor.
        QtyStore newStore = new QtyStore(usableQty);
        // When no bill result is given, the context's current bill result is used.
        if (billReserveResult == null) {
            billReserveResult = context.getCurBillResult();
        }
        List<EntryReserveResult> entryReserveResultList = billReserveResult.getEntryResultList();
        StdInvResult stdInvResult;
        int entryResultListSize = entryReserveResultList.size();
        boolean isAggScheme = context.getScheme().getBoolean("aggregate");
        for (int i = 0; i < entryResultListSize; i++) {
            EntryReserveResult entryReserveResult = entryReserveResultList.get(i);
            List<StdInvResult> stdInvResultList = entryReserveResult.getStdInvResultList();
            int invInfoSize = stdInvResultList.size();
            for (int j = 0; j < invInfoSize; j++) {
                stdInvResult = stdInvResultList.get(j);
                // Matching goes by aggregate id only when both the context and the scheme are
                // aggregated and the result has an aggId; all other results, including those with
                // a null aggId, match by inventory entry id.
                if (context.isAggregate() && isAggScheme && stdInvResult.getAggId() != null) {
                    if (stdInvResult.getAggId().equals(aggId)) {
                        newStore.setBaseQty(
                                newStore.getBaseQty().subtract(stdInvResult.getBaseQty())
                        );
                        newStore.setQty(
                                newStore.getQty().subtract(stdInvResult.getQty())
                        );
                        newStore.setQty2end(
                                newStore.getQty2end().subtract(stdInvResult.getQty2nd())
                        );
                    }
                } else {
                    // For example, usable base qty 100 with two results on this inventory entry of
                    // 30 and 20 leaves 50; base qty, business qty and second-unit qty are each
                    // reduced the same way.
                    if (stdInvResult.getInvEntryID().equals(invEntryId)) {
                        newStore.setBaseQty(
                                newStore.getBaseQty().subtract(stdInvResult.getBaseQty())
                        );
                        newStore.setQty(
                                newStore.getQty().subtract(stdInvResult.getQty())
                        );
                        newStore.setQty2end(
                                newStore.getQty2end().subtract(stdInvResult.getQty2nd())
                        );
                    }
                }
            }

        }
        return newStore;
    }

    /**
     * 处理完结果后统一调用接口，例如不足不预留例如统一筛选和处理
     */
    void handle(List<RequestBillEntryParam> entryParams, ReserveContext context,
                         DataSet readData, DynamicObject rule, Long strategyId);
}
