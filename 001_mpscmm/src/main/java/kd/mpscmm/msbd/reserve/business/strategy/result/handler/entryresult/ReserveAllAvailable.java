/*
 * Allocates available inventory rows to reservation request entries, taking everything a row still
 * offers until an entry's need is covered. The single-entry handle walks the rows once for one
 * request entry and fills a fresh EntryReserveResult. The batch handle spreads each inventory row
 * over a list of RequestBillEntryParam objects. Each param keeps its locked quantities in its own
 * QtyStore. Rows are charged against what the strategy's BillReserveResult has already recorded,
 * and that same result list receives each entry result once it first reserves something. All
 * quantities are tracked in parallel as base, unit and auxiliary (qty2end/qty2nd) values.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result.handler.entryresult;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.reserve.business.ConvRateContext;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.record.RequestBillEntryParam;
import kd.mpscmm.msbd.reserve.business.record.RequestEntryMatch;
import kd.mpscmm.msbd.reserve.business.strategy.QtyStore;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.ReserveResultType;
import kd.mpscmm.msbd.reserve.business.strategy.result.StdInvResult;

/**
 * 预留所有可用
 */
public class ReserveAllAvailable implements EntryResultHandler {

    private static final Log logger = LogFactory.getLog(ReserveAllAvailable.class);
    /**
     * When false, calReserveQty snapshots the bill's entry result list before processing a row. At
     * the end it replaces the list with that snapshot plus only the entry results that reached
     * FullSuccess.
     */
    private boolean                            isSaveResult = true;
    @Override
    public EntryReserveResult handle(EntryReserveResult curStrategyResult,
                                     ReserveContext context,
                                     DataSet invDataSet,
                                     DynamicObject requestEntry,
                                     DynamicObject rule) {
        // Builds a new result rather than extending curStrategyResult; curStrategyResult is read
        // only to compute what is still needed and to skip rows it already uses.
        EntryReserveResult ruleResult = new EntryReserveResult();
        List<StdInvResult> resultList = ruleResult.getStdInvResultList();
        boolean isPredict = rule.getBoolean("ispredict");
        ruleResult.setEntryId(requestEntry.get("id"));
        // Need is the entry's full quantity minus what curStrategyResult has already reserved,
        // clamped at zero for base and auxiliary quantities.
        QtyStore qtyNeeded = getNeeded(curStrategyResult, context, requestEntry);

        while (invDataSet.hasNext()) {
            Row row = invDataSet.next();
            QtyStore qtyUsable = new QtyStore(row);
            // The row's own qty/base ratio is captured before reserved amounts are subtracted, so
            // the unit conversion at the end reflects the raw row and not the remaining balance.
            BigDecimal baseRatio = qtyUsable.getBaseQty();
            BigDecimal qtyRatio = qtyUsable.getQty();

            long aggId = row.getLong("aggid");
            long invEntryId = row.getLong("entryid");

            qtyUsable = subtractReserved(context, qtyUsable, row, null, aggId, invEntryId);
            if (!qtyUsable.isReservable()) {
                continue;
            }

            // A row whose entryid already appears in curStrategyResult is skipped, so the same
            // inventory entry is not reserved twice by one strategy.
            if(ifExist(curStrategyResult, invEntryId)){
                continue;
            }
            StdInvResult stdInvResult = new StdInvResult();
            stdInvResult.setPredict(isPredict);
            stdInvResult.setInvInfo(rowToMap(invDataSet.getRowMeta().getFieldNames(), row));
            resultList.add(stdInvResult);
            // Marked as partial as soon as any row is taken; only the covering branch below
            // upgrades it to FullSuccess.
            ruleResult.setReserveResultType(ReserveResultType.PartSuccess);

            // The need exceeds what this row offers, so the whole usable amount is taken and the
            // loop continues. For example, a need of 30 with rows offering 20 and 15 takes 20 here
            // and leaves a need of 10 for the next row.
            if (qtyNeeded.getBaseQty().compareTo(qtyUsable.getBaseQty()) > 0) {
                stdInvResult.setBaseQty(qtyUsable.getBaseQty());
                qtyNeeded.setBaseQty(qtyNeeded.getBaseQty().subtract(qtyUsable.getBaseQty()));

                stdInvResult.setQty(qtyUsable.getQty());
                qtyNeeded.setQty(qtyNeeded.getQty().subtract(qtyUsable.getQty()));

                stdInvResult.setQty2nd(qtyUsable.getQty2end());
                qtyNeeded.setQty2end(qtyNeeded.getQty2end().subtract(qtyUsable.getQty2end()));

                // The auxiliary need can go negative when rows carry more auxiliary quantity than
                // requested, so it is clamped to zero to keep the last row's min() below
                // meaningful.
                if (qtyNeeded.getQty2end().compareTo(BigDecimal.ZERO) < 0) {
                    qtyNeeded.setQty2end(BigDecimal.ZERO);
                }

            } else if (qtyNeeded.getBaseQty().compareTo(qtyUsable.getBaseQty()) <= 0) {
                // This row covers the rest of the need, so exactly the remaining base quantity is
                // reserved and iteration stops.
                stdInvResult.setBaseQty(qtyNeeded.getBaseQty());

                // Unit quantity is derived from the base quantity with the row's ratio, rounded
                // half-up to 10 places. For example, a need of 10 base on a row with qty 20 and
                // base 40 gives 10 × 20 / 40 = 5.
                stdInvResult.setQty(
                        qtyNeeded.getBaseQty().multiply(qtyRatio).divide(baseRatio, 10, BigDecimal.ROUND_HALF_UP));

                BigDecimal minQty2nd = qtyUsable.getQty2end().min(qtyNeeded.getQty2end());
                minQty2nd = minQty2nd.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : minQty2nd;
                stdInvResult.setQty2nd(minQty2nd);
                ruleResult.setReserveResultType(ReserveResultType.FullSuccess);
                break;
            }
        }

        return ruleResult;
    }

    /**
     * Compares each recorded inventory map's "entryid" with equals, so the boxed id types on both
     * sides must match for a hit.
     */
    private static boolean ifExist(EntryReserveResult curStrategyResult, Object invEntryId) {
        List<StdInvResult> result = curStrategyResult.getStdInvResultList();
        for (int i = 0; i < result.size(); i++) {
            if(result.get(i).getInvInfo().get("entryid").equals(invEntryId)){
                return true;
            }
        }
        return false;
    }

    private QtyStore getNeeded(EntryReserveResult curResult, ReserveContext context,
                               DynamicObject entry) {
        QtyStore qtyStore = new QtyStore();
        qtyStore.setBaseQty(getNeededBaseQty(curResult, context, entry));
        qtyStore.setQty(context.getAllQty(entry, "qty"));
        qtyStore.setQty2end(getNeededQty2end(curResult, context, entry));
        return qtyStore;
    }

    /**
     * Remaining unit quantity: the entry's full qty minus the result's reserved qty, floored at
     * zero.
     */
    private BigDecimal getNeededQty(EntryReserveResult curResult, ReserveContext context,
                                    DynamicObject entry) {
        BigDecimal qty = context.getAllQty(entry, "qty");
        qty = qty.subtract(curResult.getReservedQty());
        if (qty.compareTo(BigDecimal.ZERO) <= 0) {
            qty = BigDecimal.ZERO;
        }
        return qty;
    }

    /**
     * Remaining base quantity, floored at zero. For example, a total of 100 with 120 already
     * reserved yields 0, not -20.
     */
    private BigDecimal getNeededBaseQty(EntryReserveResult curResult, ReserveContext context,
                                        DynamicObject entry) {
        BigDecimal baseQty = context.getAllQty(entry, "base_qty");
        baseQty = baseQty.subtract(curResult.getReservedBaseQty());
        if (baseQty.compareTo(BigDecimal.ZERO) <= 0) {
            baseQty = BigDecimal.ZERO;
        }
        return baseQty;
    }

    /**
     * Same rule for the auxiliary quantity read from the "aux_qty" field.
     */
    private BigDecimal getNeededQty2end(EntryReserveResult curResult, ReserveContext context,
                                        DynamicObject entry) {
        BigDecimal qty2nd = context.getAllQty(entry, "aux_qty");
        qty2nd = qty2nd.subtract(curResult.getReservedQty2nd());
        if (qty2nd.compareTo(BigDecimal.ZERO) <= 0) {
            qty2nd = BigDecimal.ZERO;
        }

        return qty2nd;
    }

    @Override
    public void handle(List<RequestBillEntryParam> entryParams, ReserveContext context,
        DataSet invDataSet,
        DynamicObject rule, Long strategyId) {

        if (invDataSet == null)
            return;
        boolean isPredict = rule.getBoolean("ispredict");
        String[] fieldKeys = invDataSet.getRowMeta().getFieldNames();
        // The copy lets calReserveQty remove satisfied params without altering the caller's list.
        List<RequestBillEntryParam> copyParams = new ArrayList<>(entryParams);
        if (copyParams.isEmpty()) {
            return;
        }
        Map<Long,BillReserveResult> strategyCurResultMap = context.getStrategyCurResultMap();
        BillReserveResult reserveResult =  strategyCurResultMap.get(strategyId);
        // Column indexes for matching are taken from the first param's match definitions, so every
        // param in the batch is expected to use the same target keys.
        List<RequestEntryMatch> entryMatchList = copyParams.get(0).getEntryMatchs();
        Integer[] rowKeyIndexArray = new Integer[entryMatchList.size()];
        for (int i = 0; i < entryMatchList.size(); i++) {
            rowKeyIndexArray[i] = invDataSet.getRowMeta().getFieldIndex(entryMatchList.get(i).getTarKey());
        }
        // Without a "unit" column, reQty stays zero in calReserveQty and only base and auxiliary
        // quantities are reserved.
        boolean findUnit=false;
        for (int i = 0; i < fieldKeys.length; i++) {
            if("unit".equals(fieldKeys[i])) {
                findUnit=true;
                break;
            }
        }
        boolean isAggScheme=context.getScheme().getBoolean("aggregate");
        while (invDataSet.hasNext()) {
            Row invRow = invDataSet.next();
            // Rows are processed in dataset order, and each row is offered to the params in list
            // order, so earlier rows and earlier entries are served first.
            calReserveQty(copyParams,context,invRow,isPredict,fieldKeys,reserveResult,rowKeyIndexArray,findUnit,isAggScheme);
        }
    }

    private void calReserveQty(List<RequestBillEntryParam> copyParams, ReserveContext context,
                               Row invRow, boolean isPredict, String[] fieldKeys,BillReserveResult reserveResult,
                               Integer[] rowKeyIndexArray,boolean findUnit,boolean isAggScheme) {
        ConvRateContext convRate=context.getConvRate();
        Long unit = 0L;
        if(findUnit){
            unit = invRow.getLong("unit");
        }
        Long baseUnit = invRow.getLong("baseunit");
        Long materialId = invRow.getLong("materiel");
        Iterator<RequestBillEntryParam> it = copyParams.iterator();

        List<EntryReserveResult> entryResultList=reserveResult.getEntryResultList();
        List<EntryReserveResult> oldResultList=null;
        // The snapshot is taken before this row adds anything, so partial results added while
        // handling the row can be dropped at the end.
        if (!isSaveResult) {
            oldResultList=new ArrayList<>(entryResultList);
        }
        long aggId = invRow.getLong("aggid");
        long invEntryId = invRow.getLong("entryid");
        while (it.hasNext()){
            RequestBillEntryParam entryParam =it.next();
            if (!entryParam.match(invRow,rowKeyIndexArray))
                continue;
            QtyStore qtyStore=entryParam.getQtyStore();
            // Remaining base need is the requested base quantity minus what this param has already
            // locked across earlier rows.
            BigDecimal avbBaseQty=qtyStore.getBaseQty().subtract(qtyStore.getLockBaseQty());
            if(avbBaseQty.compareTo(BigDecimal.ZERO)<=0){ //需要预留的可用数量为0,则不继续
                // A param whose need is already met is removed, so later rows skip it.
                it.remove();
                continue;
            }

            QtyStore qtyUsable = new QtyStore(invRow);
            // Usable quantity excludes what any entry result in the bill has already taken from
            // this row, including results added for earlier params within this same row.
            qtyUsable = subtractEntryReserved(context, qtyUsable, reserveResult, aggId, invEntryId,
                isAggScheme,isPredict);
            if (!qtyUsable.isReservable()) {
                continue;
            }

            EntryReserveResult result=entryParam.getResult();
            List<StdInvResult> invResultList=result.getStdInvResultList();
            StdInvResult stdInvResult = new StdInvResult();
            stdInvResult.setPredict(isPredict);
            stdInvResult.setInvInfo(rowToMap(fieldKeys, invRow));
            stdInvResult.setInvEntryID(invEntryId);
            stdInvResult.setAggId(aggId);
            invResultList.add(stdInvResult);
            BigDecimal reBaseQty=BigDecimal.ZERO;
            BigDecimal reQty = BigDecimal.ZERO;
            BigDecimal invQty2nd=qtyUsable.getQty2end();
            BigDecimal billQty2nd=qtyStore.getQty2end().subtract(qtyStore.getLockQty2end());
            // Auxiliary reservation is the smaller of the row's usable and the entry's remaining
            // auxiliary quantity, never below zero. For example, a row with 8 and an entry needing
            // 5 gives 5; an entry needing -2 gives 0.
            BigDecimal reQty2nd=invQty2nd.min(billQty2nd).max(BigDecimal.ZERO);


            // The row offers no more than the entry still needs, so all of it is reserved and the
            // loop breaks, because nothing is left for later params. For example, a need of 100
            // with 30 locked leaves 70; a row of 50 is fully taken, the lock becomes 80, and the
            // result stays PartSuccess.
            if (avbBaseQty.compareTo(qtyUsable.getBaseQty()) >= 0) {//库存不足,预留全部可用
				reBaseQty = qtyUsable.getBaseQty();
				if (findUnit)
                    reQty = convRate.getSrcQty(reBaseQty, materialId, unit,baseUnit);
				stdInvResult.setBaseQty(reBaseQty);
                qtyStore.addLockBaseQty(reBaseQty);
                stdInvResult.setQty(reQty);
                qtyStore.addLockQty(reQty);
                stdInvResult.setQty2nd(reQty2nd);
                qtyStore.addLockQty2end(reQty2nd);
                avbBaseQty=qtyStore.getBaseQty().subtract(qtyStore.getLockBaseQty());
                result.setReserveResultType((avbBaseQty.compareTo(BigDecimal.ZERO) > 0) ? ReserveResultType.PartSuccess : ReserveResultType.FullSuccess);
                addReserveQty(result,stdInvResult);
                boolean isExit=false;
                for (EntryReserveResult entryReserveResult:entryResultList) {
                    if(result.getEntryId().equals(entryReserveResult.getEntryId())){
                        isExit=true;
                        break;
                    }
                }
                if (!isExit) {
                    // Adding the result here is what makes subtractEntryReserved charge this
                    // reservation against the same row for the next param.
                    entryResultList.add(result);
                }
                break;
            } else if (avbBaseQty.compareTo(qtyUsable.getBaseQty()) < 0) {//物料够扣
                reBaseQty=avbBaseQty;
                if (findUnit)
                    reQty = convRate.getSrcQty(reBaseQty, materialId, unit,baseUnit);
                stdInvResult.setBaseQty(reBaseQty);
                stdInvResult.setQty(reQty);
                qtyStore.addLockBaseQty(avbBaseQty);
                qtyStore.addLockQty(reQty);
                stdInvResult.setQty2nd(reQty2nd);
                qtyStore.addLockQty2end(reQty2nd);
                result.setReserveResultType(ReserveResultType.FullSuccess);
                addReserveQty(result,stdInvResult);
                boolean isExit=false;
                for (EntryReserveResult entryReserveResult:entryResultList) {
                    if(result.getEntryId().equals(entryReserveResult.getEntryId())){
                        isExit=true;
                        break;
                    }
                }
                if (!isExit) {
                    entryResultList.add(result);
                }
            }
        }

        if (!isSaveResult) {
            if (oldResultList == null)
                oldResultList = new ArrayList<>(0);
            // Params that reached FullSuccess are re-added even if they were not in the snapshot.
            // A result that stayed partial and was added during this row is dropped from the bill
            // list.
            for (RequestBillEntryParam prams:copyParams) {
                EntryReserveResult result=prams.getResult();
                if (result.getReserveResultType()==ReserveResultType.FullSuccess && !oldResultList.contains(result)) {
                    oldResultList.add(result);
                }
            }
            reserveResult.setEntryResultList(oldResultList);
        }
    }

    /**
     * Accumulates the reservation into the entry's reserved totals, which the getNeeded* methods
     * subtract from the full quantities.
     */
    private void addReserveQty(EntryReserveResult result,StdInvResult stdInvResult){
        result.setReservedBaseQty(result.getReservedBaseQty().add(stdInvResult.getBaseQty()));
        result.setReservedQty(result.getReservedQty().add(stdInvResult.getQty()));
        result.setReservedQty2nd(result.getReservedQty2nd().add(stdInvResult.getQty2nd()));
    }

    /**
     * Need after locks: the remaining quantities from the getNeeded* methods minus what the
     * QtyStore has already locked.
     */
    private QtyStore getNeeded(EntryReserveResult result, ReserveContext context, DynamicObject entry,QtyStore qtyStore) {
        QtyStore qtyNeeded = new QtyStore();
        qtyNeeded.setBaseQty(getNeededBaseQty(result,context,entry).subtract(qtyStore.getLockBaseQty()));
        qtyNeeded.setQty(getNeededQty(result,context,entry).subtract(qtyStore.getLockQty()));
        qtyNeeded.setQty2end(getNeededQty2end(result,context,entry).subtract(qtyStore.getLockQty2end()));
        return qtyNeeded;
    }

    public void setSaveResult(boolean isSaveResult) {
        this.isSaveResult = isSaveResult;
    }
    private QtyStore subtractEntryReserved(ReserveContext context, QtyStore usableQty,BillReserveResult billReserveResult,
                                           long aggId,long invEntryId,boolean isAggScheme,boolean isPredict) {
        QtyStore newStore = new QtyStore(usableQty);
        // Falls back to the context's current bill result when the strategy has no recorded
        // result.
        if (billReserveResult==null)
             billReserveResult=context.getCurBillResult();
        List<EntryReserveResult> entryReserveResultList=billReserveResult.getEntryResultList();
        for (EntryReserveResult entryReserveResult:entryReserveResultList) {
            //加载预占
            List<StdInvResult> stdInvResultList=entryReserveResult.getStdInvResultList();
            for (StdInvResult stdInvResult:stdInvResultList) {
                // Reservations are matched by aggregate id only when all four conditions hold: a
                // non-predict rule, an aggregating context, an aggregating scheme and an agg id on
                // the record. In every other case they are matched by inventory entry id.
                if (!isPredict && context.isAggregate() && isAggScheme && stdInvResult.getAggId() != null) {//汇总策略时,按照汇总单号扣除
                    if (stdInvResult.getAggId().equals(aggId)) {
                        newStore.setBaseQty(newStore.getBaseQty().subtract(stdInvResult.getBaseQty()));
                        newStore.setQty(newStore.getQty().subtract(stdInvResult.getQty()));
                        newStore.setQty2end(newStore.getQty2end().subtract(stdInvResult.getQty2nd()));
                    }
                }else{
                    if (stdInvResult.getInvEntryID().equals(invEntryId)) {
                        newStore.setBaseQty(newStore.getBaseQty().subtract(stdInvResult.getBaseQty()));
                        newStore.setQty(newStore.getQty().subtract(stdInvResult.getQty()));
                        newStore.setQty2end(newStore.getQty2end().subtract(stdInvResult.getQty2nd()));
                    }
                }

            }
        }
        return newStore;
    }

}
