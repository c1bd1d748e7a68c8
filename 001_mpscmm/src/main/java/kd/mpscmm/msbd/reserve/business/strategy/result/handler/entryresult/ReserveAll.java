/*
 * Treats every row of the available-inventory data set as a result line. avbqty, avbbaseqty and
 * avbqty2nd become the line's quantities, and all row fields are kept as its inventory info. The
 * batch handle does nothing.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result.handler.entryresult;

import java.util.LinkedList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.record.RequestBillEntryParam;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.ReserveResultType;
import kd.mpscmm.msbd.reserve.business.strategy.result.StdInvResult;

/**
 * Description: 全部预留
 */
public class ReserveAll implements EntryResultHandler {

    /**
     * 将可用库存按数据集的顺序全部作为结果返回
     */
    @Override
    public EntryReserveResult handle(EntryReserveResult curStrategyResult, ReserveContext context, DataSet dataSet, DynamicObject requestEntry, DynamicObject rule) {

        EntryReserveResult entryResult = new EntryReserveResult();
        List<StdInvResult> resultList = new LinkedList<>();

        entryResult.setStdInvResultList(resultList);
        // The type is set to Failed and is not changed again in this method, so callers always see
        // Failed whatever rows were read.
        entryResult.setReserveResultType(ReserveResultType.Failed);
        // The entry id is taken from the request entry's "id" field.
        entryResult.setEntryId(requestEntry.get("id"));

        StdInvResult stdInvResult;
        Row row;
        // Reads the data set to its end; one result line is added per row, in the data set's
        // order.
        while (dataSet.hasNext()) {
            row = dataSet.next();
            stdInvResult = new StdInvResult();
            stdInvResult.setQty(row.getBigDecimal("avbqty"));
            stdInvResult.setBaseQty(row.getBigDecimal("avbbaseqty"));
            stdInvResult.setQty2nd(row.getBigDecimal("avbqty2nd"));
            // Field names are read from the row meta for each row, and every field is copied into
            // the inventory info.
            stdInvResult.setInvInfo(rowToMap(dataSet.getRowMeta().getFieldNames(), row));
            resultList.add(stdInvResult);
        }
        return entryResult;
    }

    /**
     * No batch-level processing applies to reserve-all, so entry results stay as the per-entry
     * calls left them.
     */
    @Override
    public void handle(List<RequestBillEntryParam> notReservedRequestEntryList, ReserveContext context, DataSet readData, DynamicObject rule, Long strategyId) {
        // do nothing
    }
}
