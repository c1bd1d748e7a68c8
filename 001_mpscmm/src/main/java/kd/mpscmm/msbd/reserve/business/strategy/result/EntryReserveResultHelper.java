/*
 * Builds entry reservation results as stock rows are drawn on. addToEntryResult takes one
 * inventory row as a map (rowToMap converts a DataSet row), clamps the offered quantities to what
 * the entry still needs, and books them on a StdInvResult for that row and on the entry totals. It
 * then says whether the entry needs nothing more. mergeEntryResult adds one entry result into
 * another for the same entry.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.reserve.business.ReserveContext;

public class EntryReserveResultHelper {
    private static final Log logger = LogFactory.getLog(EntryReserveResultHelper.class);

    /**
     * Returns true once the base quantity already reserved in the context plus this result's
     * reserved base quantity reaches the entry's base_qty. Example, with nothing reserved in the
     * context, base_qty 10 and 4 already in the result: offering 8 books 6, grades FullSuccess and
     * returns true; offering 3 books 3, reaches 7, grades PartSuccess and returns false.
     */
    public static boolean addToEntryResult(final ReserveContext context, final EntryReserveResult result, final DynamicObject entry, final Map<String, Object> row, final BigDecimal baseQty, final BigDecimal qty, final BigDecimal qty2nd) {

        final BigDecimal actualBaseQty = getPositiveValue(baseQty, entry.getBigDecimal("base_qty").subtract(result.getReservedBaseQty()));
        final BigDecimal actualQty = getPositiveValue(qty, entry.getBigDecimal("qty").subtract(result.getReservedQty()));
        final BigDecimal actualQty2nd = getPositiveValue(qty2nd, entry.getBigDecimal("aux_qty").subtract(result.getReservedQty2nd()));
        logger.info("分录【" + entry.get("id") + "】预留, 当前分录需求数： " + entry.getBigDecimal("base_qty") + "，已经预留数量： " + result.getReservedBaseQty() + "，本次欲预留数量：" + actualBaseQty);
        // This check runs before anything is booked, so an entry that is already covered is left
        // untouched.
        if (context.getEntryReservedBaseQty(entry).add(result.getReservedBaseQty()).compareTo(entry.getBigDecimal("base_qty")) >= 0) {
            return true;
        }
        logger.info("分录 【" + entry.get("id") + "】，增加预留数量： " + actualBaseQty);

        final StdInvResult stdInvResult = getStdInvResult(result, row);
        stdInvResult.setQty(stdInvResult.getQty().add(actualQty));
        stdInvResult.setBaseQty(stdInvResult.getBaseQty().add(actualBaseQty));
        stdInvResult.setQty2nd(stdInvResult.getQty2nd().add(actualQty2nd));

        result.getStdInvResultList().add(stdInvResult);
        result.setReservedBaseQty(result.getReservedBaseQty().add(actualBaseQty));
        result.setReservedQty(result.getReservedQty().add(actualQty));
        result.setReservedQty2nd(result.getReservedQty2nd().add(actualQty2nd));
        result.setReserveResultType(ReserveResultType.PartSuccess);
        if (context.getEntryReservedBaseQty(entry).add(result.getReservedBaseQty()).compareTo(entry.getBigDecimal("base_qty")) >= 0) {
            result.setReserveResultType(ReserveResultType.FullSuccess);
            logger.info("分录 【" + entry.get("id") + "】，已经完成所有数量预留");
            return true;
        }
        return false;
    }

    /**
     * Finds a non-null StdInvResult whose invID equals the row's "id"; otherwise it creates one
     * holding the row map, with zero quantities.
     */
    private static StdInvResult getStdInvResult(final EntryReserveResult result, final Map<String, Object> row) {
        StdInvResult invResult = null;
        for (final StdInvResult stdInvResult : result.getStdInvResultList()) {
            if (stdInvResult != null) {
                if (row.get("id").equals(stdInvResult.getInvID())) {
                    invResult = stdInvResult;
                    break;
                }
            }
        }
        if (invResult == null) {
            invResult = new StdInvResult();
            invResult.setInvInfo(row);
        }
        return invResult;
    }

    /**
     * 合并两个EntryReserveResult
     */
    public static void mergeEntryResult(final EntryReserveResult originalResult, final EntryReserveResult additionalResult) {
        originalResult.setReservedBaseQty(originalResult.getReservedBaseQty().add(additionalResult.getReservedBaseQty()));
        originalResult.setReservedQty(originalResult.getReservedQty().add(additionalResult.getReservedQty()));
        originalResult.setReservedQty2nd(originalResult.getReservedQty2nd().add(additionalResult.getReservedQty2nd()));
        originalResult.getStdInvResultList().addAll(additionalResult.getStdInvResultList());
    }

    /**
     * 使用分录最大可预留数
     */
    private static BigDecimal getPositiveValue(final BigDecimal value, final BigDecimal needed) {
        if (value.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        } else if (value.compareTo(needed) > 0) {
            return needed;
        } else {
            return value;
        }
    }

    /**
     * Copies every field, in the data set's field order, into an insertion-ordered map so that
     * "id" and the other columns can later be read by name.
     */
    public static Map<String, Object> rowToMap(final DataSet dataSet, final Row row) {
        final String[] names = dataSet.getRowMeta().getFieldNames();
        final Map<String, Object> result = new LinkedHashMap<>(32);
        for (int i = 0; i < names.length; i++) {
            final String name = names[i];
            result.put(name, row.get(name));
        }
        return result;
    }
}
