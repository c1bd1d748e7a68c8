/*
 * Reserves the components of a kit together, so that each entry gets stock in proportion to its
 * ratio. Request entries are grouped by their bom value, and each group runs the rules of the
 * scheme's first strategy in order. For every warehouse-owner pair a rule yields, each entry's
 * available stock is loaded and the largest number of complete kits is computed. Each entry then
 * takes ratio times that many base units. Reservations already recorded in the context's current
 * bill result are subtracted from stock before any row is used.
 */
package kd.mpscmm.msbd.reserve.business.strategy.engine.scene;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.StrategyHelper;
import kd.mpscmm.msbd.reserve.business.strategy.RuleEngine;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResultHelper;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResultHelper;
import kd.mpscmm.msbd.reserve.business.strategy.result.StdInvResult;

/**
 * 成套预留场景
 */
public class ReserveForSuit {

    /**
     * 成套预留
     */
    public static BillReserveResult reserve(ReserveContext reserveContext) {
        DynamicObjectCollection entryColl = reserveContext.getRequestEntryList();

        BillReserveResult[] result = {reserveContext.getCurBillResult()};

        // 处理每个成套
        Map<String, List<DynamicObject>> entryMap = new HashMap<>();
        // Entries with the same bom string form one kit; entries whose bom is null form their own
        // group, since HashMap accepts a null key.
        entryColl.forEach(entry -> {
            String bom = entry.getString("bom");
            List<DynamicObject> entryList = entryMap.get(bom);
            if (entryList == null) {
                entryList = new ArrayList<>();
                entryMap.put(bom, entryList);
            }
            entryList.add(entry);
        });
        // The per-group return value is not used; the method returns the bill result that was
        // taken from the context at the start.
        entryMap.forEach((bom, entryList) -> {
            reserve(reserveContext, entryList);
        });

        return result[0];
    }

    /**
     * 按成套组件进行预留
     */
    private static BillReserveResult reserve(ReserveContext reserveContext, List<DynamicObject> entryList) {
        // 取第一个策略
        DynamicObjectCollection strategyColl = reserveContext.getScheme().getDynamicObjectCollection("strategy_entry");
        // Without any strategy the group is left untouched and the current bill result is returned
        // unchanged.
        if (strategyColl == null || strategyColl.isEmpty()) {
            return reserveContext.getCurBillResult();
        }
        // Only the first strategy's rules are applied, in list order.
        DynamicObjectCollection ruleList = StrategyHelper.getRuleList((DynamicObject) strategyColl.get(0));
        for (int i = 0; i < ruleList.size(); i++) {
            // 查询所有可执行的仓库-货主 (组织)
            DataSet dataSet = getWarehouseAndOwner(reserveContext, entryList, (DynamicObject) ruleList.get(i));

            // Each row is one warehouse-owner pair with its summed available quantity; pairs are
            // tried one at a time until one pair leaves every entry fully reserved.
            while (dataSet.hasNext()) {
                // 依次预留每个组织
                Row row = dataSet.next();
                // 设置组织相关
                QFilter filter = getWarehouseFilter(row).and(getOwnerFilter(row));
                // 保存每个分录可用库存数据集
                Map<Object, DataSet> entryDataSet = new HashMap<>(entryList.size());
                // entryId - entry
                Map<Object, DynamicObject> entryMap = new HashMap<>(entryList.size());
                // 加载数据
                loadData(entryDataSet, entryMap, reserveContext, entryList, filter, (DynamicObject) ruleList.get(i));
                // 一次性保存结果
                Map<Object, EntryReserveResult> entryResultMap = new HashMap<>(entryList.size());
                // 填充分录结果
                fillEntryResult(reserveContext, entryResultMap, entryDataSet, entryMap);
                // calculateMaxPair has read these per-entry datasets to their end, and they are
                // closed before the next pair loads new ones.
                entryDataSet.values().forEach(DataSet::close);
                // 添加分录结果并检查是否预留成功
                boolean isAllFullSuccess = BillReserveResultHelper.addEntryResult(reserveContext, entryResultMap);
                // The break ends only the scan of pairs for this rule; the strategy's later rules
                // still run.
                if (isAllFullSuccess) {
                    break;
                }
            }
            dataSet.close();
        }

        return reserveContext.getCurBillResult();
    }

    /**
     * 取所有仓库-货主(组织)
     */
    private static DataSet getWarehouseAndOwner(ReserveContext reserveContext, List<DynamicObject> entryList,
                                                DynamicObject rule) {

        try (TraceSpan loadData = Tracer.create("ReserveForSuit", "getWarehouseAndOwner")) {
            // 执行规则插件
            DataSet dataSet = RuleEngine.execute(reserveContext, rule, entryList.get(0));

            // The extension context is replaced with an empty map right after the rule engine
            // runs, so data that plugins put there during this pair lookup does not carry into the
            // per-entry loads.
            reserveContext.setExtensionContext(new HashMap<>());

            // 分组
            dataSet = dataSet.groupBy(new String[]{"warehouse", "owner"}).sum("avbbaseqty").finish();

            return dataSet;
        }
    }

    /**
     * 生成仓库过滤器
     */
    private static QFilter getWarehouseFilter(Row row) {
        Object warehouse = row.get("warehouse");
        return new QFilter("warehouse", "=", warehouse);
    }

    /**
     * 生成货主过滤器
     */
    private static QFilter getOwnerFilter(Row row) {
        Object warehouse = row.get("owner");
        return new QFilter("owner", "=", warehouse);
    }

    /**
     * 加载每个分录的可用库存集合
     */
    private static void loadData(Map<Object, DataSet> entryDataSet, Map<Object, DynamicObject> entryMap, ReserveContext reserveContext, List<DynamicObject> entryList, QFilter filter, DynamicObject rule) {

        try (TraceSpan loadData = Tracer.create("ReserveForSuit.loadData", "loadData")) {
            // Each entry gets its own rule run, restricted by the pair filter; results are keyed
            // by entry id, so two entries with the same id keep only the later one.
            for (int i = 0; i < entryList.size(); i++) {
                // 执行规则插件
                DataSet dataSet = RuleEngine.execute(reserveContext, rule, entryList.get(i), filter);

                // key-value
                Object entryId = reserveContext.getEntryId(entryList.get(i));
                entryMap.put(entryId, entryList.get(i));
                entryDataSet.put(entryId, dataSet);
            }
        }
    }

    /**
     * 计算最大套数
     */
    private static int calculateMaxPair(ReserveContext reserveContext, Map<Object, EntryReserveResult> entryResultMap, Map<Object, DynamicObject> entryMap, Map<Object, DataSet> entryDataSet, Map<Object, RowStore> rowStoreMap) {
        Object[] entryIdArr = entryMap.keySet().toArray();

        int maxPair = Integer.MAX_VALUE;
        try (TraceSpan loadData = Tracer.create("ReserveForSuit", "calculateMaxPair")) {
            for (int i = 0; i < entryIdArr.length; i++) {
                RowStore rowStore = rowStoreMap.get(entryIdArr[i]);
                if (rowStore == null) {
                    rowStore = new RowStore();
                    rowStoreMap.put(entryIdArr[i], rowStore);
                }

                final DataSet dataSet = entryDataSet.get(entryIdArr[i]);
                // Each dataset is read to its end here, so its rows are kept in the entry's
                // RowStore for fillEntryResult to walk again.
                while (dataSet.hasNext()) {
                    Row row = dataSet.next();
                    Map<String, Object> map = EntryReserveResultHelper.rowToMap(dataSet, row);
                    // 扣减当前单据已预留的及本次分录结果已占用的
                    rowStore.addRow(map, subtractReserved(entryResultMap, map, subtractReserved(reserveContext, map)));
                }
            }

            for (int i = 0; i < entryIdArr.length; i++) {
                Object entryId = entryIdArr[i];
                RowStore row = rowStoreMap.get(entryId);
                // 可用总量--基本单位
                BigDecimal baseQtyInv = row.getTotalBaseQty();

                // 比率
                int radio = entryMap.get(entryId).getInt("ratio");
                // A ratio of zero or less is treated as 1.
                if (radio <= 0) {
                    radio = 1;
                }
                // 基本单位
                int curPair = baseQtyInv.divide(BigDecimal.valueOf(radio), 10, BigDecimal.ROUND_HALF_UP).intValue(); // 取整
                maxPair = Math.min(curPair, maxPair);
            }
        }

        // With no entries the loop leaves MAX_VALUE, which is turned into zero kits.
        if (maxPair == Integer.MAX_VALUE) {
            maxPair = 0;
        }

        return maxPair;
    }

    /**
     * 每个分录填充结果
     */
    private static void fillEntryResult(ReserveContext reserveContext, Map<Object, EntryReserveResult> entryResultMap, Map<Object, DataSet> entryDataSet, Map<Object, DynamicObject> entryMap) {
        Map<Object, RowStore> rowStoreMap = new HashMap<>(entryDataSet.size());

        // 取最大可配套数量
        int maxPair = calculateMaxPair(reserveContext, entryResultMap, entryMap, entryDataSet, rowStoreMap);
        entryMap.forEach((entryId, entry) -> {
            EntryReserveResult entryResult = entryResultMap.get(entryId);

            // An entry without a result yet gets a new one with its seq and id, registered in the
            // map so that later rows and entries see what it has taken.
            if (entryResult == null) {
                entryResult = new EntryReserveResult();
                entryResult.setSeq(entryMap.get(entryId).getInt("seq"));
                entryResult.setEntryId(entryId);
                entryResultMap.put(entryResult.getEntryId(), entryResult);
            }

            int radio = entryMap.get(entryId).getInt("ratio");
            if (radio <= 0) {
                radio = 1;
            }

            // 所需库存(基本单位)
            BigDecimal baseQtyNeeded = BigDecimal.valueOf(maxPair * radio);
            RowStore rowStore = rowStoreMap.get(entryId);
            for (int i = 0; i < rowStore.getRowList().size(); i++) {
                // 分录的每个仓库
                Map<String, Object> row = rowStore.getRowList().get(i);
                // 仓库可用 - 当前单据已预留的
                BigDecimal baseQtyInv = subtractReserved(reserveContext, row);
                // 再扣减本次分录结果已占用的
                baseQtyInv = subtractReserved(entryResultMap, row, baseQtyInv);
                // 该仓库的可用数量小于等于所需数量, 全部使用
                if (baseQtyInv.compareTo(baseQtyNeeded) <= 0) {
                    baseQtyNeeded = baseQtyNeeded.subtract(baseQtyInv);
                } else {
                    // 否则只取所需数量
                    baseQtyInv = baseQtyNeeded;
                    baseQtyNeeded = BigDecimal.ZERO;
                }

                // 扣减已预留量

                // 分录剩余基本单位数量
                BigDecimal remainBaseQty = reserveContext.getEntryRemainBaseQty(entry);
                // The take is also capped by what the entry still lacks overall, its remaining
                // base quantity minus what this result has reserved, floored at zero; remaining 20
                // with 15 reserved caps the row at 5.
                remainBaseQty = remainBaseQty.subtract(entryResult.getReservedBaseQty());
                remainBaseQty = remainBaseQty.compareTo(BigDecimal.ZERO) >= 0 ? remainBaseQty : BigDecimal.ZERO;
                // 取仓库可用与分录剩余待预留中的较小者
                baseQtyInv = remainBaseQty.compareTo(baseQtyInv) > 0 ? baseQtyInv : remainBaseQty;

                if (baseQtyInv.compareTo(BigDecimal.ZERO) > 0) {
                    boolean canStopCurEntry = EntryReserveResultHelper.addToEntryResult(reserveContext, entryResult, entryMap.get(entryId), row, baseQtyInv, baseQtyInv, BigDecimal.ZERO);
                    // Returning from the lambda ends only the current entry's row loop; the
                    // remaining entries are still filled.
                    if (canStopCurEntry) {
                        return;
                    }
                }
            }
        });
    }

    /**
     * 当前单据已预留的
     */
    private static BigDecimal subtractReserved(ReserveContext reserveContext, Map<String, Object> row) {

        BillReserveResult billReserveResult = reserveContext.getCurBillResult();
        List<EntryReserveResult> entryReserveResultList = billReserveResult.getEntryResultList();

        // A one-element array holds the running total because the lambdas can only capture
        // effectively final variables.
        BigDecimal[] qtyInv = {(BigDecimal) row.get("avbbaseqty")};

        entryReserveResultList.forEach(entryReserveResult -> {
            List<StdInvResult> stdInvResultList = entryReserveResult.getStdInvResultList();
            stdInvResultList.forEach(stdInvResult -> {
                // 按库存行entryid匹配已预留记录
                if (stdInvResult.getInvInfo().get("entryid").equals(row.get("entryid"))) {
                    qtyInv[0] = qtyInv[0].subtract(stdInvResult.getBaseQty());
                }
            });
        });

        return qtyInv[0];
    }

    /**
     * Uses the same matching as the other overload, but over the current pass's entry results,
     * starting from the given quantity instead of the row's avbbaseqty.
     */
    private static BigDecimal subtractReserved(Map<Object, EntryReserveResult> entryResultMap, Map<String, Object> row, BigDecimal baseQty) {

        BigDecimal[] qtyInv = {baseQty};

        entryResultMap.forEach((key, entryReserveResult) -> {
            List<StdInvResult> stdInvResultList = entryReserveResult.getStdInvResultList();
            stdInvResultList.forEach(stdInvResult -> {
                if (stdInvResult.getInvInfo().get("entryid").equals(row.get("entryid"))) {
                    qtyInv[0] = qtyInv[0].subtract(stdInvResult.getBaseQty());
                }
            });
        });

        return qtyInv[0];
    }
}
