/*
 * Moves reservation quantities when a bill's stock update touches a balance table. dealStockInfo
 * checks the service configuration, gets a transfer type per group of bills, and either converts
 * predicted records or splits the updated balance rows into positive (in) and negative (out) rows.
 * In-rows raise lock quantities and write "in" rows to msmod_reservereplace_op. Out-rows find
 * reserve records by trans-table links, upstream entry paths, record ids held on the bill, or
 * negative-stock balances; dealOneOutStock then takes quantity from those records and lock columns
 * and writes "out" op rows. The polling task later commits or rolls back op rows older than 30
 * minutes, and unReserveReplaceRollBack reverts trans-table transfers in its own new transaction.
 */
package kd.mpscmm.msbd.reserve.business.replace;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.UpdateCtx;
import kd.bos.biz.balance.model.UpdateRule;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.reserve.business.ConvRateContext;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import kd.mpscmm.msbd.reserve.business.ReserveServiceCfgFilterHelper;
import kd.mpscmm.msbd.reserve.business.datasource.DefaultDataReader;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.business.helper.ReserveOpLogHelper;
import kd.mpscmm.msbd.reserve.business.record.BalanceHelper;
import kd.mpscmm.msbd.reserve.common.constant.ReplaceOpStatusEnum;

/**预留变更转换（计划预留转实际预留、库存预留转移）*/
public class ReserveReplaceService {
    private static final Log logger = LogFactory.getLog(ReserveReplaceService.class);
    /**预留转移服务名称*/
    private static final String REPLACE_SERVICE_NAME = "ReserveReplace";
    /**负库存校验时查询的库存字段*/
    private static final String[] SELECT_COLS = {"id", "keycol", "warehouse", "material", "org", "baseqty", "qty", "qty2nd", "lockbaseqty", "lockqty", "lockqty2nd"};
    /**
     * Route of the scm database. Every hard-coded update of t_msmod_reserverecord,
     * t_msmod_reserveaggregate_a and t_msmod_reservetrans runs on it, while lock updates built
     * from a BalanceTB use that table's own route.
     */
    private static final DBRoute scmRoute = new DBRoute("scm");

    /**
     * 获取单据转换后的真正单据ID
     * @param serviceName 配置方案的类型
     * @param billName 单据实体，如：mm_purorderbill
     * @param billIdSet 单据ID
     * @param opName 变更操作，如：save、alter、submit、unsubmit、audit、unaudit、deletestockin
     * @return 返回单据ID
     */
    public static Set<Object> getReserveReplaceRealIdSet(String serviceName,String billName, Set<Object> billIdSet, String opName) {
        return ReserveReplaceHelper.getReserveReplaceRealIdSet( serviceName, billName, billIdSet, opName);
    }
    /**
     * 处理入库（出库）中的库存和库存预留数据转移
     * @param args 更新参数
     */
    public static void dealStockInfo(BalanceUpdateArgs args) {
        // The try-with-resources closes the trace span on every exit, including the several early
        // returns below.
        try(TraceSpan batchSpan = Tracer.create(ReserveReplaceService.class.getSimpleName(), "dealStockInfo")) {
            UpdateCtx ctx = args.getCtx();
            Set<Object> billIdSet = ctx.getBillIds();
            String entityNumber = ctx.getEntityNumber();
            DynamicObject serviceCfg = ReserveServiceCfgFilterHelper.ReserveServiceDynamic(entityNumber, REPLACE_SERVICE_NAME);
            // The operation is wrapped in commas so indexOf matches a whole name in the configured
            // comma-separated list; for example ",audit," is not found inside ",unaudit,". This
            // only works if the configured value carries a comma on each side of every name.
            String op = StringUtils.join(new String[]{",", ctx.getOp(), ","});
            // Bills without a ReserveReplace service configuration, or whose current operation is
            // not listed in it, are left untouched.
            if (serviceCfg == null) {
                return;
            } else if (serviceCfg.getString("billoperation").indexOf(op) < 0) {
                return;
            }
            UpdateRule rule = args.getRule();
            String entryName = rule.getEntryName();
            BalanceTB balanceTB = rule.getBalanceTB();
            String balFormId = balanceTB.getName();
            // An empty bill id set returns before the transfer-type query is made.
            if (billIdSet.isEmpty()){
                return;
            }
            // Keyed by transfer type. In each value, element 0 is the set of bill ids to handle;
            // for type "4", elements 1 and 2 are later read as bill field names by
            // saveOutDataByRule.
            Map<String, Object[]> transTypeMap = ReserveServiceCfgFilterHelper.getTransType(REPLACE_SERVICE_NAME, entityNumber, ctx.getOp(), billIdSet);
            if(transTypeMap.size() == 0){
                return;
            }

            for(Map.Entry<String, Object[]> entry: transTypeMap.entrySet()) {
                String transType = entry.getKey();
                Object[] objArray = entry.getValue();
                /**真实需要处理单据ID*/
                @SuppressWarnings("unchecked")
                Set<Object> realBillIdSet = (Set<Object>)objArray[0];

                // Type "1" only converts predicted records (planned reserve to actual reserve).
                // Every other type goes through the in/out split below.
                if ("1".equals(transType)) {
                    ReserveReplaceHelper.replacePredictRecord(args,realBillIdSet);//计划预留转实际预留
                } else {
                    // Downstream code reads this thread-local marker. It is overwritten with
                    // "replaceinlock" or "replaceout" before each phase, so whichever phase runs
                    // last leaves its value behind.
                    ThreadCache.put("ReserveOpType", "replace");

                    // 获取库存字段对应关系
                    Map<String, String> balColMap = ColsMapHelper.findBillColMaps(balFormId,"msmod_std_inv_field").getBalColMap();
                    /**对于配置类型（出库/入库）表单中的字段映射配置是否有缺失进行校验，必须要有（基本单位、基本数量）映射*/
                    mappingConfig(balColMap);
                    // 库存ID、物料、基本单位、计量单位、辅助单位
                    DataSet updateSet = args.getBalUpdatedInfo4ReserveTrans(Arrays.asList("id", balColMap.get("materiel"), balColMap.get("baseunit"), "unit", "unit2nd"));
                    // This returns from the whole method, not just this loop pass, so any later
                    // entries of transTypeMap are not processed either.
                    if(null == updateSet || !updateSet.hasNext()){
                        return;
                    }
                    // Iterating a DataSet consumes it, so entry ids are gathered from a copy and
                    // updateSet stays intact for the outbound filter further down.
                    DataSet updateSetCopy = updateSet.copy();
                    Set<Object> entryIds = new HashSet<>(1024);
                    while(updateSetCopy.hasNext()){
                        Row row = updateSetCopy.next();
                        entryIds.add(row.getLong("entryid"));
                    }

                    //入库处理
                    DataSet inSet = updateSet.copy().filter(StringUtils.join(new String[]{balColMap.get("baseqty"), ">0"}));
                    // dealStockInData fills this set with the entries it handled. The outbound
                    // filter then excludes them, so one entry is never treated as both in and out.
                    Set<Object> inEntryIds = new HashSet<>(1024);
                    if(inSet != null && inSet.hasNext()){
                        ThreadCache.put("ReserveOpType", "replaceinlock");
                        dealStockInData(entityNumber, balanceTB, realBillIdSet, balColMap, inSet, inEntryIds, entryName);
                    }
                    //出库处理
                    DataSet outSet = updateSet.filter( getStockOutFilter(balColMap, inEntryIds));
                    if(outSet != null && outSet.hasNext()) {
                        ThreadCache.put("ReserveOpType", "replaceout");
                        //根据入库数据，进行出库转换预留
                        dealStockOutData(args, realBillIdSet, entryIds, entityNumber, entryName, balanceTB, balFormId, balColMap, inEntryIds, outSet, entry);
                    }
                }
            }
        }
    }

    /**
     * Collects every required mapping key that is missing and reports them together in one
     * exception. If both are missing, the message lists "baseunit,baseqty".
     */
    private static void mappingConfig(Map<String, String> balColMap) {
        List<String> mustSetFieldList = Arrays.asList("baseunit","baseqty");
        StringBuilder sb = new StringBuilder();
        for (String field : mustSetFieldList) {
            if(balColMap.get(field) == null){
                sb.append(field).append(",");
            }
        }
        if(sb.length() > 0){
            // Drops the trailing comma left by the loop.
            sb.deleteCharAt(sb.length() - 1);
            throw new KDBizException(String.format(ResManager.loadKDString("预留转移失败，%1$s没有配置，请检查预留供应对象的预留映射配置（预留供应模型）。", "ReserveService_10", "mpscmm-mscommon-reserve", new Object[0]), sb));
        }
    }

    /**
     * 处理出库数据
     * @param args 更新参数
     * @param billIdSet 需要处理的单据ID
     * @param entityNumber 单据实体编码
     * @param balanceTB 库存核算实体
     * @param balFormId 库存核算实体ID
     * @param balColMap 参数中的库存（出库）字段对照
     */
    private static void dealStockOutData(BalanceUpdateArgs args, Set<Object> billIdSet, Set<Object> entryIds, String entityNumber, String entryName, BalanceTB balanceTB, String balFormId,
                          Map<String, String> balColMap, Set<Object> inEntryIds, DataSet outSet, Map.Entry<String, Object[]> entry) {
        String transType = entry.getKey();
        // Every record query selects the balance key under the alias invId. For the aggregate
        // balance that key is aggregateid, otherwise it is bal_id.
        String invIdSel = "bal_id as invId,";
        // Only records that still hold a positive base quantity can give quantity away.
        QFilter qtyF = new QFilter("base_qty", ">", BigDecimal.ZERO);
        if("msmod_reserveaggre".equals(balFormId)) {
            invIdSel = "aggregateid as invId,";
        } else {
            // For a real balance table, the record must also point at a balance row.
            // Aggregate-only records (bal_id 0) are allowed only when the balance is the
            // aggregate.
            qtyF = qtyF.and("bal_id", "!=", 0);
        }

        // Type "3" finds records from negative-stock balances, type "4" uses record ids stored on
        // the bill itself, and every other type follows trans-table and upstream-entry links. The
        // type "4" path does not receive qtyF and filters records only by id.
        if("3".equals(transType)){
            saveNoRelationOutData(args, entityNumber, balanceTB, balFormId, balColMap, outSet, qtyF, billIdSet);
        }
        else if("4".equals(transType)) {
            saveOutDataByRule(billIdSet, entityNumber, balanceTB, balFormId, balColMap, outSet, entry, invIdSel);
        }
        else {
            saveHaveRelationOutData(billIdSet, entryIds, entityNumber, entryName, balanceTB, balFormId, balColMap, inEntryIds, outSet, invIdSel, qtyF);
        }
    }

    /**
     * @param billIdSet 单据ID
     * @param entityNumber 出库单据主数据编码
     * @param balanceTB 库存实体核算
     * @param balFormId 库存字段name
     * @param balColMap 字段映射
     * @param outSet 出库数据集
     * @param entry 转换类型及其配置
     * @param invIdSel 库存ID查询字段
     */
    private static void saveOutDataByRule(Set<Object> billIdSet, String entityNumber, BalanceTB balanceTB, String balFormId,
                                          Map<String, String> balColMap, DataSet outSet, Map.Entry<String, Object[]> entry, String invIdSel) {
        Object[] objArray = entry.getValue();
        // Both configured field names must be present. Otherwise the bill gives no way to find its
        // records and nothing is done.
        if(objArray[1] != null && !"".equals(objArray[1]) && objArray[2] != null && !"".equals(objArray[2])){
            // 缓存出库单据行对应的预留ID
            Map<Long,Long> entryReserveIdMap = new HashMap<>(8);
            // 记录集ID
            Set<Long> recordIdSet = getRecordIdSet(billIdSet, entityNumber, objArray, entryReserveIdMap);
            if (recordIdSet == null ||  recordIdSet.size() == 0){
                return;
            }

            QFilter recordFilter = new QFilter("id", "in", recordIdSet);
            String selectCol = StringUtils.join(new String[]{invIdSel,"id,base_qty as reserve_base_qty,qty as reserve_qty," +
                             "qty2nd  as reserve_qty2nd,s_materiel,s_baseunit,s_unit,s_unit2nd," +
                             "aggregateid,bal_id,bal_obj,billentry_id"});//记录集的出库单据行ID
            DataSet recordDataSet = QueryServiceHelper.queryDataSet(ReserveReplaceService.class.getName(), "msmod_reserve_record", selectCol, recordFilter.toArray(), null);
            if(recordDataSet.hasNext()){
                List<Long> needReplaceStockId = new ArrayList<>(1024);//需要转换预留的库存ID
                // This consumes outSet and builds the outbound models keyed by entry id.
                // needReplaceStockId is filled as a side effect.
                Map<Long, Set<ReserveReplaceBalRecordModel>> balModelMap = getEntryBalRecordMap(outSet, balFormId, balColMap, needReplaceStockId);

                // Any "out" op rows already written for these bills mark records that were handled
                // earlier. Those records are skipped below, so repeating the operation does not
                // move the same quantity twice.
                QFilter qFilter = new QFilter("billid", "in", billIdSet);
                qFilter = qFilter.and("outorinflag","=","out");
                StringBuilder selectColSb = new StringBuilder();
                selectColSb.append("recordid").append(',').append("baseqty")
                        .append(',').append("entryid");
                DynamicObjectCollection exitOutOp = QueryServiceHelper.query("saveNoRelationOutData", "msmod_reservereplace_op",
                        selectColSb.toString(), qFilter.toArray(),null);
                Map<Long,Integer> exitOutMap = new HashMap<>(exitOutOp.size());
                Map<Long,BigDecimal> hasDealEntryMap = new HashMap<>(exitOutOp.size());
                // Every earlier op row for these bills adds its record id to exitOutMap, whatever
                // its status.
                for(DynamicObject op : exitOutOp){
                    exitOutMap.put(op.getLong("recordid"),1);

                    BigDecimal baseQty = op.getBigDecimal("baseqty");
                    long entryId = op.getLong("entryid");
                    if(hasDealEntryMap.get(entryId) == null){
                        hasDealEntryMap.put(entryId,baseQty);
                    }else{
                        hasDealEntryMap.put(entryId,hasDealEntryMap.get(entryId).add(baseQty));
                    }
                }
                ConvRateContext conRate = new ConvRateContext();
                List<DynamicObject> opObjList = new ArrayList<>(1024);
                List<Object[]> recordParamList = new ArrayList<>(1024);
                List<String> tbLockFieldList = new ArrayList<>(8);
                String lockQtySql = "";

                // For the aggregate balance, the lock SQL is built for the real balance object
                // named in bal_obj of the first record, using that object's own field mapping. All
                // rows in this batch then use that one statement.
                if("msmod_reserveaggre".equals(balanceTB.getName())){
                    // The first row is read from a copy so recordDataSet still starts at its first
                    // row for the loop below.
                    String bal = recordDataSet.copy().next().getString("bal_obj");
                    String balTable = MetadataServiceHelper.getDataEntityType(bal).getAlias();
                    lockQtySql = ReserveReplaceHelper.getUpdateLockQtySql(balTable,bal,ColsMapHelper.findBillColMaps(bal,"msmod_std_inv_field").getBalColMap(),tbLockFieldList,"-");
                } else {
                    // The helper also fills tbLockFieldList. Its size later sets the length of
                    // each lock parameter array, so it must be filled before dealOneOutStock runs.
                    lockQtySql = getUpdateLockQtySql(balanceTB, balColMap, tbLockFieldList, "-");
                }
                List<Object[]> lockParamList = new ArrayList<>(1024);
                List<Object[]> lockAggParamList = new ArrayList<>(1024);
                List<DynamicObject> recordList = new ArrayList<>(1024);
                while(recordDataSet.hasNext()){
                    Row row = recordDataSet.next();
                    if(exitOutMap != null && exitOutMap.get(row.getLong("id")) != null){
                        continue;
                    }
                    // Null quantities count as zero, so a record without a quantity cannot satisfy
                    // any model.
                    BigDecimal reserveBaseQty = row.getBigDecimal("reserve_base_qty") == null? BigDecimal.ZERO:row.getBigDecimal("reserve_base_qty");
                    BigDecimal reserveQty = row.getBigDecimal("reserve_qty") == null? BigDecimal.ZERO:row.getBigDecimal("reserve_qty");
                    BigDecimal reserveQty2nd = row.getBigDecimal("reserve_qty2nd") == null? BigDecimal.ZERO:row.getBigDecimal("reserve_qty2nd");

                    // dealOneOutStock writes the remaining quantities back into this array after
                    // each model it serves.
                    BigDecimal[] qtyArray = new BigDecimal[3];
                    qtyArray[0] = reserveBaseQty;
                    qtyArray[1] = reserveQty;
                    qtyArray[2] = reserveQty2nd;

                    // The entry id comes from the bill's own field, not from the record, so each
                    // record is matched only against the outbound models of the entry that stored
                    // its id.
                    List<DynamicObject> list = dealOneOutStock(entityNumber, balanceTB, balColMap,balModelMap, conRate, opObjList,
                            recordParamList, tbLockFieldList, lockParamList, lockAggParamList, row,entryReserveIdMap.get(row.getLong("id")), qtyArray);
                    recordList.addAll(list);
                }
                // Writes happen in this order: op rows are saved, record quantities are reduced,
                // balance lock columns are reduced, then aggregate lock columns are reduced. Each
                // step is skipped when it has nothing to do.
                if(opObjList.size() > 0){
                    SaveServiceHelper.save(opObjList.toArray(new DynamicObject[opObjList.size()]));
                }
                if(recordParamList.size() > 0){
                    // Each parameter array is {base, qty, qty2nd, record id}, matching the
                    // placeholders, so the moved amount leaves the source record.
                    String updateOldRecordSql = "update t_msmod_reserverecord set f_base_qty = f_base_qty - ?,f_qty = f_qty - ?,f_qty2nd = f_qty2nd - ? where fid = ?";
                    DB.executeBatch(scmRoute, updateOldRecordSql, BalanceHelper.sortSqlParamList(recordParamList));
                }
                if(lockParamList.size() > 0){
                    DB.executeBatch(balanceTB.getDbRoute(), lockQtySql, BalanceHelper.sortSqlParamList(lockParamList));
                }
                if(lockAggParamList.size() > 0){
                    String lockAggQtySql = "update t_msmod_reserveaggregate_a set flockbaseqty =flockbaseqty-?, flockqty =flockqty-?,flockqty2nd =flockqty2nd-? where fid=?";
                    DB.executeBatch(scmRoute, lockAggQtySql, BalanceHelper.sortSqlParamList(lockAggParamList));
                }
                // Logs one entry per moved portion collected by dealOneOutStock, marked with the
                // flag value true.
                ReserveOpLogHelper.createNewLogByRecord(recordList,true);
            }
        }
    }

    /**
     * Reads the two configured fields from each bill row. The reserve field holds record ids
     * separated by commas; for example "101,102" on entry 7 yields ids {101,102} and map entries
     * 101→7 and 102→7.
     */
    private static Set<Long> getRecordIdSet(Set<Object> billIdSet, String entityNumber, Object[] objArray,
                                            Map<Long, Long> entryReserveIdMap) {
        // 缓存出库单据的预留字段
        String reserveIdFlag = (String) objArray[1];
        // 出库单据行ID字段
        String entryIdFlag= (String) objArray[2];
        StringBuilder sb = new StringBuilder();
        sb.append(reserveIdFlag).append(" as reserveId ")// 缓存出库单据的预留ID，根据需要起别名，避免和其他字段冲突
                .append(",").append(entryIdFlag).append(" as entryId");// 出库单据行ID
        QFilter outBillFilter = new QFilter("id","in",billIdSet);
        DynamicObjectCollection outBillCol = QueryServiceHelper.query(entityNumber,sb.toString(), outBillFilter.toArray());
        StringBuilder errSb = new StringBuilder();
        Set<Long> recordIdSet = new HashSet<>(1024);
        for(DynamicObject obj : outBillCol){
            try {
                // Rows missing either value are skipped instead of failing the batch.
                if(obj.getString("reserveId") == null || obj.getString("entryId") == null){
                    // 跳过空数据的单据
                    continue;
                }
                String reserveIdString = obj.getString("reserveId");
                String[] reserveIdArray = reserveIdString.split(",");
                for(String id : reserveIdArray){
                    // A value that does not parse (for example an empty piece between commas)
                    // throws. Ids parsed earlier in the same row stay in the set, and the error is
                    // only logged.
                    long recordId = Long.parseLong(id);
                    recordIdSet.add(recordId);
                    entryReserveIdMap.put(recordId,obj.getLong("entryId"));
                }
            }catch (Exception e){
                errSb.append("==reserveId or entryId is illegal==").append(e.getMessage());
            }
        }
        // Parse errors are written at info level and the ids that did parse are still returned.
        if(errSb.length() > 0){
            logger.info(errSb.toString());
        }
        return recordIdSet;
    }

    /**
     * 有关联关系情况下的出库(包括关联组织（配置了出库主体）)
     * @param billIdSet 单据ID
     * @param entryIds 单据行ID
     * @param entityNumber 单据实体
     * @param balanceTB 库存实体
     * @param balFormId 库存实体名称
     * @param balColMap 物料等字段映射
     * @param inEntryIds 已处理的入库ID
     * @param outSet 出库数据集
     */
    private static void saveHaveRelationOutData(Set<Object> billIdSet, Set<Object> entryIds, String entityNumber, String entryName, BalanceTB balanceTB,
                                 String balFormId, Map<String, String> balColMap, Set<Object> inEntryIds, DataSet outSet, String invIdSel, QFilter qtyF) {

        // Outbound entries are all updated entries minus those already handled as inbound.
        Set<Object> outEntryIDSet = new HashSet<>(1024);
        outEntryIDSet.addAll(entryIds);
        outEntryIDSet.removeAll(inEntryIds);//出库
        // The keys of this map are treated below as this bill's entry ids, and each value as the
        // entry ids linked to that key.
        Map<Object, List<Object>> bOTPEntryIdMap = ReserveHelper.getBotpUpPath4EntryId(entityNumber, entryName, outEntryIDSet.toArray(new Long[outEntryIDSet.size()]), billIdSet.toArray(new Long[billIdSet.size()]));

        // Records can sit on the outbound entry itself or on a linked entry, so both kinds of id
        // are searched.
        Set<Object> allEntryIdSet = new HashSet<>(1024);
        for(Map.Entry<Object, List<Object>> entry : bOTPEntryIdMap.entrySet()){
            allEntryIdSet.add(entry.getKey());
            allEntryIdSet.addAll(entry.getValue());
        }

        // This filter is only used as-is in the branch with no trans rows. The trans branch
        // replaces it.
        QFilter idF = new QFilter("billentry_id","in",allEntryIdSet);
        idF = idF.and("ispredict","!=","1");

        // With no entries to look at, nothing is queried and nothing changes.
        if(allEntryIdSet.size() > 0){
            // 初始化需要转换预留的库存ID和库存预留转移对象(存在多单一的情况)
            List<Long> needReplaceStockId = new ArrayList<>(1024);
            // Consumes outSet, builds the outbound models keyed by entry id, and fills
            // needReplaceStockId with their balance ids.
            Map<Long, Set<ReserveReplaceBalRecordModel>> balModelMap = getEntryBalRecordMap(outSet, balFormId, balColMap, needReplaceStockId);

            // 反推锁定时记录的入库对象中的预留转移记录
            QFilter transFilter = new QFilter("billentryid", "in", allEntryIdSet);// 这里billentry_id实际上是转换表中的billentryid
            // Trans rows written when stock came in link each converted record (afrecordid) to its
            // entry and to the balance or aggregate row it was locked on.
            DataSet transDataSet = QueryServiceHelper.queryDataSet(DefaultDataReader.class.getName(), "msmod_reservetrans",
                    "afrecordid,billentryid  as billentry_id,invid as inInvId,baltablename", new QFilter[]{transFilter}, null);
            if(transDataSet != null && transDataSet.hasNext()){ // 转换数据存在
                Set<Long> recordSet = new HashSet<>(1024);

                List<Long> invIdList = new ArrayList<>(1024);
                List<Long> aggIdList = new ArrayList<>(1024);
                Map<Long,List<Long>> invRecordMap = new HashMap<>(1024);
                DataSet transDataSetCopy = transDataSet.copy();
                // Each trans row is sorted by the table its invid belongs to: aggregate ids go to
                // aggIdList, balance ids to invIdList. invRecordMap groups the converted record
                // ids under that invid.
                while(transDataSetCopy.hasNext()){
                    Row row = transDataSetCopy.next();
                    long invId = row.getLong("inInvId");
                    if("t_msmod_reserveaggregate".equals(row.getString("baltablename"))){
                        aggIdList.add(invId);
                    }else{
                        invIdList.add(invId);
                    }
                    List<Long> afIdList = invRecordMap.get(invId);
                    if(afIdList == null){
                        afIdList = new ArrayList<>(8);
                    }
                    afIdList.add(row.getLong("afrecordid"));
                    invRecordMap.put(invId,afIdList);
                }

                List<Long> noTransIdList = new ArrayList<>(1024);
                // When the outbound balance is the aggregate, needReplaceStockId holds aggregate
                // ids. A match comes either directly from aggIdList, or through aggInvMap, which
                // is read as inbound balance id → aggregate id.
                if("msmod_reserveaggre".equals(balFormId)){
                    QFilter aggFilter = new QFilter("id","in",needReplaceStockId);
                    Map<Long,Long> aggInvMap = ReserveReplaceHelper.getAggInvMap("im_inv_realbalance",invIdList,aggFilter.toArray());
                    for(long outAggId : needReplaceStockId){
                        if(aggIdList.contains(outAggId)){ // 如果在已转放入汇总id中存在
                            // Every id in aggIdList was also put into invRecordMap, so this lookup
                            // finds a list.
                            recordSet.addAll(invRecordMap.get(outAggId));
                        }
                        else{
                            boolean isFind = false;
                            for(Map.Entry<Long,Long> entry : aggInvMap.entrySet()){
                                if(outAggId == entry.getValue()){ // 在入库库存汇总ID中找到了汇总ID
                                    recordSet.addAll(invRecordMap.get(entry.getKey()));
                                    isFind = true;
                                }
                            }
                            // Aggregate ids with no trans link at all are queried again later by
                            // entry and aggregate id.
                            if(!isFind){ // 无法在入库转换记录中找到，后续按单据行重新查询
                                noTransIdList.add(outAggId);
                            }
                        }
                    }
                }else{
                    // For a real balance, aggInvMap is read as outbound balance id → a second id.
                    // That second id is tried in invRecordMap when the balance id itself has no
                    // trans rows.
                    Map<Long,Long> aggInvMap = ReserveReplaceHelper.getAggInvMap(balFormId,needReplaceStockId,null);
                    for(long id : needReplaceStockId){
                        if(invRecordMap.get(id) != null){
                            recordSet.addAll(invRecordMap.get(id));
                        }
                        else if(invRecordMap.get(aggInvMap.get(id)) != null){
                            recordSet.addAll(invRecordMap.get(aggInvMap.get(id)));
                        }else{
                            noTransIdList.add(id);
                        }
                    }
                }
                // Only records reached through trans links, and not predicted, are used. The
                // earlier entry-based idF is discarded.
                idF = new QFilter("id", "in",recordSet);
                idF = idF.and("ispredict","!=","1");
                String selectCol = StringUtils.join(new String[]{invIdSel,"id,base_qty as reserve_base_qty,qty as reserve_qty,qty2nd  as reserve_qty2nd,s_materiel,s_baseunit,s_unit,s_unit2nd,aggregateid,bal_id,bal_obj"});
                // Newest records come first, so the latest converted reserves are consumed first.
                DataSet recordDataSet = QueryServiceHelper.queryDataSet(DefaultDataReader.class.getName(), "msmod_reserve_record", selectCol, new QFilter[]{idF,qtyF}, "updatedate desc");

                // The join adds the trans row's billentry_id, which this query does not select.
                // saveOutStockData needs that column as its key.
                recordDataSet = recordDataSet.join(transDataSet).on("id","afrecordid")
                        .select(recordDataSet.getRowMeta().getFieldNames(), transDataSet.getRowMeta().getFieldNames())
                        .finish();
                if(recordDataSet.hasNext()){
                    saveOutStockData(entityNumber, balanceTB, balColMap, balModelMap, recordDataSet,"billentry_id",bOTPEntryIdMap,billIdSet);
                }
                // Ids without any trans link fall back to a direct search by entry and balance or
                // aggregate id, oldest records first.
                if(noTransIdList.size() > 0){
                    idF = new QFilter("billentry_id","in",allEntryIdSet);
                    idF = idF.and("ispredict","!=","1");
                    if("msmod_reserveaggre".equals(balFormId)){
                        idF = idF.and("aggregateid","in",needReplaceStockId);
                    }
                    else{
                        idF = idF.and("bal_id","in",needReplaceStockId);
                    }
                    String selectCol2 = StringUtils.join(new String[]{invIdSel,"id,base_qty as reserve_base_qty,qty as reserve_qty,qty2nd  as reserve_qty2nd,s_materiel,s_baseunit,s_unit,s_unit2nd,aggregateid,bal_id,bal_obj,billentry_id"});
                    recordDataSet = QueryServiceHelper.queryDataSet(DefaultDataReader.class.getName(), "msmod_reserve_record", selectCol2, new QFilter[]{idF,qtyF}, "updatedate");

                    if(recordDataSet.hasNext()){
                        saveOutStockData(entityNumber, balanceTB, balColMap, balModelMap, recordDataSet, "billentry_id", bOTPEntryIdMap, billIdSet);
                    }
                }
            }else{
                // With no trans rows at all, records are searched directly on the linked entries
                // and the outbound balance or aggregate ids.
                if("msmod_reserveaggre".equals(balFormId)){
                    idF = idF.and("aggregateid","in",needReplaceStockId);
                }else{
                    idF = idF.and("bal_id","in",needReplaceStockId);
                }

                String selectCol = StringUtils.join(new String[]{invIdSel,"id,base_qty as reserve_base_qty,qty as reserve_qty,qty2nd  as reserve_qty2nd,s_materiel,s_baseunit,s_unit,s_unit2nd,aggregateid,bal_id,bal_obj,billentry_id"});
                DataSet recordDataSet = QueryServiceHelper.queryDataSet(DefaultDataReader.class.getName(), "msmod_reserve_record", selectCol, new QFilter[]{idF,qtyF}, "updatedate");

                if(recordDataSet.hasNext()){
                    saveOutStockData(entityNumber, balanceTB, balColMap, balModelMap, recordDataSet, "billentry_id", bOTPEntryIdMap, billIdSet);
                }

            }
        }
    }

    /**
     * 无关联关系（无转换关系）出库数据
     * @param args 更新参数
     * @param entityNumber 单据实体
     * @param balanceTB 核算实体
     * @param balFormId 库存实体名称
     * @param balColMap 物料等字段映射
     * @param outSet 出库数据集
     */
    private static void saveNoRelationOutData(BalanceUpdateArgs args, String entityNumber, BalanceTB balanceTB, String balFormId,
                                               Map<String, String> balColMap, DataSet outSet, QFilter qtyF, Set<Object> billIdSet) {
        // This path is driven by negative availability instead of bill links. Only balances where
        // the lock now exceeds the stock are considered.
        DataSet balData = args.getBalData4NegativeCheck(SELECT_COLS);
        // Adds available quantity as stock minus lock for each unit. For example, baseqty 5 with
        // lockbaseqty 8 gives fbaseqty -3.
        balData = balData.addFields(new String[]{"baseqty-lockbaseqty", "qty-lockqty", "qty2nd-lockqty2nd"}, new String[]{"fbaseqty", "fqty", "fqty2nd"});
        balData = balData.select(new String[]{"id as fid", "keycol as fkeycol", "warehouse as fwarehouseid", "material as fmaterialid", "org as forgid", "fbaseqty", "fqty", "fqty2nd", "baseqty as fendbaseqty", "qty as fendqty", "qty2nd as fendqty2nd", "lockbaseqty", "lockqty", "lockqty2nd"});
        // Keeps balances whose available quantity is negative while the stock itself is not. In
        // the example above, fbaseqty -3 with fendbaseqty 5 is kept; a balance with baseqty -2 is
        // dropped.
        balData = balData.filter("fbaseqty<0 and fendbaseqty>=0");//存在负库存
        if (!balData.hasNext()){
            return;
        }
        // Pairs each outbound row with its over-locked balance by balance id. Outbound rows on
        // balances that are still fine drop out here.
        DataSet dataSet = outSet.copy().join(balData).on("id", "fid").select(new String[]{"entryid","billid", "baseqty", "qty", "qty2nd", balColMap.get("materiel"), balColMap.get("baseunit"),
                        "unit", "ENTRYSEQ", "BILLNO" }, balData.getRowMeta().getFieldNames()).finish();
        if(!dataSet.hasNext()){
            return;
        }

        Set<Object> needReplaceStockId = new HashSet<>(1024);
        Map<Long, Set<ReserveReplaceBalRecordModel>> outBalMap = new HashMap<>(1024);
        DataSet dataSetCopy = dataSet.copy();

        boolean hasBillNo = isHasBillNo(dataSetCopy);
        // Here the model map is keyed by balance id (fid), not entry id. That is why
        // saveOutStockData is later called with keyName "invId".
        while(dataSetCopy.hasNext()){
            Row row = dataSetCopy.next();
            long invId = row.getLong("fid");
            needReplaceStockId.add(row.getLong("fid"));
            Set<ReserveReplaceBalRecordModel> modelList = outBalMap.get(invId);
            if(modelList == null){
                modelList = new HashSet<>(1024);
            }
            // getBalRecordModel caps each model at the shortage, so only the over-locked part is
            // moved.
            modelList.add(getBalRecordModel(balFormId, balColMap, row, hasBillNo));
            outBalMap.put(invId, modelList);
        }

        QFilter recordFilter = new QFilter("bal_id","in",needReplaceStockId);
        String invIdSel = "bal_id as invId,";
        // The rule's balance number decides whether records are matched by aggregate id or by
        // balance id.
        if("msmod_reserveaggre".equals(args.getRule().getBalanceNo())){
            recordFilter = new QFilter("aggregateid","in",needReplaceStockId);
            invIdSel = "aggregateid as invId,";
        }
        recordFilter = recordFilter.and("ispredict","!=","1");
        String selectCol = StringUtils.join(new String[]{invIdSel,"id,base_qty as reserve_base_qty,qty as reserve_qty,qty2nd  as reserve_qty2nd,s_materiel," +
                "s_baseunit,s_unit,s_unit2nd,aggregateid,bal_id,bal_obj"});

        // This sort fixes the order in which records are consumed: balance-linked records by
        // descending bal_id, then aggregate, then oldest update first.
        DataSet noRelateDataSet = QueryServiceHelper.queryDataSet(DefaultDataReader.class.getName(), "msmod_reserve_record", selectCol, new QFilter[]{recordFilter,qtyF}, "bal_id desc,aggregateid,updatedate");

        if(noRelateDataSet.hasNext()){
            // No link map is passed, so each record is charged against the models of its own
            // invId.
            saveOutStockData(entityNumber, balanceTB, balColMap, outBalMap, noRelateDataSet, "invId", null, billIdSet);
        }
    }

    /**
     * Builds one outbound model from a negative-stock row. The quantity to move is the smaller of
     * the shortage and the outbound quantity, both as absolute values.
     */
    private static ReserveReplaceBalRecordModel getBalRecordModel(String balFormId, Map<String, String> balColMap, Row row, boolean hasBillNo) {

        ReserveReplaceBalRecordModel balRecordModel = new ReserveReplaceBalRecordModel();
        balRecordModel.setBalFormId(balFormId);
        balRecordModel.setBalId(row.getLong("fid"));
        balRecordModel.setBillId(row.getLong("billid"));
        balRecordModel.setEntryId(row.getLong("entryid"));
        if(hasBillNo){
            balRecordModel.setBillEntrySeq(row.getLong("entryseq"));
            balRecordModel.setBillNo(row.getString("billno"));
        }
        BigDecimal fBaseQty = row.getBigDecimal("fbaseqty") == null ? BigDecimal.ZERO : row.getBigDecimal("fbaseqty");//可用（锁定）数量
        BigDecimal baseQty = row.getBigDecimal("baseqty") == null ? BigDecimal.ZERO : row.getBigDecimal("baseqty");//出库基本数量
        // Example: fbaseqty -3 with outbound baseqty -5 gives 3, so only the 3 units locked beyond
        // stock are moved; with outbound -2 it gives 2.
        baseQty = fBaseQty.abs().min(baseQty.abs());

        BigDecimal qty = BigDecimal.ZERO;
        BigDecimal qty2nd = BigDecimal.ZERO;
        // Unit and second-unit quantities are capped the same way, but only when those columns are
        // mapped; otherwise they stay zero.
        if(balColMap.get("qty") != null){
            BigDecimal fQty = row.getBigDecimal("fqty") == null ? BigDecimal.ZERO : row.getBigDecimal("fqty");
            qty = row.getBigDecimal("qty") == null ? BigDecimal.ZERO : row.getBigDecimal("qty");
            qty = fQty.abs().min(qty.abs());
        }
        if(balColMap.get("qty2nd") != null){
            BigDecimal fQty2nd = row.getBigDecimal("fqty2nd") == null ? BigDecimal.ZERO : row.getBigDecimal("fqty2nd");
            qty2nd = row.getBigDecimal("qty2nd") == null ? BigDecimal.ZERO : row.getBigDecimal("qty2nd");
            qty2nd = fQty2nd.abs().min(qty2nd.abs());
        }
        balRecordModel.setBaseQty(baseQty);
        balRecordModel.setQty(qty);
        balRecordModel.setQty2nd(qty2nd);

        balRecordModel.setMaterialId(row.getLong("fmaterialid"));
        // The total keeps the full outbound quantity, while the base quantity set above is the
        // capped amount still to move.
        balRecordModel.setTotalBaseQty(row.getBigDecimal("baseqty") == null ? BigDecimal.ZERO : row.getBigDecimal("baseqty").abs());
        balRecordModel.setMaterialId(row.getLong(balColMap.get("materiel")));
        balRecordModel.setBaseUnitId(row.getLong(balColMap.get("baseunit")));
        balRecordModel.setUnitId(row.getLong("unit"));
        return balRecordModel;
    }

    /**
     * 出库预留转移处理
     * @param entityNumber 单据实体
     * @param balanceTB 核算实体
     * @param balColMap 实际字段映射，用于更新锁定数量
     * @param outBalMap 库存预留转移参数
     * @param reserveRecordDataSet 预留记录数据集
     * @param keyName 预留记录中用于匹配出库数据的字段
     * @param bOTPEntryIdMap 单据行与上游单据行的对应关系
     * @param billIdSet 单据ID
     */
    private static void saveOutStockData(String entityNumber, BalanceTB balanceTB,  Map<String, String> balColMap,
                                         Map<Long, Set<ReserveReplaceBalRecordModel>> outBalMap, DataSet reserveRecordDataSet, String keyName,
                                         Map<Object, List<Object>> bOTPEntryIdMap, Set<Object> billIdSet) {
        // Finds records already moved by earlier "out" op rows for these bills, and sums the base
        // quantity already moved per entry.
        QFilter qFilter = new QFilter("billid", "in", billIdSet);
        qFilter = qFilter.and("outorinflag","=","out");
        StringBuilder selectColSb = new StringBuilder();
        selectColSb.append("recordid").append(',').append("baseqty")
                .append(',').append("entryid");
        DynamicObjectCollection exitOutOp = QueryServiceHelper.query("saveNoRelationOutData", "msmod_reservereplace_op",
                selectColSb.toString(), qFilter.toArray(),null);
        Map<Long,Integer> exitOutMap = new HashMap<>(exitOutOp.size());
        Map<Long,BigDecimal> hasDealEntryMap = new HashMap<>(exitOutOp.size());
        for(DynamicObject op : exitOutOp){
            exitOutMap.put(op.getLong("recordid"),1);

            BigDecimal baseQty = op.getBigDecimal("baseqty");
            long entryId = op.getLong("entryid");
            // The sums are kept per entry; for example, two earlier rows of 3 and 2 on entry 40
            // give 5.
            if(hasDealEntryMap.get(entryId) == null){
                hasDealEntryMap.put(entryId,baseQty);
            }else{
                hasDealEntryMap.put(entryId,hasDealEntryMap.get(entryId).add(baseQty));
            }
        }
        ConvRateContext conRate = new ConvRateContext();
        List<DynamicObject> opObjList = new ArrayList<>(1024);
        List<Object[]> recordParamList = new ArrayList<>(1024);
        List<String> tbLockFieldList = new ArrayList<>(8);
        String lockQtySql = "";
        // For the aggregate balance, the lock SQL targets the real balance object of the first
        // record, as in saveOutDataByRule.
        if("msmod_reserveaggre".equals(balanceTB.getName())){
            String bal = reserveRecordDataSet.copy().next().getString("bal_obj");
            String balTable = MetadataServiceHelper.getDataEntityType(bal).getAlias();
            lockQtySql = ReserveReplaceHelper.getUpdateLockQtySql(balTable,bal,ColsMapHelper.findBillColMaps(bal,"msmod_std_inv_field").getBalColMap(),tbLockFieldList,"-");
        } else {
            lockQtySql = getUpdateLockQtySql(balanceTB, balColMap, tbLockFieldList, "-");
        }
        List<Object[]> lockParamList = new ArrayList<>(1024);
        List<Object[]> lockAggParamList = new ArrayList<>(1024);
        List<DynamicObject> recordList = new ArrayList<>(1024);
        while(reserveRecordDataSet.hasNext()){
            Row row = reserveRecordDataSet.next();
            // Records already moved in an earlier run are skipped.
            if(exitOutMap != null && exitOutMap.get(row.getLong("id")) != null){
                continue;
            }
            // The column named by keyName is billentry_id on the linked paths and invId on the
            // negative-stock path.
            long recordEntryId = row.getLong(keyName);
            BigDecimal reserveBaseQty = row.getBigDecimal("reserve_base_qty") == null? BigDecimal.ZERO:row.getBigDecimal("reserve_base_qty");
            BigDecimal reserveQty = row.getBigDecimal("reserve_qty") == null? BigDecimal.ZERO:row.getBigDecimal("reserve_qty");
            BigDecimal reserveQty2nd = row.getBigDecimal("reserve_qty2nd") == null? BigDecimal.ZERO:row.getBigDecimal("reserve_qty2nd");
            BigDecimal[] qtyArray = new BigDecimal[3];
            qtyArray[0] = reserveBaseQty;
            qtyArray[1] = reserveQty;
            qtyArray[2] = reserveQty2nd;
            // With a link map, the record is offered to every outbound entry whose linked ids
            // contain the record's entry. Because qtyArray is shared, each later entry only sees
            // what is left of the record.
            if(bOTPEntryIdMap != null){
                for(Map.Entry<Object,List<Object>> entry : bOTPEntryIdMap.entrySet()){
                    if(entry.getValue().contains(recordEntryId)){
                        long realEntryId = (long)entry.getKey();
                        // Entries with no earlier moves are served directly.
                        if(hasDealEntryMap.get(realEntryId) == null){
                            recordList.addAll(dealOneOutStock(entityNumber, balanceTB, balColMap, outBalMap, conRate, opObjList,
                                    recordParamList, tbLockFieldList, lockParamList, lockAggParamList, row, realEntryId, qtyArray));
                        }else{
                            // For entries moved before, the record is skipped only if every
                            // model's remaining base quantity equals the amount already moved. For
                            // example, with 5 already moved and models holding 5 and 3, one of two
                            // matches, so the record is still used.
                            Set<ReserveReplaceBalRecordModel> outModelSet = outBalMap.get(realEntryId);
                            if(outModelSet == null){
                                continue;
                            }
                            BigDecimal dealBaseQty = hasDealEntryMap.get(realEntryId);
                            int isFindCount = 0;
                            for(ReserveReplaceBalRecordModel model : outModelSet){
                                if(model != null && model.getAvbBaseQty().compareTo(dealBaseQty) == 0){
                                    isFindCount ++;
                                }
                            }
                            if(isFindCount != outModelSet.size()){
                                recordList.addAll(dealOneOutStock(entityNumber, balanceTB, balColMap, outBalMap, conRate, opObjList,
                                        recordParamList, tbLockFieldList, lockParamList, lockAggParamList, row, realEntryId, qtyArray));
                            }
                        }
                    }
                }
            }else{
                // Without a link map, the key column value is itself the model key.
                recordList.addAll(dealOneOutStock(entityNumber, balanceTB, balColMap, outBalMap, conRate, opObjList,
                        recordParamList, tbLockFieldList, lockParamList, lockAggParamList, row, recordEntryId, qtyArray));
            }
        }
        // Writes happen in the same order as in saveOutDataByRule: op rows, record quantities,
        // balance locks, aggregate locks, then the log.
        if(opObjList.size() > 0){
            SaveServiceHelper.save(opObjList.toArray(new DynamicObject[opObjList.size()]));
        }
        if(recordParamList.size() > 0){
            String updateOldRecordSql = "update t_msmod_reserverecord set f_base_qty = f_base_qty - ?,f_qty = f_qty - ?,f_qty2nd = f_qty2nd - ? where fid = ?";
            DB.executeBatch(scmRoute, updateOldRecordSql, BalanceHelper.sortSqlParamList(recordParamList));
        }
        if(lockParamList.size() > 0){
            DB.executeBatch(balanceTB.getDbRoute(), lockQtySql, BalanceHelper.sortSqlParamList(lockParamList));
        }
        if(lockAggParamList.size() > 0){
            String lockAggQtySql = "update t_msmod_reserveaggregate_a set flockbaseqty =flockbaseqty-?, flockqty =flockqty-?,flockqty2nd =flockqty2nd-? where fid=?";
            DB.executeBatch(scmRoute, lockAggQtySql, BalanceHelper.sortSqlParamList(lockAggParamList));
        }
        ReserveOpLogHelper.createNewLogByRecord(recordList,true);
    }

    /**
     * 按出库数据依次将预留记录的数量转走，每次以出库待转数量与预留剩余数量中较小者为准。
     * @param entityNumber 单据实体
     * @param balanceTB 核算实体
     * @param balColMap 实际字段映射
     * @param outBalMap Map<entry_id,Set<库存预留转移参数>>
     * @param conRate 单位换算
     * @param opObjList 替换表参数
     * @param recordParamList 预留表参数
     * @param tbLockFieldList 锁定字段
     * @param lockParamList 主表参数
     * @param lockAggParamList 汇总表锁定数量
     * @param row 预留数据记录
     * @param entryId 单据行ID
     * @param qtyArray 预留基本数量、预留数量、预留辅助数量，处理后回写剩余数量
     * @return 用于记录日志的预留记录
     */
    private static List<DynamicObject> dealOneOutStock(String entityNumber, BalanceTB balanceTB,
                                                       Map<String, String> balColMap,Map<Long, Set<ReserveReplaceBalRecordModel>> outBalMap, ConvRateContext conRate,
                                                       List<DynamicObject> opObjList, List<Object[]> recordParamList, List<String> tbLockFieldList,
                                                       List<Object[]> lockParamList, List<Object[]> lockAggParamList, Row row, long entryId,
                                                       BigDecimal[] qtyArray) {
        Set<ReserveReplaceBalRecordModel> outModelSet = outBalMap.get(entryId);
        List<DynamicObject> recordList = new ArrayList<>(8);
        // A key with no outbound models produces no writes and an empty log list.
        if(outModelSet == null){
            return recordList;
        }

        BigDecimal reserveBaseQty = qtyArray[0];
        BigDecimal reserveQty = qtyArray[1];
        BigDecimal reserveQty2nd = qtyArray[2];

        // The models sit in a HashSet, so the order in which several models of one key are served
        // is not fixed.
        for(ReserveReplaceBalRecordModel replaceBalRecordModel : outModelSet){
            if(replaceBalRecordModel == null){
                continue;
            }
            BigDecimal needReplaceBaseQty = replaceBalRecordModel.getAvbBaseQty() == null? BigDecimal.ZERO : replaceBalRecordModel.getAvbBaseQty();
            BigDecimal needReplaceQty = replaceBalRecordModel.getAvbQty() == null? BigDecimal.ZERO : replaceBalRecordModel.getAvbQty();
            BigDecimal needReplaceQty2nd = replaceBalRecordModel.getAvbQty2nd() == null? BigDecimal.ZERO : replaceBalRecordModel.getAvbQty2nd();

            // Models that are already satisfied, and a record that is already empty, are skipped.
            // A record left at zero just passes through the rest of the loop.
            if(needReplaceBaseQty.compareTo(BigDecimal.ZERO) == 0 || reserveBaseQty.compareTo(BigDecimal.ZERO) == 0){
                continue;
            }

            BigDecimal actReplaceQty = BigDecimal.ZERO;
            BigDecimal actReplaceQty2nd = BigDecimal.ZERO;
            long materialId = replaceBalRecordModel.getMaterialId();
            long baseUnitId = replaceBalRecordModel.getBaseUnitId();
            long unitId = replaceBalRecordModel.getUnitId();
            BigDecimal actReplaceBaseQty;
            // When the model needs more than the record has, the whole record base quantity moves
            // and the model keeps the rest. For example, need 10 against reserve 4 moves 4 and
            // leaves the model needing 6.
            if(needReplaceBaseQty.compareTo(reserveBaseQty) > 0){
                actReplaceBaseQty = reserveBaseQty;//逻辑：预留拆分（以最小剩余数量为准）
                needReplaceBaseQty = needReplaceBaseQty.subtract(reserveBaseQty);
                if(reserveQty.compareTo(BigDecimal.ZERO) > 0){
                    // The unit quantity is derived from the moved base quantity through conRate
                    // and capped by what the record holds. The model's remaining unit need never
                    // goes below zero.
                    actReplaceQty = conRate.getSrcQty(actReplaceBaseQty,materialId,unitId,baseUnitId).min(reserveQty);//逻辑：预留拆分（以最小剩余数量为准）
                    needReplaceQty = needReplaceQty.subtract(actReplaceQty);
                    if(needReplaceQty.compareTo(BigDecimal.ZERO) < 0){
                        needReplaceQty = BigDecimal.ZERO;
                    }
                }
                // 辅助计量单位转移全部预留数量
                if(reserveQty2nd.compareTo(BigDecimal.ZERO) > 0){
                    actReplaceQty2nd = reserveQty2nd;
                    needReplaceQty2nd = needReplaceQty2nd.subtract(actReplaceQty2nd);
                    if(needReplaceQty2nd.compareTo(BigDecimal.ZERO) < 0){
                        needReplaceQty2nd = BigDecimal.ZERO;
                    }
                }
            }else{
                // When the record covers the need, exactly the need moves and the model is fully
                // served. For example, need 3 against reserve 4 moves 3 and leaves 1 on the record
                // for the next model.
                actReplaceBaseQty = needReplaceBaseQty;
                if(reserveQty.compareTo(BigDecimal.ZERO) > 0){
                    actReplaceQty = conRate.getSrcQty(actReplaceBaseQty,materialId,unitId,baseUnitId).min(reserveQty);
                }
                if(reserveQty2nd.compareTo(BigDecimal.ZERO) > 0){
                    // The second-unit quantity is the smaller of the model's need and the record's
                    // holding, with no unit conversion.
                    actReplaceQty2nd = needReplaceQty2nd .min(reserveQty2nd);
                }
                needReplaceBaseQty = BigDecimal.ZERO;
                needReplaceQty = BigDecimal.ZERO;
                needReplaceQty2nd = BigDecimal.ZERO;
            }
            // Models are shared objects stored in the caller's map, so writing the remaining need
            // back lets the next record serve only the rest.
            replaceBalRecordModel.setBaseQty(needReplaceBaseQty);
            replaceBalRecordModel.setQty(needReplaceQty);
            replaceBalRecordModel.setQty2nd(needReplaceQty2nd);
            reserveBaseQty = reserveBaseQty.subtract(actReplaceBaseQty);
            reserveQty = reserveQty.subtract(actReplaceQty);
            reserveQty2nd = reserveQty2nd.subtract(actReplaceQty2nd);

            // Writing the remaining quantities into the caller's array lets the same record keep
            // serving other entries.
            qtyArray[0] = reserveBaseQty;
            qtyArray[1] = reserveQty;
            qtyArray[2] = reserveQty2nd;

            String balName = balanceTB.getName();
            String balTableName = balanceTB.getTb();
            // On the aggregate balance, a record with no balance row (bal_id 0) is locked only on
            // the aggregate. It therefore updates only the record and the aggregate lock, never a
            // balance table.
            if("msmod_reserveaggre".equals(balName)){
                if(row.getLong("bal_id") == 0){
                    opObjList.add(buildOpDynamicObject(entityNumber,balName, balTableName, row, replaceBalRecordModel, actReplaceBaseQty, actReplaceQty, actReplaceQty2nd));
                    recordParamList.add(ReserveReplaceHelper.buildQtyParam(actReplaceBaseQty, actReplaceQty,actReplaceQty2nd,row.getLong("id")));
                    lockAggParamList.add(ReserveReplaceHelper.buildQtyParam(actReplaceBaseQty, actReplaceQty,actReplaceQty2nd,row.getLong("aggregateid")));
                    recordList.add(ReserveReplaceHelper.buildRecord4Log(entityNumber,row,entryId,replaceBalRecordModel,actReplaceBaseQty,actReplaceQty,actReplaceQty2nd,
                            "msmod_reserveaggre",row.getLong("aggregateid")));
                    continue;
                }else{
                    // Records tied to a real balance take that balance object's name and table for
                    // the op row and the log.
                    balName = row.getString("bal_obj");
                    balTableName = MetadataServiceHelper.getDataEntityType(balName).getAlias();
                }
            }
            opObjList.add(buildOpDynamicObject(entityNumber,balName, balTableName, row, replaceBalRecordModel, actReplaceBaseQty, actReplaceQty, actReplaceQty2nd));
            recordParamList.add(ReserveReplaceHelper.buildQtyParam(actReplaceBaseQty, actReplaceQty,actReplaceQty2nd,row.getLong("id")));
            // The parameter length depends on tbLockFieldList, which was filled when the lock SQL
            // was built. That is why the SQL must be built before this method is called.
            lockParamList.add(ReserveReplaceHelper.buildOutLockStockParam(balColMap, tbLockFieldList.size(), actReplaceBaseQty, actReplaceQty, actReplaceQty2nd, row.getLong("bal_id")));
            recordList.add(ReserveReplaceHelper.buildRecord4Log(entityNumber,row,entryId,replaceBalRecordModel,actReplaceBaseQty,actReplaceQty,actReplaceQty2nd,
                    balName,row.getLong("bal_id")));
            // The aggregate lock is also reduced when the balance is the aggregate or the
            // aggregate has been initialised. In that case a second log row is added for the
            // aggregate.
            if("msmod_reserveaggre".equals(balanceTB.getName())) {
                lockAggParamList.add(ReserveReplaceHelper.buildQtyParam(actReplaceBaseQty, actReplaceQty,actReplaceQty2nd,row.getLong("aggregateid")));
                recordList.add(ReserveReplaceHelper.buildRecord4Log(entityNumber,row,entryId,replaceBalRecordModel,actReplaceBaseQty,actReplaceQty,actReplaceQty2nd,
                        "msmod_reserveaggre",row.getLong("aggregateid")));
            }else if(ReserveAggregateHelper.isAggregateInit()){
                lockAggParamList.add(ReserveReplaceHelper.buildQtyParam(actReplaceBaseQty, actReplaceQty,actReplaceQty2nd,row.getLong("aggregateid")));
                recordList.add(ReserveReplaceHelper.buildRecord4Log(entityNumber,row,entryId,replaceBalRecordModel,actReplaceBaseQty,actReplaceQty,actReplaceQty2nd,
                        "msmod_reserveaggre",row.getLong("aggregateid")));
            }
        }
        return recordList;
    }

    /**
     * Maps a record's key to the entry whose linked ids contain it. When several entries contain
     * it, the last one visited wins; with no map the key is returned as-is.
     */
    private static long getEntryId(String keyName, Map<Object, List<Object>> bOTPEntryIdMap, Row row) {
        long entryId = row.getLong(keyName);
        if(bOTPEntryIdMap != null){
            for(Map.Entry<Object, List<Object>> entry : bOTPEntryIdMap.entrySet()) {
                if (entry.getValue().contains(entryId)) {
                    entryId = (long) entry.getKey();
                }
            }
        }
        return entryId;
    }

    private static DynamicObject buildOpDynamicObject(String entityNumber, String balName, String balTableName, Row row,
                                                      ReserveReplaceBalRecordModel replaceBalRecordModel, BigDecimal actReplaceBaseQty, BigDecimal actReplaceQty, BigDecimal actReplaceQty2nd) {
        // The op row records one moved portion. Its recordid is what later runs read to skip this
        // record, and its ONCOMMIT status is what the polling task commits.
        DynamicObject opObj = BusinessDataServiceHelper.newDynamicObject("msmod_reservereplace_op");
        opObj.set("billobj", entityNumber);
        opObj.set("billid", replaceBalRecordModel.getBillId());
        opObj.set("entryid", replaceBalRecordModel.getEntryId());
        opObj.set("billno",replaceBalRecordModel.getBillNo());
        opObj.set("billentryseq",replaceBalRecordModel.getBillEntrySeq());
        opObj.set("opstatus", ReplaceOpStatusEnum.ONCOMMIT);
        if("msmod_reserveaggre".equals(balName)){
            // The op row's invid points at the aggregate when the balance name is the aggregate,
            // otherwise at the record's balance row.
            opObj.set("invid",row.getLong("aggregateid"));
        }else {
            opObj.set("invid",row.getLong("bal_id"));//区分汇总，自定义核算实体ID
        }
        opObj.set("outorinflag", "out");
        opObj.set("baseqty", actReplaceBaseQty);
        opObj.set("qty", actReplaceQty);
        opObj.set("qty2nd", actReplaceQty2nd);
        opObj.set("recordid", row.getLong("id"));
        opObj.set("aggregateid", row.getLong("aggregateid"));
        opObj.set("balancename", balName);
        opObj.set("baltablename", balTableName);
        opObj.set("totalbaseqty",replaceBalRecordModel.getTotalBaseQty());
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        opObj.set("creater",userId);
        opObj.set("create_date",date);
        opObj.set("material", replaceBalRecordModel.getMaterialId());
        opObj.set("baseunit", replaceBalRecordModel.getBaseUnitId());
        opObj.set("unit", replaceBalRecordModel.getUnitId());
        return opObj;
    }

    /**
     * Maps each entry to its linked ids plus itself. For example, entry 5 with links [2,3] maps to
     * {2,3,5}; an entry with no links maps to {itself}.
     */
    private static Map<Object, Set<Object>> getBOTPSrcEntryMap(String formId, String entryKey, Set<Long> entryIds, Set<Long> billIdSet) {
        Map<Object, Set<Object>> srcEntryIdMap = new HashMap<>(16);
        Map<Object,List<Object>> botpUpPath4EntryId = ReserveHelper.getBotpUpPath4EntryId(formId,entryKey,entryIds.toArray(new Long[entryIds.size()]),billIdSet.toArray(new Long[billIdSet.size()]));
        for (Long entryId : entryIds) {
            Set<Object> srcEntryIds = new HashSet<>(16);
            List<Object> srcIds = botpUpPath4EntryId.get(entryId);
            if (srcIds != null) srcEntryIds.addAll(srcIds);
            srcEntryIds.add(entryId);
            srcEntryIdMap.put(entryId, srcEntryIds);
        }
        return srcEntryIdMap;
    }

    private static String getStockOutFilter(Map<String, String> balColMap, Set<Object> inEntryIds){
        StringBuilder outSb = new StringBuilder();
        outSb.append(balColMap.get("baseqty")).append("<0");
        StringBuilder idSb = new StringBuilder();
        for(Object id : inEntryIds){
            idSb.append(id).append(',');
        }
        // With no inbound entries, only the negative-quantity condition is used.
        if(idSb.length() > 0){
            outSb.append(" and entryid not in (").append(idSb.deleteCharAt(idSb.length() - 1)).append(')');
        }
        return outSb.toString();
    }

    /**
     * 入库数据转移处理
     * @param entityNumber 单据类型
     * @param balanceTB 核算实体
     * @param realBillIdSet 实际单据ID
     * @param balColMap 实际字段映射
     * @param inSet 需要入库处理的数据
     * @param inEntryIds 用于记录已处理的入库单据行ID
     * @param entryName 单据分录标识
     */
    private static void dealStockInData(String entityNumber, BalanceTB balanceTB,
                                        Set<Object> realBillIdSet, Map<String, String> balColMap, DataSet inSet, Set<Object> inEntryIds, String entryName) {
        List<DynamicObject> opObjList = new ArrayList<>(1024);

        List<String> tbLockFieldList = new ArrayList<>(8);
        // Inbound rows add to the lock columns ("+"), while outbound rows subtract ("-").
        String lockQtySql = getUpdateLockQtySql(balanceTB, balColMap, tbLockFieldList, "+");
        List<Object[]> paramList = new ArrayList<>(1024);
        long userId = RequestContext.get().getCurrUserId();
        Date date = new Date();

        // For two-level entry names, maps child entry ids to parent entry ids. The op rows are
        // later rewritten to the parent entry.
        Map<Long,Long> sonAndParentIdMap = getSonAndParentIdMap(entityNumber, realBillIdSet, entryName);
        Map<Long, BigDecimal> parentEntryQtyMap = new HashMap<>(1024);
        boolean hasBillNo = isHasBillNo(inSet);
        while(inSet.hasNext()){
            Row row = inSet.next();
            // The dataset may contain bills of other transfer types, so only this group's bills
            // are handled.
            if(!realBillIdSet.contains(row.getLong("billid"))){
                continue;
            }
            long entryId = row.getLong("entryid");
            // Recorded even before any write, so the outbound filter excludes this entry.
            inEntryIds.add(entryId);
            DynamicObject opObj = BusinessDataServiceHelper.newDynamicObject("msmod_reservereplace_op");
            opObj.set("billobj", entityNumber);
            opObj.set("billid", row.getLong("billid"));
            opObj.set("entryid", entryId);
            if(hasBillNo){
                opObj.set("billno", row.getString("BILLNO"));
                opObj.set("billentryseq", row.getLong("ENTRYSEQ"));
            }
            opObj.set("opstatus", ReplaceOpStatusEnum.ONCOMMIT);
            opObj.set("balancename", balanceTB.getName());
            opObj.set("invid",  row.getLong("id"));
            opObj.set("outorinflag", "in");
            opObj.set("baltablename", balanceTB.getTb());
            opObj.set("creater", userId);
            opObj.set("create_date", date);
            opObj.set("material", row.getLong(balColMap.get("materiel")));
            opObj.set("baseunit", row.getLong(balColMap.get("baseunit")));

            // The base quantity is positive on this path. It becomes both the moved and the total
            // quantity of the op row.
            BigDecimal baseQty = row.getBigDecimal(balColMap.get("baseqty"));
            opObj.set("baseqty", baseQty);
            opObj.set("totalbaseqty",baseQty);
            if(balColMap.get("unit") != null){
                opObj.set("unit", row.getLong(balColMap.get("unit")));
            }
            if(balColMap.get("qty") != null){
                opObj.set("qty", row.getBigDecimal(balColMap.get("qty")));
            }
            if(balColMap.get("unit2nd") != null){
                opObj.set("unit2nd", row.getLong(balColMap.get("unit2nd")));
            }
            if(balColMap.get("qty2nd") != null){
                opObj.set("qty2nd", row.getBigDecimal(balColMap.get("qty2nd")));
            }
           //母子单据单据对象的主数量
            if(entryName.contains(".")){
                long parentId = sonAndParentIdMap.get(entryId);
                if(parentId != 0){
                    BigDecimal totalBaseQty = parentEntryQtyMap.get(parentId);
                    if(totalBaseQty == null){
                        totalBaseQty = baseQty;
                        parentEntryQtyMap.put(parentId,totalBaseQty);
                    }else{
                        totalBaseQty = totalBaseQty.add(baseQty);
                        parentEntryQtyMap.put(parentId,totalBaseQty);
                    }
                }
            }
            // Each inbound row adds its own quantities to the lock columns of its balance row (row
            // id).
            buildUpdateLockQtyParamList(balColMap, tbLockFieldList, paramList, row);

            opObjList.add(opObj);
        }
        if(opObjList.size() > 0){
            // This runs only after the loop, so the parent sums are complete. For example,
            // children with 4 and 6 under parent 9 both end up with entryid 9 and totalbaseqty 10.
            if(entryName.contains(".")){
                for(DynamicObject opObj : opObjList){
                    long entryId = opObj.getLong("entryid");
                    if(sonAndParentIdMap.get(entryId) != null){
                        long parentEntryId = sonAndParentIdMap.get(entryId);
                        opObj.set("entryid",parentEntryId);
                        opObj.set("totalbaseqty",parentEntryQtyMap.get(parentEntryId));
                    }
                }
            }
            // The op rows are saved before the lock update and the log, in the same order as the
            // outbound handlers.
            SaveServiceHelper.save(opObjList.toArray(new DynamicObject[0]));
        }
        if(paramList.size() > 0){
            DB.executeBatch(balanceTB.getDbRoute(),lockQtySql,BalanceHelper.sortSqlParamList(paramList));
        }
        ReserveOpLogHelper.createNewLogByRePlaceRecord(opObjList,false);
    }

    /**
     * Looks for a column named exactly "BILLNO". When it is absent, bill number and entry sequence
     * are not filled in.
     */
    private static boolean isHasBillNo(DataSet inSet) {
        boolean hasBillNo = false;
        String[] fieldNameArr = inSet.getRowMeta().getFieldNames();
        for(String fieldName : fieldNameArr){
            if("BILLNO".equals(fieldName)){
                hasBillNo = true;
                break;
            }
        }
        return hasBillNo;
    }

    /**
     * Expects an entry name of the form "parent.child" and loads the full bills to map each child
     * entry id to its parent entry id. Any other number of dot-separated parts returns null; a
     * name without a dot returns an empty map.
     */
    private static Map<Long, Long> getSonAndParentIdMap(String entityNumber, Set<Object> realBillIdSet, String entryName) {
        Map<Long, Long> sonAndParentIdMap = new HashMap<>(1024);
        if(entryName.contains(".")){
            String[] entryNameArray = entryName.split("\\.");
            if(entryNameArray.length != 2){
                return null;
            }
            DynamicObject[] stockBillArray = BusinessDataServiceHelper.load(realBillIdSet.toArray(),
                    MetadataServiceHelper.getDataEntityType(entityNumber));
            for(DynamicObject stockBill : stockBillArray){
                DynamicObjectCollection parentEntry = stockBill.getDynamicObjectCollection(entryNameArray[0]);
                if(parentEntry != null && parentEntry.size() > 0){
                    for(DynamicObject parent : parentEntry){
                        DynamicObjectCollection sonEntry = parent.getDynamicObjectCollection(entryNameArray[1]);
                        if(sonEntry != null && sonEntry.size() > 0){
                            for(DynamicObject son :sonEntry){
                                sonAndParentIdMap.put(son.getLong("id"),parent.getLong("id"));
                            }
                        }
                    }
                }

            }
        }
        return sonAndParentIdMap;
    }


    /**
     * 构建锁定数量更新数量
     * @param balColMap 参数
     * @param tbLockFieldList 锁定字段配置
     * @param paramList 参数
     * @param row 准备更新的数据行
     */
    private static void buildUpdateLockQtyParamList(Map<String, String> balColMap, List<String> tbLockFieldList, List<Object[]> paramList, Row row) {
        // The array has one slot per lock field plus the balance id. Values go in the order base,
        // then unit qty and second-unit qty when mapped, then id, which must match the
        // placeholders in the SQL the helper built. For example, with qty mapped and qty2nd not,
        // it is [baseqty, qty, id].
        Object[] param = new Object[tbLockFieldList.size() + 1];
        int j = 0;
        param[j] = row.getBigDecimal(balColMap.get("baseqty"));
        j++;
        if(balColMap.get("qty") != null){
            param[j] = row.getBigDecimal(balColMap.get("qty"));
            j++;
        }
        if(balColMap.get("qty2nd") != null){
            param[j] = row.getBigDecimal(balColMap.get("qty2nd"));
            j++;
        }
        param[j] = row.getLong("id");//注意参数顺序
        paramList.add(param);
    }

    /**
     * 拼装更新锁定数量的SQL语句
     * @param balanceTB 核算实体
     * @param balColMap 字段对应关系
     * @param tbLockFieldList 用于记录需要更新的锁定字段
     * @param op 加减正负
     * @return 更新锁定数量的SQL
     */
    private static String getUpdateLockQtySql(BalanceTB balanceTB, Map<String, String> balColMap, List<String> tbLockFieldList, String op) {
        // Besides returning the SQL, the helper fills tbLockFieldList, and later parameter arrays
        // are sized from it.
        return ReserveReplaceHelper.getUpdateLockQtySql(balanceTB.getTb(),balanceTB.getName(),balColMap,tbLockFieldList,op);
    }

    /**
     * 获取单据行对应的单据ID及库存ID
     * @param outDataSet 数据集
     * @param balFormId 库存实体
     * @param balColMap 字段映射
     * @param needReplaceStockId 库存ID参数，用于缓存库存ID
     * @return 返回Map<entryid,Set<Model>>
     */
    private static Map<Long, Set<ReserveReplaceBalRecordModel>> getEntryBalRecordMap(DataSet outDataSet, String balFormId, Map<String, String> balColMap, List<Long> needReplaceStockId) {
        // Consumes the dataset. Each outbound balance row becomes a model under its entry id; one
        // entry with several balance rows gets several models.
        Map<Long, Set<ReserveReplaceBalRecordModel>> entryBalIdMap = new HashMap<>(1024);
        boolean hasBillNo = isHasBillNo(outDataSet);
        while (outDataSet.hasNext()) {
            Row row = outDataSet.next();
            needReplaceStockId.add(row.getLong("id"));
            ReserveReplaceBalRecordModel balRecordModel = new ReserveReplaceBalRecordModel();
            balRecordModel.setBalFormId(balFormId);
            balRecordModel.setBalId(row.getLong("id"));
            balRecordModel.setBillId(row.getLong("billid"));
            balRecordModel.setEntryId(row.getLong("entryid"));
            if(hasBillNo){
                balRecordModel.setBillNo(row.getString("BILLNO"));
                balRecordModel.setBillEntrySeq(row.getLong("ENTRYSEQ"));
            }
            BigDecimal qty = BigDecimal.ZERO;
            BigDecimal qty2nd = BigDecimal.ZERO;
            if (balColMap.get("qty") != null) {
                // Outbound quantities are negative, so absolute values are stored; for example,
                // baseqty -7 gives a model needing 7.
                qty = row.getBigDecimal(balColMap.get("qty")).abs();
            }
            if (balColMap.get("qty2nd") != null) {
                qty2nd = row.getBigDecimal(balColMap.get("qty2nd")).abs();
            }

            balRecordModel.setBaseQty(row.getBigDecimal(balColMap.get("baseqty")).abs());
            balRecordModel.setQty(qty);
            balRecordModel.setQty2nd(qty2nd);

            balRecordModel.setTotalBaseQty(row.getBigDecimal(balColMap.get("baseqty")).abs());
            balRecordModel.setMaterialId(row.getLong(balColMap.get("materiel")));
            balRecordModel.setBaseUnitId(row.getLong(balColMap.get("baseunit")));
            balRecordModel.setUnitId(row.getLong("unit"));

            Set<ReserveReplaceBalRecordModel> modelList = entryBalIdMap.get(row.getLong("entryid"));
            if(modelList == null){
                modelList = new HashSet<>(8);
            }
            modelList.add(balRecordModel);
            entryBalIdMap.put(row.getLong("entryid"), modelList);
        }
        return entryBalIdMap;
    }
    /**
     *  定时任务，提交后将替换表操作删除
     */
    public static void reserveReplacePollingTask () {
        // Op rows older than 30 minutes are grouped by bill entity into bill ids to commit and
        // bill ids to roll back. Each entity is then processed in its own new transaction.
        try(TraceSpan batchSpan = Tracer.create(ReserveReplaceService.class.getSimpleName(), "reserveReplacePollingTask")) {
            // Marks work done in this thread as coming from the scheduled task.
            ThreadCache.put("ReserveOpName", "autoTask");
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            // The cutoff is 30 minutes before now; only op rows created earlier are read.
            cal.add(Calendar.MINUTE, - 30);
            QFilter qFilter = new QFilter("create_date", "<", cal.getTime());
            DynamicObjectCollection opObjList = QueryServiceHelper.query("msmod_reservereplace_op", ReserveReplaceHelper.getOpSelectCols(), qFilter.toArray());
            Map<String,Set[]> billNameIdMap = new HashMap<>(32);
            Set<Object> allIdSet = new HashSet<>(1024);
            for(DynamicObject obj : opObjList){
                String billName = obj.getString("billobj");
                Set[] idArray = billNameIdMap.get(billName);
                if(idArray == null){
                    idArray = new Set[2];
                }
                Set<Object> commitIdSet = idArray[0];
                if(commitIdSet == null){
                    commitIdSet = new HashSet<>(1024);
                }
                Set<Object> rollbackIdList = idArray[1];
                if(rollbackIdList == null){
                    rollbackIdList = new HashSet<>(1024);
                }
                // Rows with any other status are only deleted and are neither committed nor rolled
                // back.
                if(ReplaceOpStatusEnum.ONCOMMIT.toString().equals(obj.getString("opstatus"))){
                    commitIdSet.add(obj.getLong("billid"));
                }else if(ReplaceOpStatusEnum.ONROLLBACK.toString().equals(obj.getString("opstatus"))){
                    rollbackIdList.add(obj.getLong("billid"));
                }else{
                    allIdSet.add(obj.getLong("billid"));
                }
                idArray[0] = commitIdSet;
                idArray[1] = rollbackIdList;
                billNameIdMap.put(billName,idArray);
            }
            StringBuilder errSb = new StringBuilder();
            for(Map.Entry<String,Set[]> entry : billNameIdMap.entrySet()){
                try(TXHandle tx2 = TX.requiresNew("ReserveReplaceService-reserveReplacePollingTask-save")) {
                    try {
                        Set[] idArray = entry.getValue();
                        // Commit runs before rollback for the same entity, each on its own set of
                        // bill ids.
                        dealReserveReplace(entry.getKey(),idArray[0]);
                        reserveReplaceRollBack(entry.getKey(),idArray[1]);

                        // allIdSet keeps growing across entities, so each delete also covers bill
                        // ids gathered earlier. The delete filters by bill id alone, without the
                        // time cutoff.
                        allIdSet.addAll(idArray[0]);
                        allIdSet.addAll(idArray[1]);
                        DeleteServiceHelper.delete("msmod_reservereplace_op",new QFilter[]{new QFilter("billid","in",allIdSet)});
                    }
                    catch (Exception e){
                        errSb.append(e.getMessage());
                        // A failure rolls back only this entity's transaction. The message is
                        // collected and the remaining entities still run.
                        tx2.markRollback();
                    }
                }
            }
            if(errSb.length() > 0){
                logger.error("ReserveReplaceService-reserveReplacePollingTask  error:", errSb);
            }

        }
    }

    /**
     * 提交预留变更表，处理预留状态标记与删除操作等
     * @param billName 单据实体编码
     * @param realIdSet 单据ID
     */
    public static void dealReserveReplace(String billName, Set<Object> realIdSet) {
        ReserveReplaceHelper.dealReserveReplace(billName, realIdSet);
    }

    /**
     * 替换表操作回滚
     * @param billName 单据实体编码
     * @param realIdSet 单据ID
     */
    public static void reserveReplaceRollBack(String billName, Set<Object> realIdSet) {
        // A marker already set by the caller is kept; otherwise the rollback is marked as
        // "replaceback".
        if(ThreadCache.get("ReserveOpType") == null){
            ThreadCache.put("ReserveOpType", "replaceback");
        }
        ReserveReplaceHelper.reserveReplaceRollBack(billName, realIdSet);
    }



    /**
     * 删除非预留单据时，记录保存在替换表中，这里将替换表里的记录保存到预留需求里面。
     * @param billIds 单据ID
     * @param entityNumber 单据实体
     * @param dbRoute 数据库路由
     * @param isRollBack 是否回滚
     */
    public static List<Object[]> unReserveRecordReplace(Set<Object> billIds, String entityNumber, DBRoute dbRoute, boolean isRollBack){
        return ReserveReplaceHelper.unReserveRecordReplace(billIds,entityNumber,dbRoute,isRollBack);
    }

    /**
     * 提交删除非预留单据的替换表信息（删除未变更的替换表信息）
     * @param billName 单据实体
     * @param realIdSet 单据ID
     */
    public static void dealUnReserveReplace(String billName,Set<Object> realIdSet) {
        // Handles only trans rows of this bill entity that are still flagged deletestatus "1" for
        // these bills.
        QFilter idF = new QFilter("billid", "in", realIdSet);
        QFilter formIdF = new QFilter("transbill","=",billName);
        formIdF = formIdF.and("deletestatus","=","1");//计划状态下的数据才转
        String str = "bfrecordid,afrecordid,billentryid,intotalbaseqty,outtotalbaseqty,invid,replacebaseqty,replaceqty,replaceqty2nd,outbaseqty,outqty,outqty2nd,id";
        DynamicObjectCollection reserveReplaceCols = QueryServiceHelper.query("msmod_reservetrans", str, new QFilter[]{idF,formIdF});
        // Without matching trans rows there is nothing to delete.
        if (reserveReplaceCols.isEmpty()){
            return;
        }
        Set<Long> recordIdSet = new HashSet<>(reserveReplaceCols.size());

        for(DynamicObject replaceObj : reserveReplaceCols){
            recordIdSet.add(replaceObj.getLong("afrecordid"));
        }
        // 删除存在的转换后的预留记录
        QFilter recordFilter = new QFilter("id", "in", recordIdSet);
        recordFilter = recordFilter.and("deletestatus","=","1");
        // Converted records are deleted first, and only if still flagged deletestatus "1". The
        // trans rows that pointed at them are deleted next.
        DeleteServiceHelper.delete("msmod_reserve_record", new QFilter[]{recordFilter});
        //删除替换表数据
        DeleteServiceHelper.delete("msmod_reservetrans", new QFilter[]{idF, formIdF});
    }

    /**
     * 回滚计划状态下的预留转换
     * @param billName 单据实体
     * @param realIdSet 单据ID
     */
    public static void unReserveReplaceRollBack(String billName, Set<Object> realIdSet){
        // 查询替换表的所有数据，预留记录可能会相互引用，因此遍历替换表，然后查询对应的预留记录。
        // 再遍历转换后的预留记录，得到原始预留，后续进行update更新。
        // 最后复原替换表数据的删除状态。
        TXHandle tx = TX.requiresNew("ReserveReplaceService-unReserveReplaceRollBack");
        // Any exception marks the new transaction for rollback and is logged, not rethrown. The
        // caller never sees the failure.
        try{
            QFilter idF = new QFilter("billid", "in", realIdSet);
            QFilter formIdF = new QFilter("transbill","=",billName);
            formIdF = formIdF.and("deletestatus","=","1");//计划状态下的数据才转
            String str = "bfrecordid,afrecordid,billentryid,intotalbaseqty,outtotalbaseqty,invid,replacebaseqty," +
                    "replaceqty,replaceqty2nd,outbaseqty,outqty,outqty2nd,id,baltablename,billid,billno,billentryseq,transbill";
            DynamicObjectCollection reserveReplaceCols = QueryServiceHelper.query("msmod_reservetrans", str, new QFilter[]{idF,formIdF});
            if (reserveReplaceCols.isEmpty()){
                return;
            }

            // Each converted record id maps to its source record id, and both ids map to the trans
            // row, so the quantities can be read from either side.
            Map<Long,Long> reserveIdsMap = new HashMap<>(reserveReplaceCols.size());
            Map<Long,DynamicObject> afObjMap = new HashMap<>(reserveReplaceCols.size());
            Map<Long,DynamicObject> bfObjMap = new HashMap<>(reserveReplaceCols.size());
            for(DynamicObject reserveReplace : reserveReplaceCols) {
                reserveIdsMap.put(reserveReplace.getLong("afrecordid"), reserveReplace.getLong("bfrecordid"));
                afObjMap.put(reserveReplace.getLong("afrecordid"),reserveReplace);
                bfObjMap.put(reserveReplace.getLong("bfrecordid"),reserveReplace);
            }
            QFilter reserveIdF = new QFilter("id", "in", reserveIdsMap.keySet());
            String selectCols = "id,reserveprctype,bal_id,bal_entryid,base_qty,qty,qty2nd,aggregateid,ispredict," +
                    "bill_obj,bill_id,bill_no,billentry_id,billentry_seq,bal_obj";
            DynamicObjectCollection aFRecordCol = QueryServiceHelper.query(ReserveReplaceHelper.class.getName(), "msmod_reserve_record",
                    selectCols, new QFilter[]{reserveIdF},null);
            // Source records are read only if not predicted. Predicted sources get no quantity or
            // lock changes below.
            QFilter oldFilter = new QFilter("id","in",reserveIdsMap.values());
            oldFilter = oldFilter.and("ispredict","=","0");
            DynamicObjectCollection oldReserveRecord = QueryServiceHelper.query("msmod_reserve_record",
                    selectCols, new QFilter[]{oldFilter});

            Map<Long,DynamicObject> oldRecordMap = new HashMap<>(oldReserveRecord.size());
            for(DynamicObject record : oldReserveRecord){
                oldRecordMap.put(record.getLong("id"),record);
            }

            // A converted record is restored (deletestatus "0") and gets back the replaced
            // quantities stored on its trans row.
            String updateNewRecordSql = "update t_msmod_reserverecord set fdeletestatus = '0',f_base_qty = f_base_qty + ?,f_qty= f_qty + ?,f_qty2nd= f_qty2nd + ? where fid = ?";
            List<Object[]> newRecordParamList = new ArrayList<>(reserveReplaceCols.size());
            List<Object[]> newAggParamList = new ArrayList<>(reserveReplaceCols.size());
            Map<String, List<Object[]>> newInvParamMap = new HashMap<>(8);

            // A source record gives back the outbound quantities stored on the trans row.
            String updateOldRecordSql = "update t_msmod_reserverecord set f_base_qty = f_base_qty - ?,f_qty= f_qty - ?,f_qty2nd= f_qty2nd - ? where fid = ?";
            List<Object[]> oldRecordParamList = new ArrayList<>(reserveReplaceCols.size());
            List<Object[]> oldAggParamList = new ArrayList<>(reserveReplaceCols.size());
            Map<String, List<Object[]>> oldInvParamMap = new HashMap<>(8);

            String newTableName = "";
            List<Object[]> transParamList = new ArrayList<>(reserveReplaceCols.size());
            for(DynamicObject aFRecord : aFRecordCol){

                long afRecordId = aFRecord.getLong("id");
                long bfRecordID = reserveIdsMap.get(afRecordId);

                DynamicObject replaceObj = afObjMap.get(afRecordId);
                newTableName = replaceObj.getString("baltablename");
                // Trans rows with no balance table name are skipped completely: no quantity change
                // and no restore of their deletestatus.
                if(StringUtils.isEmpty(newTableName)){
                    continue;
                }
                transParamList.add(new Object[]{replaceObj.getLong("id")});
                BigDecimal replaceBaseQty = replaceObj.getBigDecimal("replacebaseqty");
                BigDecimal replaceQty = replaceObj.getBigDecimal("replaceqty");
                BigDecimal replaceQty2nd = replaceObj.getBigDecimal("replaceqty2nd");


                newRecordParamList.add(new Object[]{replaceBaseQty,replaceQty,replaceQty2nd, afRecordId});

                // A converted record without a balance row raises only the aggregate lock.
                // Otherwise the lock of its balance table is raised, and the aggregate lock too if
                // the aggregate is initialised.
                if(aFRecord.getLong("bal_id") == 0){
                    newAggParamList.add(new Object[]{replaceBaseQty,replaceQty,replaceQty2nd, aFRecord.getLong("aggregateid")});
                }else{
                    // Parameters are grouped per table name because each table needs its own
                    // UPDATE statement.
                    newInvParamMap.computeIfAbsent(newTableName, k -> new ArrayList<>()).add(new Object[]{replaceBaseQty,replaceQty,replaceQty2nd, aFRecord.getLong("bal_id")});
                    if(ReserveAggregateHelper.isAggregateInit()){
                        newAggParamList.add(new Object[]{replaceBaseQty,replaceQty,replaceQty2nd, aFRecord.getLong("aggregateid")});
                    }
                }

                DynamicObject oldRecord = oldRecordMap.get(bfRecordID);
                if(oldRecord != null){
                    BigDecimal oldBaseQty = replaceObj.getBigDecimal("outbaseqty");
                    BigDecimal oldQty = replaceObj.getBigDecimal("outqty");
                    BigDecimal oldQty2nd = replaceObj.getBigDecimal("outqty2nd");
                    oldRecordParamList.add(new Object[]{oldBaseQty,oldQty,oldQty2nd, bfRecordID});

                    if(oldRecord.getLong("bal_id") == 0){
                        oldAggParamList.add(new Object[]{oldBaseQty,oldQty,oldQty2nd, oldRecord.getLong("aggregateid")});
                    }else{
                        String oldBalObj = oldRecord.getString("bal_obj");
                        // The source balance table comes from the record's bal_obj. When bal_obj
                        // is empty, it falls back to the converted record's table name.
                        String oldTableName = StringUtils.isEmpty(oldBalObj) ? newTableName : MetadataServiceHelper.getDataEntityType(oldBalObj).getAlias();
                        oldInvParamMap.computeIfAbsent(oldTableName, k -> new ArrayList<>()).add(new Object[]{oldBaseQty,oldQty,oldQty2nd, oldRecord.getLong("bal_id")});
                        if(ReserveAggregateHelper.isAggregateInit()){
                            oldAggParamList.add(new Object[]{oldBaseQty,oldQty,oldQty2nd, oldRecord.getLong("aggregateid")});
                        }
                    }
                }
            }

            DB.executeBatch(scmRoute, updateNewRecordSql, BalanceHelper.sortSqlParamList(newRecordParamList));
            if(newAggParamList.size() > 0){
                String aggQtySql = "update t_msmod_reserveaggregate_a set flockbaseqty =flockbaseqty+?, flockqty =flockqty+?,flockqty2nd =flockqty2nd+? where fid=?";
                DB.executeBatch(scmRoute, aggQtySql, BalanceHelper.sortSqlParamList(newAggParamList));
            }
            for(Map.Entry<String, List<Object[]>> invEntry : newInvParamMap.entrySet()){
                // Lock columns live in the table whose name is the balance table name with "_a"
                // appended. These updates also run on the scm route.
                String invQtySql = "update "+invEntry.getKey()+"_a set flockbaseqty =flockbaseqty+?, flockqty =flockqty+?,flockqty2nd =flockqty2nd+? where fid=?";
                DB.executeBatch(scmRoute, invQtySql, BalanceHelper.sortSqlParamList(invEntry.getValue()));
            }

            if(oldRecordParamList.size() > 0){
                DB.executeBatch(scmRoute,updateOldRecordSql, BalanceHelper.sortSqlParamList(oldRecordParamList));
            }
            if(oldAggParamList.size() > 0){
                String aggQtySql = "update t_msmod_reserveaggregate_a set flockbaseqty =flockbaseqty-?, flockqty =flockqty-?,flockqty2nd =flockqty2nd-? where fid=?";
                DB.executeBatch(scmRoute, aggQtySql, BalanceHelper.sortSqlParamList(oldAggParamList));
            }
            for(Map.Entry<String, List<Object[]>> invEntry : oldInvParamMap.entrySet()){
                String invQtySql = "update "+invEntry.getKey()+"_a set flockbaseqty =flockbaseqty-?, flockqty =flockqty-?,flockqty2nd =flockqty2nd-? where fid=?";
                DB.executeBatch(scmRoute, invQtySql, BalanceHelper.sortSqlParamList(invEntry.getValue()));
            }

            if(transParamList.size() > 0){
                // Restoring deletestatus "0" takes these trans rows out of the "1"-filtered
                // queries, so a second rollback finds nothing to do.
                String updateTransSql = "update t_msmod_reservetrans set fdeletestatus = '0' where fid = ?";
                DB.executeBatch(scmRoute,updateTransSql, BalanceHelper.sortSqlParamList(transParamList));
            }
            // Logs are written for both sides: converted records as "backafter" and source records
            // as "backbefore".
            ReserveReplaceHelper.createLogForAfterReplace(bfObjMap,reserveIdsMap,aFRecordCol,"backafter");
            ReserveReplaceHelper.createLogForAfterReplace(bfObjMap,reserveIdsMap,oldReserveRecord,"backbefore");
        }catch (Exception e){
            tx.markRollback();;
            logger.error("unReserveReplaceRollBack error:",e);
        }finally {
            // Closing in finally also covers the early return taken when no trans rows were found.
            tx.close();
        }

    }
}
