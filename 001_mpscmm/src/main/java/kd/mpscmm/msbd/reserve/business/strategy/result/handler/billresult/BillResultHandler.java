/*
 * Defines the contract for acting on a whole bill's reservation result, plus two shared defaults.
 * isResultUsable decides whether a result may be acted on, and turns it into Failed with a message
 * when the scheme does not allow a partial reservation. createReserveRecord flattens every entry's
 * inventory results, builds the supplier-info and inventory-expiry lookups once from the combined
 * list, and then converts and saves the reserve records entry by entry. The default handler calls
 * isResultUsable first and calls createReserveRecord only when it returns true.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result.handler.billresult;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.ReserveRecordHandler;
import kd.mpscmm.msbd.reserve.business.record.ReserveRecordHelper;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.ReserveResultType;
import kd.mpscmm.msbd.reserve.business.strategy.result.StdInvResult;

/**
 * Description: 预留结果处理接口
 */
public interface BillResultHandler {
    /**
     * Fields in an interface are implicitly public static final, so every implementation shares
     * this one logger.
     */
    Log logger = LogFactory.getLog(BillResultHandler.class);
    void handle(BillReserveResult result, ReserveContext context);

    default void createReserveRecord(BillReserveResult result, ReserveContext context) {
        List<EntryReserveResult> entryReserveResultList = result.getEntryResultList();
        List<StdInvResult> stdInvResults = new ArrayList<>(8);
        for (int i = 0; i < entryReserveResultList.size(); i++) {
            stdInvResults.addAll(entryReserveResultList.get(i).getStdInvResultList());
        }
        // Both lookups are built from the stdInvResults of all entries, so the per-entry
        // conversion in the next loop shares a single map instead of building one per entry.
        Map<Object, DynamicObject> supInfoMap = ReserveRecordHelper.getSupInfoMap(stdInvResults);
        Map<Long, Integer> entryIdExpireDateMap = ReserveRecordHelper.getInventoryExpireMap(stdInvResults, context.getOrgFilterMap());

        List<DynamicObject> billReserveRecordList = new LinkedList<>();
        // The scheme's aggregate flag is read once and passed to every entry's conversion.
        boolean isAggScheme = context.getScheme().getBoolean("aggregate");
        for (int i = 0; i < entryReserveResultList.size(); i++) {
            List<DynamicObject> entryRecordList = ReserveRecordHelper.fromEntryResult(entryReserveResultList.get(i), context, supInfoMap, entryIdExpireDateMap, isAggScheme);
            billReserveRecordList.addAll(entryRecordList);
        }
        // Records from all entries are saved in one call; a bill with no entries passes an empty
        // list.
        ReserveRecordHandler.createReserveRecord(billReserveRecordList);
    }

    /**
     * 是否继续处理结果
     * @param result 结果
     * @param context 预留内容
     * @return 是否继续处理结果
     */
    default boolean isResultUsable(BillReserveResult result, ReserveContext context) {
        boolean isUsable = true;

        DynamicObject scheme = context.getScheme();
        String billResultHandler = scheme.getString("result_handler");
        String supDiff = scheme.getString("supdiff");
        // True when the scheme's supdiff is "A" or "D"; any other value, including null, gives
        // false.
        boolean isFialReserve =
                "A".equals(supDiff) ||
                "D".equals(supDiff);
        // Since && binds tighter than ||, a result fails here when it is not FullSuccess and
        // either supdiff is "A"/"D" or result_handler is "3" or "6". For example, supdiff "B",
        // result_handler "3" and any type other than FullSuccess gives Failed with the "不足不预留"
        // message.
        if ((isFialReserve && ReserveResultType.FullSuccess != result.getReserveResultType()) ||
                billResultHandler.equals("3")
                        && ReserveResultType.FullSuccess != result.getReserveResultType()
                || billResultHandler.equals("6")
                        && ReserveResultType.FullSuccess != result.getReserveResultType()) {
            result.setReserveResultType(ReserveResultType.Failed);
            result.setErrorMsg(ResManager.loadKDString("不足不预留", "BillResultHandler_0", "mpscmm-mscommon-reserve"));
            isUsable = false;
        } else if (ReserveResultType.Failed == result.getReserveResultType()) {
            result.setReserveResultType(ReserveResultType.Failed);
            result.setErrorMsg(ResManager.loadKDString("预留失败", "BillResultHandler_1", "mpscmm-mscommon-reserve"));
            isUsable = false;
        }
        return isUsable;
    }
}
