/*
 * Turns per-entry reservation results into a bill-level verdict. getBillResult builds a fresh bill
 * result from a map of entry results. addEntryResult merges a later batch into the context's
 * current bill result, re-grades each entry through validateEntryResult against the requested base
 * quantity, and reports whether every entry is now fully reserved. Both methods read the bill, its
 * entries and their quantities from ReserveContext.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.reserve.business.ReserveContext;

/**
 * 预留结果处理（遍历分录逐个预留时的处理逻辑）
 */
public class BillReserveResultHelper {
    private static final Log logger = LogFactory.getLog(BillReserveResultHelper.class);

    /**
     * 根据分录的预留结果来确定单据预留结果
     */
    public static BillReserveResult getBillResult(final ReserveContext context, final Map<Object, EntryReserveResult> entryResultMap) {
        final BillReserveResult result = new BillReserveResult();
        result.setBillId(context.getRequestBillId());
        // Only the sizes of these two lists are used; they hold entry results, not numbers.
        final List<Object> fullSuccessCount = new ArrayList<>();
        final List<Object> partSuccessCount = new ArrayList<>();
        entryResultMap.forEach((key, value) -> {
            result.getEntryResultList().add(value);
            if (value.getReserveResultType() == ReserveResultType.PartSuccess) {
                partSuccessCount.add(value);
            } else if (value.getReserveResultType() == ReserveResultType.FullSuccess) {
                fullSuccessCount.add(value);
            }
        });
        // Example: three entries graded Full, Full, Failed put 2 of 3 in the full list, so the
        // bill is PartSuccess. All three Full gives FullSuccess. An empty map leaves both lists
        // empty and gives Failed.
        if (fullSuccessCount.isEmpty() && partSuccessCount.isEmpty()) {
            result.setReserveResultType(ReserveResultType.Failed);
        } else if (fullSuccessCount.size() != entryResultMap.size()) {
            result.setReserveResultType(ReserveResultType.PartSuccess);
            result.setErrorMsg("");
        } else {
            result.setErrorMsg("");
            result.setReserveResultType(ReserveResultType.FullSuccess);
        }
        return result;
    }

    /**
     * 把entryResultMap中的预留结果合并集中
     */
    public static boolean addEntryResult(final ReserveContext context, final Map<Object, EntryReserveResult> entryResultMap) {
        // The context's current bill result is changed in place, and every matched key is removed
        // from the caller's map, so after this call the map holds only the entries that were
        // appended.
        final BillReserveResult result = context.getCurBillResult();
        final List<EntryReserveResult> entryResultList = result.getEntryResultList();
        entryResultList.forEach(entryResult1 -> {
            final EntryReserveResult additionalResult = entryResultMap.get(entryResult1.getEntryId());
            if (additionalResult != null) {
                entryResultMap.remove(entryResult1.getEntryId());
                EntryReserveResultHelper.mergeEntryResult(entryResult1, additionalResult);
            }
        });
        // Whatever is left in the map had no entry result yet and is appended as a new one.
        entryResultList.addAll(entryResultMap.values());
        boolean isAllFullSuccess = true;
        // Every entry is re-graded, not just the merged ones, because merging only adds quantities
        // and leaves the result type as it was. An empty list returns true.
        for (int i = 0; i < entryResultList.size(); i++) {
            final EntryReserveResult entryResult = entryResultList.get(i);
            validateEntryResult(context, entryResult);
            if (entryResult.getReserveResultType() != ReserveResultType.FullSuccess) {
                isAllFullSuccess = false;
            }
        }
        // 重新判断是否全部预留成功
        return isAllFullSuccess;
    }

    /**
     * 验证分录的预留结果
     */
    public static void validateEntryResult(final ReserveContext context, final EntryReserveResult entryReserveResult) {
        // Only the context entry whose id equals the result's entry id is graded; if none matches,
        // the type is left unchanged. Example: a requested base quantity of 10 gives Failed for 0
        // reserved, PartSuccess for 4, and FullSuccess for 10 or 12.
        context.getEntryList().forEach(entry -> {
            if (context.getEntryId(entry).equals(entryReserveResult.getEntryId())) {
                final BigDecimal requestBaseQty = context.getAllQty(entry, "base_qty");
                final BigDecimal reservedBaseQty = entryReserveResult.getReservedBaseQty();
                if (entryReserveResult.getReservedBaseQty().compareTo(BigDecimal.ZERO) <= 0) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("分录【" + entryReserveResult.getEntryId() + "】，全部预留成功");
                    }
                    entryReserveResult.setReserveResultType(ReserveResultType.Failed);
                } else if (requestBaseQty.compareTo(reservedBaseQty) > 0) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("分录【" + entryReserveResult.getEntryId() + "】，部分预留成功， 预留数量： " + entryReserveResult.getReservedBaseQty());
                    }
                    entryReserveResult.setReserveResultType(ReserveResultType.PartSuccess);
                } else if (requestBaseQty.compareTo(reservedBaseQty) <= 0) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("分录【" + entryReserveResult.getEntryId() + "】，全部预留成功， 预留数量： " + entryReserveResult.getReservedBaseQty());
                    }
                    entryReserveResult.setReserveResultType(ReserveResultType.FullSuccess);
                }
            }
        });
    }
}
