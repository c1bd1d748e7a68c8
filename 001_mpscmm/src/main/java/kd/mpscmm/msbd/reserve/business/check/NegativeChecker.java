/*
 * Finds balance records that a balance update leaves with negative available quantity and, unless
 * an exemption applies, stops the operation with an interactive error that lists the shortfalls.
 * check4Update builds a DataSet of negative records from the update arguments and attaches each
 * warehouse's partial-negative setting. checkNegative then filters the records by each
 * organization's negative-stock parameters and the material settings. Records that remain can
 * still be exempted when their outbound bill ignores reservation, or when released reservation
 * quantities cover the outbound quantities. Whatever is left becomes a JSON message, built from a
 * configured tip layout or a default template, and is thrown as a KDInteractionException.
 */
package kd.mpscmm.msbd.reserve.business.check;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.ExpressionParameter;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.mpscmm.msbd.reserve.business.ReserveCommonHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.business.helper.NegativeTipHelper;
import kd.mpscmm.msbd.reserve.common.constant.ReserveIgnoreCfgConst;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>负库存检查器</p>
 *
 *
 */
public class NegativeChecker {
    /**
     * Columns requested from the update arguments; getBalDataDataSet computes available quantities
     * from the quantity and lock columns and later renames these columns to the f-prefixed names
     * used everywhere else in the class.
     */
    private static final String[] SELECT_COLS = new String[]{"id", "keycol", "warehouse", "material", "org", "baseqty", "qty", "qty2nd", "lockbaseqty", "lockqty", "lockqty2nd"};

    /**
     * Logical field keys of the outbound bill. checkIsAllowOut maps each key through the bill's
     * column map to a physical field name for its select string, and the "org" key supplies the
     * fallback organization for bill entries that have no reservation.
     */
    private static final String[] outBillQtyArr = new String[]{
            "entryentity.baseqty",            //基本数量
            "entryentity.qty",                //数量
            "entryentity.qty2nd",             //辅助数量
            "org"                             // 库存组织

    };


    public static final String ENTITY_MATERIALINVINFO = "bd_materialinventoryinfo";
    /**
     * Application id under which getNeginvParams reads the three negative-stock switches for an
     * organization.
     */
    public static final String IMAPP_ID = "=9Q86DR2P+Q";
    /**
     * Parameter key for checking the quantity dimension; the next two keys cover the base quantity
     * and the second quantity.
     */
    public static final String CHECKQTYNEGIV = "ckqtynegiv";
    public static final String CHECKBASEQTYNEGIV = "ckbaseqtynegiv";
    public static final String CHECKTNDQTYNEGIV = "cktndqtynegiv";

    /**
     * <p>检查</p>
     *
     * @param args
     */
    public static void check4Update(BalanceUpdateArgs args) {
        // Public entry point; it returns normally when nothing is negative or every negative
        // record is exempted, and otherwise throws from throwNegativeException.
        check(args);
    }

    /**
     * The whole check is driven by the DataSet from getNegativeBalance; with no negative rows no
     * parameters, materials or bills are queried.
     */
    private static void check(BalanceUpdateArgs args) {
        long startTime = System.currentTimeMillis();
        DataSet negativeBalance = getNegativeBalance(args);
        long endTime = System.currentTimeMillis();

        // 有负库存的记录，执行检查
        if (negativeBalance.hasNext()) {
            checkNegative(args, negativeBalance);
        }

        endTime = System.currentTimeMillis();
    }

    /**
     * Runs two filtering passes over the negative records. The first pass keeps records whose
     * organization flags call for a check: records without partial-negative permission go directly
     * into negativeResultMap, and records with it are held per organization for checkMaterial. The
     * second pass, checkOutQty, removes exempted records, and any record that is still left causes
     * the exception. negativeResultMap is keyed by balance record id.
     */
    private static void checkNegative(BalanceUpdateArgs args, DataSet negativeBalance) {
        Map<Long, NegativeResult> negativeResultMap = new HashMap<>(1024);
        Long orgId = null;
        NegativeFlag flag = null;
        NegativeResult flagResult = null;
        //记录只需校验物料档案负库存控制且启用允许局部负库存的数据
        Map<Long, List<NegativeResult>> resultMaps = new HashMap<>(1024);
        List<NegativeResult> flagResults = null;
        Map<Long, NegativeFlag> params = new HashMap<>(64);

        //记录负库存数据与所属组织的关系
        Map<Long, Long> invIdOrgMap = new HashMap<>(16);

        // DataSet iteration consumes rows, so the first pass reads a copy and the untouched
        // original can still be handed to checkOutQty.
        DataSet negativeBalanceCopy = negativeBalance.copy();
        //第一步：校验是否需要负库存控制
        for (Row row : negativeBalanceCopy) {
            orgId = row.getLong("forgid");
            flag = params.get(orgId);
            if (flag == null) {
                params.put(orgId, flag);
                // Loads the organization's three check switches (base quantity, quantity, second
                // quantity), which NegativeResult uses to decide whether the row needs checking.
                flag = getNeginvParams(orgId);
            }
            // Remembers each record's organization so checkIsAllowOut can find the organization of
            // a reserved record without querying it again.
            invIdOrgMap.put(row.getLong("fid"), row.getLong("forgid"));

            flagResult = new NegativeResult(flag, row);
            if (flagResult.needCheck()) {
                //记录启用局部负库存的
                if (row.get("isallowpartialneginv") != null && row.getBoolean("isallowpartialneginv")) {
                    flagResults = resultMaps.get(orgId);
                    if (flagResults == null) {
                        flagResults = new ArrayList<>();
                        resultMaps.put(orgId, flagResults);
                    }
                    flagResults.add(flagResult);
                } else {
                    //未启用，报错
                    negativeResultMap.put(flagResult.getRecordId(), flagResult);
                }
            }
        }

        //校验启用局部负库存物料属性是否开启库存负库存控制，开启的直接报错
        checkMaterial(args, resultMaps, negativeResultMap);
        //负库存数据为空，直接返回，无需后续校验
        if (negativeResultMap.isEmpty()) {
            // Returning here skips the bill, reservation and configuration queries done in the
            // second pass.
            return;
        }
        //第二步：根据考虑出库单是否可负生效情况，过滤记录
        checkOutQty(args, negativeBalance, negativeResultMap, invIdOrgMap);
        //校验后，剩余的负库存，提示错误信息
        if (!negativeResultMap.isEmpty()) {
            //抛异常
            throwNegativeException(args, negativeResultMap);
        }
    }


    /**
     * 查询对应的出库单信息
     *
     * @param args
     * @param negativeBalanceCopy
     * @return
     */
    private static DataSet getOutBillData(BalanceUpdateArgs args, DataSet negativeBalanceCopy) {
        // Collects the distinct keycols of the negative records and fetches the updated snapshot
        // rows of the bill entries behind them, renamed so that checkOutQty can join on keycol and
        // read outbillid and fentryid.
        Set<Object> billKeycols = new HashSet<>(8);
        // Iterates a copy so the caller can still join on the DataSet it passed in.
        DataSet copy = negativeBalanceCopy.copy();
        while (copy.hasNext()) {
            Row next = copy.next();
            String fkeycol = next.getString("fkeycol");
            billKeycols.add(fkeycol);
        }
        // The set removes duplicates, so each keycol is requested once even when several negative
        // rows share it.
        String[] keyStr = billKeycols.toArray(new String[billKeycols.size()]);
        return args.getUpdatedSnapData(
                new String[]{"fbillid as outbillid", "fentryid", "fkeycol as keycol", "fbillno", "fentryseq"},
                new String[]{"baseqty", "qty", "qty2nd"},
                keyStr
        );
    }

    /**
     * 考虑出库可负生效
     *
     * @param args              更新参数
     * @param negativeBalance   负库存库存记录
     * @param negativeResultMap 负库存检查结果
     * @param invIdOrgMap       库存记录和所属组织的关系
     */
    private static void checkOutQty(BalanceUpdateArgs args, DataSet negativeBalance, Map<Long, NegativeResult> negativeResultMap, Map<Long, Long> invIdOrgMap) {
        // The join below is an inner join, so negative records that have no matching snapshot row
        // are never exempted here. A record that is touched by several bill entries appears once
        // per entry, and removing an id that is already gone does nothing.
        Long orgId = null;
        NegativeFlag flag = null;
        Map<Long, NegativeFlag> params = new HashMap<>(64);

        //判断是否忽略预留占用库存，不占用库存单据ID
        List<Long> noCheckBillList = checkIsIgnoreReserve(args);

        // 查询提交预留的出库单信息
        DataSet getOutBillData = getOutBillData(args, negativeBalance);
        String[] leftFieldNames = negativeBalance.getRowMeta().getFieldNames();
        // Keeps every balance column and adds the bill id and entry id of each bill entry that
        // touched the record.
        negativeBalance = negativeBalance.join(getOutBillData, JoinType.INNER).on("fkeycol", "keycol")
                .select(leftFieldNames, new String[]{"outbillid", "fentryid"}).finish();

        //判断在物料参数中是否启用 释放预留来源单据对应数量 是否可以用于出库负库存检查
        Set<Long> canOutSet = checkIsAllowOut(args, invIdOrgMap, negativeBalance.copy());

        //校验出库数量是否小于库存记录数量
        for (Row row : negativeBalance) {
            // Only records that are still flagged after the first pass are looked at; the others
            // were never going to be reported.
            if (negativeResultMap.get(row.getLong("fid")) != null) {
                orgId = row.getLong("forgid");
                flag = params.get(orgId);
                if (flag == null) {
                    params.put(orgId, flag);
                    flag = getNeginvParams(orgId);
                }

                // The exemptions apply only when the raw balance quantities (fend* columns, before
                // locks are deducted) stay non-negative. Example: baseqty 5 with lockbaseqty 8
                // gives available -3, so the record is flagged, but the raw quantity 5 passes this
                // test.
                if (isOutQtyLessThanInvQty(flag, row)) {
                    //判断当前单据是否启用忽略预留占用库存
                    if (noCheckBillList.contains(row.getLong("outbillid"))) {
                        // continue skips the canOutSet test, which could only remove the same key
                        // again.
                        negativeResultMap.remove(row.getLong("fid"));
                        continue;
                    }
                    //判断当前单据是否启用相关物料参数允许 释放预留来源单据数量 可以负库存检查
                    if (canOutSet.contains(row.getLong("fid"))) {
                        negativeResultMap.remove(row.getLong("fid"));
                    }
                }
            }
        }
    }

    /**
     * Returns the ids of negative records whose bill entries are fully covered by reservation
     * releases made for the current bills. The release records of those bills are read and joined
     * to their reservation records. The release quantities are summed per bill entry, matched back
     * to the bill's own quantities, and limited to the entries that touch flagged records. Each
     * row is then compared dimension by dimension.
     */
    private static Set<Long> checkIsAllowOut(BalanceUpdateArgs args, Map<Long, Long> invIdOrgMap, DataSet negativeBalance) {
        Set<Long> canOutSet = new HashSet<>(8);

        Set<Long> reserveRecordId = new HashSet<>(16);

        QFilter reserveReleaseQFilter = new QFilter("billid", "in", args.getCtx().getBillIds());

        QFilter reserveRecordQFilter = new QFilter("id", "in", reserveRecordId);
        // 判断出库单是否存在释放预留是否存在，存在的话才进行校验，否则直接跳过
        DataSet reserveReleaseDataSet = QueryServiceHelper.queryDataSet(NegativeChecker.class.getName(),
                "msmod_release_record", "reserve_record,billid,entryid,base_qty as releasebaseqty,qty as releaseqty," +
                        "qty2nd as releaseqty2nd", reserveReleaseQFilter.toArray(), null);
        // Works on a copy so that reserveReleaseDataSet can still take part in the join further
        // down.
        DataSet resveReleaseCopy = reserveReleaseDataSet.copy();
        if (!resveReleaseCopy.hasNext()) {
            // With no release for these bills, checkOutQty can exempt only the bills that ignore
            // reservation.
            return canOutSet;
        }

        // 根据释放预留记录与预留记录id的关系，获取预留记录信息
        while (resveReleaseCopy.hasNext()) {
            Row releaseRow = resveReleaseCopy.next();
            Long reserve_record = releaseRow.getLong("reserve_record");
            reserveRecordId.add(reserve_record);
        }

        DataSet reserveRecordDataSet = QueryServiceHelper.queryDataSet(NegativeChecker.class.getName(),
                "msmod_reserve_record",
                "id as recordid,bal_id,aggregateid,base_qty as recordbaseqty,qty as recordqty," +
                        "qty2nd as recordqty2nd", reserveRecordQFilter.toArray(), null);

        // Inner join: a release whose reservation record is not found takes no part in the
        // comparison.
        JoinDataSet joinData = reserveRecordDataSet.join(reserveReleaseDataSet, JoinType.INNER).on("recordid" , "reserve_record");
        reserveRecordDataSet = joinData.select(new String[]{"recordid", "aggregateid", "bal_id", "billid", "entryid", "releasebaseqty","releaseqty",
                        "releaseqty2nd", "recordbaseqty", "recordqty", "recordqty2nd"}).finish();

        //保存预留数据，用于获取库存数据
        DataSet invInfoDataSet = reserveRecordDataSet.copy();
        //对 出库单id,出库单分录id分组
        DataSet groupDataSet = reserveRecordDataSet.groupBy(new String[]{"billid", "entryid"}).
                sum("releasebaseqty").sum("releaseqty").sum("releaseqty2nd").finish();

        //构建出库单单据字段对应关系
        ColsMap colsMap = ColsMapHelper.findBillColMap(args.getCtx().getEntityNumber(), "msmod_releasebill");
        // Without a column mapping from this bill type to the release bill, the bill quantities
        // cannot be read, so nothing is exempted through releases.
        if (colsMap == null) {
            return canOutSet;
        }
        Map<String, String> balColMap = colsMap.getBalColMap();
        String entryentity = balColMap.get("entryentity");
        StringBuilder builder = new StringBuilder();
        // Produces a select list of the mapped base quantity, quantity, second quantity and
        // organization columns, followed by "id" and the entry id.
        for (String col : outBillQtyArr) {
            builder.append(balColMap.get(col)).append(",");
        }
        builder.append("id,").append(entryentity).append(".id");
        QFilter billQFilter = new QFilter("id", "in", args.getCtx().getBillIds());

        //出库单基本信息
        DataSet outBillDataSet = QueryServiceHelper.queryDataSet(NegativeChecker.class.getName(),
                args.getCtx().getEntityNumber(), builder.toString(),
                billQFilter.toArray(), null);
        //根据出库单信息，关联预留数据
        String[] leftCols = groupDataSet.getRowMeta().getFieldNames();
        // Gives every reservation record row the summed release quantities of its bill entry, so
        // all records under one entry are compared against the same totals.
        DataSet outBillAndRecordDataSet = invInfoDataSet.join(groupDataSet, JoinType.INNER).
                on("billid", "billid").on("entryid", "entryid").
                select(new String[]{"aggregateid", "bal_id"}, leftCols).finish();
        //出库单数据与组合后的预留记录数据，关联成功的话，说明当前出库单进行了预留
        String[] outBillRecordCols = outBillAndRecordDataSet.getRowMeta().getFieldNames();
        // Left join: bill entries without a reservation keep null release columns, which
        // isNeedReleaseQtyCheck reads as zero. Such entries therefore fail unless their outbound
        // quantity is zero or the dimension is not checked.
        outBillAndRecordDataSet = outBillDataSet.join(outBillAndRecordDataSet, JoinType.LEFT).
                on("id", "billid").on(entryentity + ".id", "entryid").
                select(outBillDataSet.getRowMeta().getFieldNames(), outBillRecordCols).finish();
        // 只保留已被扫描为负库存的出库单分录
        outBillAndRecordDataSet = outBillAndRecordDataSet.join(negativeBalance, JoinType.INNER).
                on(entryentity + ".id", "fentryid").
                select(outBillAndRecordDataSet.getRowMeta().getFieldNames(), new String[]{"fid as supId"}).finish();
        Map<Long, NegativeFlag> params = new HashMap<>(64);
        Set<Long> canNotOutSet = new HashSet<>(8);

        while (outBillAndRecordDataSet.hasNext()) {
            Row row = outBillAndRecordDataSet.next();
            Long supId = null;
            Long orgId = null;
            NegativeFlag flag = null;
            // For aggregate balances the reservation points to the record through aggregateid; for
            // other balances it points through bal_id.
            if ("msmod_reserveaggre".equals(args.getRule().getBalanceNo())) {
                supId = row.getLong("aggregateid");
            } else {
                supId = row.getLong("bal_id");
            }
            //负库存记录所属组织
            if (invIdOrgMap.get(supId) == null) {
                orgId = row.getLong(balColMap.get("org"));
            } else {
                orgId = invIdOrgMap.get(supId);

            }
            flag = params.get(orgId);
            //查询负库存参数
            if (flag == null) {
                params.put(orgId, flag);
                flag = getNeginvParams(orgId);
            }

            //校验预留释放数量和出库数量 两个是否满足条件，满足的条件的记录放到canOutSet，后续进行广义库存检查
            if (isNeedReleaseQtyCheck(flag, row, balColMap)) {
                canOutSet.add(supId);
            } else {
                // 存在一个不满足，则说明整个出库单不再需要进行广义库存检查，将对应的supId存入canNotOutSet中
                if (supId == null) {
                    // When an unreserved entry fails, the negative record it touches is used as
                    // the blocking id, so that record cannot be exempted through another entry.
                    supId = row.getLong("supId");
                }
                canNotOutSet.add(supId);
            }
        }
        // 求差集，移除canOutSet中不满足条件的记录
        canOutSet.removeAll(canNotOutSet);
        return canOutSet;
    }


    /**
     * 校验出库后库存记录数量是否不为负
     *
     * @param flag 负库存参数
     * @param row  出库库存记录
     */
    private static boolean isOutQtyLessThanInvQty(NegativeFlag flag, Row row) {
        // Returns true only when every checked dimension has a non-negative raw end quantity;
        // nulls count as zero and unchecked dimensions always pass. Example: only the
        // base-quantity check is on and fendbaseqty is -1, so the result is false whatever the
        // other two quantities are.
        BigDecimal baseQty = row.getBigDecimal("fendbaseqty") == null ? BigDecimal.ZERO : row.getBigDecimal("fendbaseqty");
        BigDecimal qty = row.getBigDecimal("fendqty") == null ? BigDecimal.ZERO : row.getBigDecimal("fendqty");
        BigDecimal tndQty = row.getBigDecimal("fendqty2nd") == null ? BigDecimal.ZERO : row.getBigDecimal("fendqty2nd");

        boolean baseQtyNegative = !flag.isCheckBaseQty() || baseQty.compareTo(BigDecimal.ZERO) >= 0;
        boolean qtyNegative = !flag.isCheckQty() || qty.compareTo(BigDecimal.ZERO) >= 0;
        boolean tndQtyNegative = !flag.isCheckTndQty() || tndQty.compareTo(BigDecimal.ZERO) >= 0;
        return baseQtyNegative && qtyNegative && tndQtyNegative;
    }

    /**
     * 校验预留释放数量和出库数量 两个是否满足条件
     *
     * @param flag        负库存参数
     * @param row         预留释放的数量数据
     * @param balColMap   对应出库单的字段
     * @return
     */
    private static boolean isNeedReleaseQtyCheck(NegativeFlag flag, Row row, Map<String, String> balColMap) {
        // Release sums are compared with the absolute bill quantities, so a bill quantity stored
        // as -10 counts as 10. A release of 10 passes that dimension and a release of 8 fails.
        // Null values on either side count as zero.
        BigDecimal releasebaseQty = row.getBigDecimal("releasebaseqty") == null ? BigDecimal.ZERO: row.getBigDecimal("releasebaseqty");
        BigDecimal releaseQty = row.getBigDecimal("releaseqty") == null ? BigDecimal.ZERO: row.getBigDecimal("releaseqty");
        BigDecimal releaseQty2nd = row.getBigDecimal("releaseqty2nd") == null ? BigDecimal.ZERO: row.getBigDecimal("releaseqty2nd");

        BigDecimal outBillBaseQty = row.getBigDecimal(balColMap.get("entryentity.baseqty")) == null ? BigDecimal.ZERO : row.getBigDecimal(balColMap.get("entryentity.baseqty")).abs();
        BigDecimal outBillQty = row.getBigDecimal(balColMap.get("entryentity.qty")) == null ? BigDecimal.ZERO : row.getBigDecimal(balColMap.get("entryentity.qty")).abs();
        BigDecimal outBillQty2nd = row.getBigDecimal(balColMap.get("entryentity.qty2nd")) == null ? BigDecimal.ZERO : row.getBigDecimal(balColMap.get("entryentity.qty2nd")).abs();

        boolean baseQtyNegative = !flag.isCheckBaseQty() || releasebaseQty.compareTo(outBillBaseQty) >= 0;
        boolean qtyNegative = !flag.isCheckQty() || releaseQty.compareTo(outBillQty) >= 0;
        boolean tndQtyNegative = !flag.isCheckTndQty() || releaseQty2nd.compareTo(outBillQty2nd) >= 0;
        return baseQtyNegative && qtyNegative && tndQtyNegative;
    }

    /**
     * 判断出库单据忽略不占用库存
     *
     * @param args
     * @return
     */
    private static List<Long> checkIsIgnoreReserve(BalanceUpdateArgs args) {
        //不占用库存的单据ID
        List<Long> ignoreBillList = new ArrayList<>(8);
        //获取业务单据配置
        Map<String, Map<QFilter, String>> ignoreCft = getIgnoreCft();
        String entityNumber = args.getCtx().getEntityNumber();
        String entryName = args.getRule().getEntryName();

        Set<Object> billIds = args.getCtx().getBillIds();
        for (Object billId : billIds) {
            boolean ignoreId = isIgnoreId(entityNumber, ignoreCft, billId, entryName);
            if (ignoreId) {
                // Bill ids must be Long; any other id type would throw ClassCastException here.
                ignoreBillList.add((Long) billId);
            }
        }
        return ignoreBillList;
    }

    /**
     * An entity whose configured value is null is ignored for every one of its bills. Otherwise
     * the bill is loaded under id = billId plus the configured filter and must exist. With an
     * empty expression the bill qualifies as soon as it has one entry; otherwise at least one
     * entry has to satisfy the expression. A bill with no entries, or an entity that is not
     * configured, returns false.
     */
    private static boolean isIgnoreId(String entityNumber, Map<String, Map<QFilter, String>> ignoreCft, Object billId, String entryentity) {
        QFilter chain = null;

        for (Map.Entry<String, Map<QFilter, String>> stringQFilterEntry : ignoreCft.entrySet()) {
            if (StringUtils.equals(stringQFilterEntry.getKey(), entityNumber)) {
                String highFilter = "";
                Map<QFilter, String> filtAndHighFilter = stringQFilterEntry.getValue();
                if (filtAndHighFilter != null) {
                    for (Map.Entry<QFilter, String> qFilterStringEntry : filtAndHighFilter.entrySet()) {
                        QFilter qFilter = qFilterStringEntry.getKey();
                        // The map built by getIgnoreCft holds a single filter per entity, so this
                        // loop yields one chain and the expression that goes with it.
                        chain = new QFilter("id", "=", billId);
                        chain.and(qFilter);
                        highFilter = qFilterStringEntry.getValue();
                    }

                    DynamicObject autoBill = null;
                    if (chain != null) {
                        autoBill = BusinessDataServiceHelper.loadSingle(entityNumber, chain.toArray());
                        if (autoBill == null) {
                            return false;
                        }
                        DynamicObjectCollection entryCollection = autoBill.getDynamicObjectCollection(entryentity);
                        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                        boolean flag = false;
                        if (entryCollection != null) {
                            for (DynamicObject entryDynamic : entryCollection) {
                                if (StringUtils.isEmpty(highFilter)) {
                                    flag = true;
                                } else {
                                    flag = flag || (StringUtils.isNotEmpty(highFilter) && checkHighCondition(highFilter, entryDynamic, dataEntityType));

                                }
                            }
                        }
                        return flag;
                    }
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取预留忽略管理设置聚合信息
     *
     * @return
     */
    private static Map<String, Map<QFilter, String>> getIgnoreCft() {
        // Reads the one configuration record with the fixed id; the code needs it to exist, since
        // the null check comes only after getDynamicObjectCollection.
        DynamicObject reserveIgnoreCfg = BusinessDataServiceHelper.loadSingle("msmod_ignorereserve_cfg", new QFilter("id", "=", ReserveIgnoreCfgConst.ID).toArray());
        DynamicObjectCollection billCfgEntry = reserveIgnoreCfg.getDynamicObjectCollection("entryentity");
        Map<String, Map<QFilter, String>> billFilter = new HashMap<>(billCfgEntry.size());
        Map<QFilter, String> highFilterMap = null;

        for (DynamicObject billCfg : billCfgEntry) {
            DynamicObject bizEntry = billCfg.getDynamicObject("bizentity");
            if (bizEntry == null) {
                continue;
            }
            String number = bizEntry.getString("number");
            String condition = billCfg.getString("condition");
            String conJson = billCfg.getString("conditionjson_tag");
            boolean enable = billCfg.getBoolean("entryenable");
            if (StringUtils.isNotEmpty(number)) {
                // A fresh map for each row means a later row for the same entity replaces the
                // filter of an earlier row.
                highFilterMap = new HashMap<>(billCfgEntry.size());
                // An enabled row with both a condition and its JSON form becomes a query filter
                // plus the row-level expression that isIgnoreId evaluates per entry.
                if (StringUtils.isNotEmpty(condition) && StringUtils.isNotEmpty(conJson) && enable) {
                    MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(number);
                    CRCondition crCondition = SerializationUtils.fromJsonString(conJson, CRCondition.class);
                    FilterBuilder filterBuilder = new FilterBuilder(mainEntityType, crCondition.getFilterCondition());
                    filterBuilder.buildFilter();
                    QFilter filter = filterBuilder.getQFilter();
                    highFilterMap.put(filter, crCondition.getExpression());
                    billFilter.put(number, highFilterMap);
                } else if (StringUtils.isEmpty(condition) && enable) {
                    billFilter.put(number, null);
                }
            }
        }
        return billFilter;
    }


    /**
     * <p>抛异常</p>
     *
     * @param args
     * @param msgs 负库存检查结果，键为库存记录ID
     */
    private static void throwNegativeException(BalanceUpdateArgs args, Map<Long, NegativeResult> msgs) {
        // The message is a JSON array of per-entry maps; the result form chosen below renders it,
        // and NegativeTipHelper derives the short text.
        String negativeMsg = getNegativeDetail(args, msgs);
        InteractionContext ctx = new InteractionContext();
        // Aggregate balances and ordinary balances are shown in different result forms.
        if ("msmod_reserveaggre".equals(args.getRule().getBalanceNo())) {
            ctx.setCustShowFormId("mscommon_bal_opresult");
        } else {
            ctx.setCustShowFormId("im_bal_opresult");
        }
        ctx.getCustShowParameter().put("msg", negativeMsg);
        ctx.setSimpleMessage(NegativeTipHelper.dealSimpleMsg(negativeMsg));
        throw new KDInteractionException("", ctx);
    }

    /**
     * <p>获取负库存记录</p>
     *
     * @param args
     * @return 负库存记录
     */
    private static DataSet getNegativeBalance(BalanceUpdateArgs args) {
        // 从BalanceUpdateArgs取更新结果
        DataSet balData = getBalDataDataSet(args);
        if (!balData.hasNext()) {
            return balData;
        }
        if ("msmod_reserveaggre".equals(args.getRule().getBalanceNo())) {
            List<String> aggField = ReserveAggregateHelper.getAggregateField();
            if (!aggField.contains("warehouse")) {
                balData = balData.addField("0", "isallowpartialneginv");
                balData = balData.select(new String[]{"fid",
                        "fkeycol",
                        "fwarehouseid",
                        "fmaterialid",
                        "forgid",
                        "fbaseqty",
                        "fqty",
                        "fqty2nd",
                        "isallowpartialneginv",
                        "fendbaseqty",
                        "fendqty",
                        "fendqty2nd"

                });
                return balData;
            }
        }
        //对仓库分组获取负库存启用局部负库存数据
        DataSet forWarehouseData = balData.copy();
        Set<Long> orgIdSet = new HashSet<>(8);
        Set<Long> wareHouseIdSet = new HashSet<>(8);
        // Field indexes are resolved once so the loop below reads values by position instead of
        // looking up names on every row.
        Integer[] rowKeyIndexArray = new Integer[2];
        rowKeyIndexArray[0] = forWarehouseData.getRowMeta().getFieldIndex("forgid");
        rowKeyIndexArray[1] = forWarehouseData.getRowMeta().getFieldIndex("fwarehouseid");

        while (forWarehouseData.hasNext()) {
            Row row = forWarehouseData.next();
            Long forgid = row.getLong(rowKeyIndexArray[0].intValue());
            Long wareHouseid = row.getLong(rowKeyIndexArray[1].intValue());
            orgIdSet.add(forgid);
            wareHouseIdSet.add(wareHouseid);
        }
        QFilter fs = new QFilter("org", "in", orgIdSet);
        fs.and("warehouse", "in", wareHouseIdSet).and(new QFilter("isallowallneginv", "=", "0"));
        DataSet warehouseData =
                QueryServiceHelper.queryDataSet(NegativeChecker.class.getName(),
                        "im_warehousesetup", "org,warehouse,isallowpartialneginv",
                        fs.toArray(), null);
        String[] leftCols = balData.getRowMeta().getFieldNames();
        String[] rightCols = warehouseData.getRowMeta().getFieldNames();
        // Matches on organization plus warehouse and adds the setup's org, warehouse and
        // isallowpartialneginv columns to each balance row.
        balData = balData.join(warehouseData).on("forgid", "org").on("fwarehouseid", "warehouse").select(leftCols, rightCols).finish();
        return balData;
    }

    private static DataSet getBalDataDataSet(BalanceUpdateArgs args) {
        long startTime = System.currentTimeMillis();
        // Returns balance rows whose available quantity is negative in at least one dimension.
        // Available quantity is the quantity minus the lock, and when INV0007 is on, also minus
        // the special reservation. fend* keep the raw quantities. Example: baseqty 10, lockbaseqty
        // 6, special reservation 5 gives -1 with INV0007, so the row is kept; without INV0007 it
        // gives 4 and the row is dropped.
        DataSet balData = args.getBalData4NegativeCheck(SELECT_COLS);
        long endTime = System.currentTimeMillis();

        // 参数INV0007启用时，可用数量还需扣减msmod_reserve_bal_sp中的数量
        if (ReserveCommonHelper.getScmParam("INV0007")) {
            DataSet balDataCopy = balData.copy();
            List<Long> invIdList = new ArrayList<>(16);
            while (balDataCopy.hasNext()) {
                invIdList.add(balDataCopy.next().getLong("id"));
            }
            QFilter spFilter = new QFilter("invid", "in", invIdList);
            DataSet spReserveDataSet = QueryServiceHelper.queryDataSet("NegativeChecker.getBalDataDataSet",
                    "msmod_reserve_bal_sp",
                    "invid,baseqty as spbaseqty,qty as spqty,qty2nd as spqty2nd",
                    spFilter.toArray(), null);
            if (spReserveDataSet.hasNext()) {
                // Sums several special-reservation rows for the same balance record into one row
                // so the join adds exactly one value per record.
                spReserveDataSet = spReserveDataSet.groupBy(new String[]{"invid"})
                        .sum("spbaseqty")
                        .sum("spqty")
                        .sum("spqty2nd").finish();
                // The left join keeps records that have no special reservation, and the case
                // expressions turn their missing sums into 0 so that the subtraction does not
                // produce null.
                balData = balData.leftJoin(spReserveDataSet).on("id", "invid")
                        .select(balData.getRowMeta().getFieldNames(),
                                new String[]{
                                        "case when spbaseqty is null then 0 else spbaseqty end as spbaseqty",
                                        "case when spqty is null then 0 else spqty end as spqty",
                                        "case when spqty2nd is null then 0 else spqty2nd end as spqty2nd"
                                }
                        ).finish();
            } else {
                // With no special reservation at all, constant zero columns let the same three
                // subtraction expressions run unchanged.
                balData = balData.addField("0", "spbaseqty")
                        .addField("0", "spqty")
                        .addField("0", "spqty2nd");
            }
            balData = balData.addFields(new String[]{"baseqty-lockbaseqty-spbaseqty",
                            "qty-lockqty-spqty",
                            "qty2nd-lockqty2nd-spqty2nd"},
                    new String[]{
                            "fbaseqty",
                            "fqty",
                            "fqty2nd"
                    });
        } else {
            balData = balData.addFields(new String[]{"baseqty-lockbaseqty",
                            "qty-lockqty",
                            "qty2nd-lockqty2nd"},
                    new String[]{
                            "fbaseqty",
                            "fqty",
                            "fqty2nd"
                    });
        }
        // Renames to the f-prefixed names that checkNegative, checkOutQty and the message builders
        // read.
        balData = balData.select(new String[]{"id as fid",
                "keycol as fkeycol",
                "warehouse as fwarehouseid",
                "material as fmaterialid",
                "org as forgid",
                "fbaseqty",
                "fqty",
                "fqty2nd",
                "baseqty as fendbaseqty",
                "qty as fendqty",
                "qty2nd as fendqty2nd"});

        // 保留负库存记录
        balData = balData.filter("fbaseqty < 0 or fqty < 0 or fqty2nd < 0");
        return balData;
    }

    /**
     * <p>获取负库存参数</p>
     *
     * @param orgId 库存组织
     * @return 负库存参数（三个字段：检查基本数量、检查数量、检查辅助数量）
     */
    private static NegativeFlag getNeginvParams(Long orgId) {
        NegativeFlag flag = new NegativeFlag();
        // 基本数量负库存检查
        Object ckBaseQty = getAppParameter(IMAPP_ID, "05", orgId, CHECKBASEQTYNEGIV);
        Object ckQty = getAppParameter(IMAPP_ID, "05", orgId, CHECKQTYNEGIV);
        Object cktndQty = getAppParameter(IMAPP_ID, "05", orgId, CHECKTNDQTYNEGIV);
        flag.setCheckBaseQty(ckBaseQty != null && "true".equalsIgnoreCase(ckBaseQty.toString()));
        flag.setCheckQty(ckQty != null && "true".equalsIgnoreCase(ckQty.toString()));
        flag.setCheckTndQty(cktndQty != null && "true".equalsIgnoreCase(cktndQty.toString()));
        return flag;
    }

    private static Map<Object, NegativeResult> getMaterialIdMap(List<NegativeResult> results) {
        // Keyed by material id, so the resulting key set is the list of materials to query; when
        // two results share a material, the later one is kept.
        Map<Object, NegativeResult> materialIdMap = new HashMap<>(results.size());
        for (NegativeResult result : results) {
            materialIdMap.put(result.getMaterialId(), result);
        }
        return materialIdMap;
    }

    /**
     * For each organization, queries the material inventory info visible to it through the
     * base-data filter, limited to the held materials that do not allow negative stock. Every held
     * result for such a material is copied into msgs, including results that share a material,
     * because the loop goes over the list and not over materialIdMap.
     */
    private static void checkMaterial(BalanceUpdateArgs args, Map<Long, List<NegativeResult>> resultMaps, Map<Long, NegativeResult> msgs) {
        QFilter fs = null;
        Map<Object, NegativeResult> materialIdMap = null;

        for (Map.Entry<Long, List<NegativeResult>> result : resultMaps.entrySet()) {
            materialIdMap = getMaterialIdMap(result.getValue());
            fs = BaseDataServiceHelper.getBaseDataFilter(ENTITY_MATERIALINVINFO, result.getKey());
            fs.and("masterid", "in", materialIdMap.keySet());
            //物料档案负库存控制
            fs.and("isallowneginv", "=", "0");
            DataSet datas =
                    QueryServiceHelper.queryDataSet(NegativeChecker.class.getName(),
                            ENTITY_MATERIALINVINFO, "masterid", fs.toArray(), null);
            //物料档案负库存控制并且启用控制的数据不做局部负库存
            for (Row row : datas) {
                Long masterId = row.getLong("masterid");
                for (NegativeResult item : result.getValue()) {
                    if (Objects.equals(masterId, item.getMaterialId())) {
                        msgs.put(item.getRecordId(), item);
                    }
                }

            }
        }
    }

    /**
     * Uses each remaining result's key to read the updated snapshot rows of the bill entries,
     * keeping only entries whose own quantity is negative in some dimension; entries that raise
     * the balance do not appear in the message.
     */
    private static DataSet getSpData(BalanceUpdateArgs args, Map<Long, NegativeResult> msgMap) {
        String[] keyStr = new String[msgMap.size()];
        int index = 0;
        for (NegativeResult result : msgMap.values()) {
            keyStr[index++] = result.getKey();
        }

        DataSet record = args.getUpdatedSnapData(
                new String[]{"fentryid", "fkeycol", "fbillno", "fentryseq"},
                new String[]{"baseqty", "qty", "qty2nd"},
                keyStr
        );
        record = record.filter("baseqty < 0 or qty < 0 or qty2nd < 0");
        return record;
    }

    /**
     * Builds one shortage text per record from the dimensions NegativeResult marks as negative,
     * using absolute values with trailing zeros removed. Example: base quantity -3 and quantity
     * -1.50 give the two phrases joined by a full-width comma and ending with a full stop, showing
     * 3 and 1.5. A record with no marked dimension gets an empty string.
     */
    private static Map<Long, String> getBalQtyMsg(Map<Long, NegativeResult> results) {
        Map<Long, String> msg = new HashMap<>(results.size());
        NegativeResult result = null;
        for (Map.Entry<Long, NegativeResult> entry : results.entrySet()) {
            String oneMsg = "";
            List<String> strs = new ArrayList<>(4);
            result = entry.getValue();
            if (result.isBaseQtyNegative()) {
                String baseQtyMsg = String.format(ResManager.loadResFormat("基本数量短缺：%s", "NegativeChecker_2", "mpscmm-mscommon-reserve"), result.getBaseQty().abs().stripTrailingZeros().toPlainString());
                strs.add(baseQtyMsg);
            }
            if (result.isQtyNegative()) {
                String qtyMsg = String.format(ResManager.loadResFormat("数量短缺：%s", "NegativeChecker_3", "mpscmm-mscommon-reserve"), result.getQty().abs().stripTrailingZeros().toPlainString());
                strs.add(qtyMsg);
            }
            if (result.isTndQtyNegative()) {
                String tndQtyMsg = String.format(ResManager.loadResFormat("辅助数量短缺：%s", "NegativeChecker_4", "mpscmm-mscommon-reserve"), result.getTndQty().abs().stripTrailingZeros().toPlainString());
                strs.add(tndQtyMsg);
            }
            if (CollectionUtils.isNotEmpty(strs)) {
                oneMsg = String.join("，", strs) + "。";
            }
            msg.put(entry.getKey(), oneMsg);
        }
        return msg;
    }

    /**
     * 获取负库存详情
     *
     * @param args
     * @param msgs
     * @return
     */
    private static String getNegativeDetail(BalanceUpdateArgs args, Map<Long, NegativeResult> msgs) {
        //判断单据有个性化提示，优先用单据个性化提示
        String msg = getConfigTip(args, msgs);
        if (StringUtils.isNotEmpty(msg)) {
            return msg;
        }
        return getDefaultTip(args, msgs);
    }

    /**
     * Returns null when no tip configuration applies, so getNegativeDetail falls back to the
     * default tip. Otherwise it adds one JSON element per joined record and bill entry, which
     * carries the bill line text, the shortage text, the record id, the balance table name and the
     * configured display fields.
     */
    private static String getConfigTip(BalanceUpdateArgs args, Map<Long, NegativeResult> msgs) {
        List<Map<String, Object>> resultList = new ArrayList<>();
        List<DynamicObject> tipFileds = getConfig(args);
        if (CollectionUtils.isEmpty(tipFileds)) {
            return null;
        }
        List<Map<String, Object>> confFields = new ArrayList<>(tipFileds.size());
        List<String> fields = new ArrayList<>(tipFileds.size());
        for (int i = 0; i < tipFileds.size(); i++) {
            Map<String, Object> map = new HashMap<>(8);
            map.put("seq", i);
            map.put("field", tipFileds.get(i).getString("balfield"));
            map.put("fieldName", tipFileds.get(i).getString("balfieldname"));
            map.put("showprop", tipFileds.get(i).getString("showprop"));
            map.put("basedataprop", tipFileds.get(i).getString("basedataprop"));
            confFields.add(map);
            fields.add(tipFileds.get(i).getString("balfield"));

        }
        QFilter fs = new QFilter("id", "in", msgs.keySet());
        BalanceTB tb = args.getRule().getBalanceTB();
        DataSet balData = QueryServiceHelper.queryDataSet(NegativeChecker.class.getName(), tb.getName(),
                getBalanceShowCols(), fs.toArray(), null);

        DataSet spData = getSpData(args, msgs);
        // The inner join on keycol keeps only records that have a negative bill entry, and a
        // record with several such entries yields several elements.
        DataSet data = balData.join(spData, JoinType.INNER).on("keycol", "fkeycol").select(
                        balData.getRowMeta().getFieldNames(),
                        spData.getRowMeta().getFieldNames())
                .finish();
        // Ordering by bill number and entry sequence lists the lines bill by bill.
        data = data.orderBy(new String[]{"fbillno", "fentryseq"});
        Map<Long, String> msgGroup = getBalQtyMsg(msgs);
        String template = ResManager.loadKDString("%1$s，第%2$s行分录", "NegativeChecker_1",
                "mpscmm-mscommon-reserve");
        for (Row row : data) {
            Map<String, Object> map = new HashMap<>(8);
            map.put("bill", String.format(template, row.getString("fbillno"), row.get("fentryseq")));
            map.put("qty", msgGroup.get(row.getLong("id")));
            map.put("balId", row.getLong("id"));
            map.put("balentityname", tb.getName());
            map.put("config", confFields);
            map.put("fields", fields);
            resultList.add(map);
        }
        return JSONArray.toJSONString(resultList);
    }

    /**
     * 获取单据个性化配置
     *
     * @param args
     * @return
     */
    private static List<DynamicObject> getConfig(BalanceUpdateArgs args) {
        // Loads the enabled tip configurations of this balance table and takes the tip columns of
        // the configuration whose billscope contains the bill entity. If several configurations
        // match, the last one wins. Only fields that are key columns of the balance table, or
        // keycol itself, are kept.
        BalanceTB tb = args.getRule().getBalanceTB();
        // Commas on both sides make the lookup match whole entries of the comma-separated scope,
        // so entity "ab" does not match inside "abc".
        String billNumStr = "," + args.getRule().getEntityNumber() + ",";
        List<DynamicObject> tipColList = null;
        QFilter qFilter = new QFilter("baltb", "=", tb.getName());
        qFilter.and(new QFilter("enable", "=", "1"));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("im_negative_tip_cf", "id,baltb,billscope," +
                "entryentity.id,entryentity.balfield,entryentity.balfieldname,entryentity.tipcol,entryentity.showprop," +
                "entryentity.basedataprop", qFilter.toArray());
        if (dynamicObjects != null) {
            for (DynamicObject config : dynamicObjects) {
                String billScope = config.getString("billscope");
                if (!StringUtils.isEmpty(billScope) && billScope.contains(billNumStr)) {
                    DynamicObjectCollection collection = config.getDynamicObjectCollection("entryentity");
                    tipColList = (List<DynamicObject>) collection.stream().filter(item -> item.getBoolean("tipcol")).collect(Collectors.toList());
                }
            }
        }
        List<DynamicObject> list = new ArrayList<>();

        if (CollectionUtils.isNotEmpty(tipColList)) {
            for (DynamicObject dyObj : tipColList) {
                if (!tb.getKeyCols().contains(dyObj.getString("balfield")) && !"keycol".equals(dyObj.getString("balfield"))) {
                    continue;
                }
                list.add(dyObj);
            }
        }
        return list;
    }

    /**
     * Builds the fallback text for each record and bill entry from the bill number, entry
     * sequence, material name and number, with the lot number appended only when it is not blank.
     * The result has the same join, ordering and JSON shape as getConfigTip, minus the config and
     * fields entries.
     */
    private static String getDefaultTip(BalanceUpdateArgs args, Map<Long, NegativeResult> msgs) {
        List<Map<String, Object>> resultList = new ArrayList<>();
        QFilter fs = new QFilter("id", "in", msgs.keySet());
        BalanceTB tb = args.getRule().getBalanceTB();
        DataSet balData = QueryServiceHelper.queryDataSet(NegativeChecker.class.getName(), tb.getName(),
                getBalanceShowCols(), fs.toArray(), null);

        DataSet spData = getSpData(args, msgs);
        DataSet data = balData.join(spData, JoinType.INNER).on("keycol", "fkeycol").select(
                        balData.getRowMeta().getFieldNames(),
                        spData.getRowMeta().getFieldNames())
                .finish();
        data = data.orderBy(new String[]{"fbillno", "fentryseq"});
        String template = ResManager.loadKDString("%1$s，第%2$s行分录，库存不足：物料：%3$s（%4$s）",
                "NegativeChecker_0", "scmc-im-business");
        String lotnum = ResManager.loadKDString("，批号：%s", "NegativeChecker_4", "scmc-im-business");
        Map<Long, String> msgGroup = getBalQtyMsg(msgs);
        for (Row row : data) {
            StringBuilder msg = new StringBuilder();
            msg.append(String.format(template, row.getString("fbillno"), row.get("fentryseq"),
                    row.get("material.name"), row.get("material.number")));
            if (StringUtils.isNoneBlank(row.getString("lotnum"))) {
                msg.append(String.format(lotnum, row.getString("lotnum")));
            }
            Map<String, Object> map = new HashMap<>(4);
            map.put("bill", msg.toString());
            map.put("qty", msgGroup.get(row.getLong("id")));
            map.put("balentityname", tb.getName());
            map.put("balId", row.getLong("id"));
            resultList.add(map);
        }
        return JSONArray.toJSONString(resultList);
    }

    /**
     * Columns read from the balance table for the messages; the table must provide material and
     * lotnum fields, and keycol is needed for the join with the snapshot rows.
     */
    private static String getBalanceShowCols() {
        StringBuilder sb = new StringBuilder();
        sb.append("id");
        sb.append(",material.number");
        sb.append(",material.name");
        sb.append(",lotnum");
        sb.append(",keycol");
        return sb.toString();
    }

    public static boolean checkHighCondition(String preCondition, DynamicObject checkObj, MainEntityType checkObjMainEntiy) {
        // Evaluates the expression against one entry row, using the row's own entity type name as
        // the row model's entity.
        return checkHighCondition(checkObj.getDynamicObjectType().getName(), checkObjMainEntiy, preCondition, checkObj);
    }

    private static boolean checkHighCondition(String entry, MainEntityType type, String preCondition, DynamicObject dynamicObject) {
        // The expression is parsed with the platform's function library and the given row as the
        // active row. Its value is cast to Boolean, so an expression that yields another type
        // throws here.
        RowDataModel rowDataModel = new RowDataModel(entry, type);
        ExpressionParameter preConditionParam = new ExpressionParameter(preCondition, rowDataModel);
        preConditionParam.setFcunLib(FunctionManage.get());
        preConditionParam.setActiveRow(dynamicObject);
        return (Boolean) CalcExprParser.getExpressionValue(preConditionParam);
    }

    private static Object getAppParameter(String appId, String viewType, Long orgId, String key) {
        // Reads the parameter from the parameter cache for the given application, view type and
        // organization, with 0 as the last AppParam argument.
        AppParam appParam = new AppParam(appId, viewType, orgId, 0L);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam, key);
    }

}
