/*
 * Maintains the reservation aggregate msmod_reserveaggre from reservation records. It can publish
 * a balance calculation task for the aggregate. It can also rebuild locked quantities by summing
 * reservation records per configured dimension onto matching aggregate rows, link each record to
 * its aggregate row, or undo these. reserveQtyInit runs the rebuild and then the linking in one
 * new transaction over the models from getBalanceTable, and clearReserveAgg reverses them in
 * another. Dimensions come from ReserveAggregateHelper and per-model column mappings from
 * ColsMapHelper.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.mpscmm.msbd.reserve.common.util.ResUtil;

/**
 * 更新预留汇总的维度数据
 */

public class AggregateCfgHelper {

    /**
     * Entity of the balance calculation task that buildCalTask creates and publishes.
     */
    private static String BALCALENTITY = "bal_check_repair";

    private static Log logger = LogFactory.getLog(AggregateCfgHelper.class);

    /**
     * Route used by clearReserveAgg and executeRuleSql. calLockQtyAndSave takes the aggregate
     * entity's own route instead.
     */
    private static final DBRoute scmRoute = new DBRoute("scm");

    /**
     * Batch size for SQL updates. A batch is flushed once it holds more than LIMIT rows, so each
     * full batch carries 1025 rows.
     */
    private static final int LIMIT = 1024;

    /**
     * Model type an entity must have for getBalanceTable to keep it.
     */
    private static final String BAL_MODEL = "BalanceModel";

    /**
     * 创建并发布预留汇总计算任务
     */
    public static OperationResult buildCalTask(DynamicObject entity) {

        //清缓存
        DispatchServiceHelper.invokeBizService(
                "scmc", "im", "ImBalanceService", "clearRealBalanceKey",
                new Object[]{"msmod_reserveaggre"});

        // 创建服务运行任务
        DynamicObject calObj = buildBalTaskObject();
        // 回写任务信息
        entity.set("taskid", calObj.getLong("id"));
        // The passed entity receives the new task's id and number before publishing, so it refers
        // to the task whatever the returned OperationResult says. This method does not save the
        // entity.
        entity.set("taskno", calObj.getString("taskno"));

        // 转调后台操作，发布任务运行
        return OperationServiceHelper.executeOperate("publishtask",
                BALCALENTITY,
                new DynamicObject[]{calObj},
                OperateOption.create());
    }

    /**
     * Builds the task in memory only, with a global id, a task number from the current time in
     * milliseconds, the aggregate as its balance and the current user as creator. One Date serves
     * both taskno and createdate.
     */
    private static DynamicObject buildBalTaskObject() {
        // 生成任务编号，更新到任务信息
        DynamicObject calObj = BusinessDataServiceHelper.newDynamicObject(BALCALENTITY);
        Date date = new Date();
        String taskNo = String.valueOf(date.getTime());
        calObj.set("id", DB.genGlobalLongId());
        calObj.set("taskno", taskNo);
        calObj.set("tasktype", "G");
        calObj.set("oprange", "B");
        DynamicObject balObj = BusinessDataServiceHelper.newDynamicObject("bal_balanceinfo");
        balObj.set("id", "msmod_reserveaggre");
        balObj.set("number", "msmod_reserveaggre");
        calObj.set("bal", balObj);
        calObj.set("reason", "Aggregate Init.");
        long userId = RequestContext.get().getCurrUserId();
        calObj.set("creater", userId);
        calObj.set("createdate", date);
        return calObj;
    }

    /**
     * 总量初始化
     */
    public static void reserveQtyInit() {
        // Runs in its own transaction. reserveAggInit writes locked quantities first, then
        // updateRecordAggId links records. An exception from either marks the transaction for
        // rollback and is rethrown as a KDBizException keeping only the message.
        try (TXHandle tx = TX.requiresNew("reserveQtyInit")) {
            // An exception here, such as finding no balance model, occurs before the inner try and
            // propagates unchanged.
            Set<Object> balNameSet = getBalanceTable();
            try {
                reserveAggInit(balNameSet);
                updateRecordAggId(balNameSet);
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 获取所有预留供应库存标准模型,
     * 下级模型只做预留供应库存的下级可以不做汇总
     *
     * @return set
     */
    public static Set<Object> getBalanceTable() {
        // Source bills mapped to the standard inventory field template are the candidate supply
        // models.
        Map<Object, DynamicObject> fieldMap = BusinessDataServiceHelper.loadFromCache("sbs_billfieldmapping",
                "sourcebill", new QFilter("targetobj", "=", "msmod_std_inv_field").toArray());
        Set<Object> balName = fieldMap.values().stream()
                .map(v -> v.get("sourcebill_id"))
                .collect(Collectors.toSet());
        // 删除下游模型
        balName.remove("msmod_releasebill");
        // The release bill and the aggregate itself are dropped before the model-type check.
        balName.remove("msmod_reserveaggre");
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_entityobject",
                "modeltype,number", new QFilter[]{
                        new QFilter("number", "in", balName.toArray())});
        // Only entities actually loaded are checked, so a name with no bos_entityobject row stays
        // in the set.
        for (DynamicObject dynamicObject : load) {
            String modeltype = dynamicObject.getString("modeltype");
            if (!BAL_MODEL.equals(modeltype)) {
                balName.remove(dynamicObject.get("number"));
            }
        }
        // An empty result aborts with a business exception instead of returning an empty set.
        if (balName.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("没有匹配的库存表进行汇总，无法初始化。",
                    "InItReserveAggHelper_3","mpscmm-mscommon-reserve"));
        }
        return balName;
    }

    /**
     * For each balance model, builds two select lists from the configured dimensions and lets
     * calLockQtyAndSave recompute the locks. One list reads mapped columns as dimension names, the
     * other reads the records' s_-prefixed fields. With dims [material, lot] and only material
     * mapped to col1, this gives "col1 as material," and "s_material as material,", and lot is
     * reported missing.
     */
    public static void reserveAggInit(Set<Object> balNameSet) {
        // 获取当前预留汇总主模型的配置参数
        Map<String, Object> aggregateConfig = ReserveAggregateHelper.getAggregateConfig();
        // 获取配置的汇总维度
        List<String> dimList = (List<String>) aggregateConfig.get("aggregateField");
        // Missing dimensions are collected here, and the first model lacking any stops the whole
        // run.
        StringBuilder errDimSb = new StringBuilder();
        for (Object srcId : balNameSet) {
            // 获取模型的字段映射
            // 后续遍历只遍历配置的维度
            Map<String, String> colMap = ColsMapHelper.findBillColMaps(srcId.toString(), "msmod_std_inv_field").getBalColMap();
            // 拼接sql字段
            StringBuilder selectCols = new StringBuilder();
            StringBuilder recordCols = new StringBuilder();
            for (String dim : dimList) {
                if (colMap.get(dim) == null) {
                    errDimSb.append(dim).append(",");
                    continue;
                }
                selectCols.append(colMap.get(dim)).append(" as ").append(dim).append(',');
                recordCols.append("s_").append(dim).append(" as ").append(dim).append(',');

            }
            // Drops the trailing comma so the message lists names like "lot,grade".
            if (errDimSb.length() > 1) {
                errDimSb.deleteCharAt(errDimSb.length() - 1);
            }
            if (errDimSb.length() > 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("预留映射配置中预留供应模型没有配置以下字段映射：%1$s字段。",
                        "InItReserveAggHelper_2","mpscmm-mscommon-reserve"), errDimSb.toString()));
            }
            try {
                calLockQtyAndSave(dimList, selectCols, recordCols);
            } catch (Exception e) {
                String msg = ResManager.loadKDString("汇总预留数量失败。","InItReserveAggHelper_0"
                        ,"mpscmm-mscommon-reserve");
                // The original message, when present, is appended to the localized prefix.
                if (e.getMessage() != null) {
                    msg = String.join("", msg, e.getMessage());
                }
                throw new KDBizException(msg);
            }
        }
    }

    /**
     * Sums positive reservation records per dimension and writes the sums onto matching aggregate
     * rows. Both select lists arrive ending in a comma, which is why quantity and id columns are
     * appended directly after them. The inner join on every dimension means aggregate rows with no
     * positive record keep their previous lock quantities.
     */
    private static void calLockQtyAndSave(List<String> dimList, StringBuilder selectCols, StringBuilder recordCols) {
        StringBuilder sb = new StringBuilder();
        sb.append(recordCols).append("base_qty").append(" as ").append("lockbaseqty");
        sb.append(",").append("qty").append(" as ").append("lockqty");
        sb.append(",").append("qty2nd").append(" as ").append("lockqty2nd");
        // Only records with base_qty above zero are counted.
        QFilter recordFilter = new QFilter("base_qty", ">", 0);
        DataSet dataInv = QueryServiceHelper.queryDataSet(AggregateCfgHelper.class.getName(),
                "msmod_reserve_record", sb.toString(), recordFilter.toArray(), null);
        // Two records for the same dimension values with 3 and 5 base units become one row with
        // lockbaseqty 8.
        dataInv = dataInv.groupBy(dimList.toArray(new String[dimList.size()]))
                .sum("lockbaseqty")
                .sum("lockqty")
                .sum("lockqty2nd")
                .finish();

        // The aggregate id is added so each joined row knows which aggregate row to update.
        DataSet aggDataSet = QueryServiceHelper.queryDataSet(AggregateCfgHelper.class.getName(),
                "msmod_reserveaggre", selectCols.append("id").toString(),
                null, null);
        JoinDataSet joinDataSet = dataInv.join(aggDataSet, JoinType.INNER);
        for (String field : dimList) {
            joinDataSet.on(field, field);
        }
        dataInv = joinDataSet.select(new String[]{"id", "lockbaseqty", "lockqty", "lockqty2nd"}).finish();
        MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType(
                "msmod_reserveaggre");
        // The update route comes from the aggregate entity's metadata.
        DBRoute route = DBRoute.of(balEntityType.getDBRouteKey());
        String updateSql = "update t_msmod_reserveaggregate_a set flockbaseqty = ?,flockqty = ?,flockqty2nd=? where fid = ?";
        List<Object[]> updateParams = new ArrayList<>(LIMIT);
        while (dataInv.hasNext()) {
            Row row = dataInv.next();
            Object[] paramA = new Object[4];
            // Null sums are written as zero.
            paramA[0] = row.get("lockbaseqty") == null ? BigDecimal.ZERO : row.get("lockbaseqty");
            paramA[1] = row.get("lockqty") == null ? BigDecimal.ZERO : row.get("lockqty");
            paramA[2] = row.get("lockqty2nd") == null ? BigDecimal.ZERO : row.get("lockqty2nd");
            paramA[3] = row.get("id");
            updateParams.add(paramA);
            // Flushing at size above LIMIT sends 1025 rows per full batch, and the remainder is
            // sent after the loop.
            if (updateParams.size() > LIMIT) {
                DB.executeBatch(route, updateSql, updateParams);
                updateParams.clear();
            }
        }
        if (updateParams.size() > 0) {
            DB.executeBatch(route, updateSql, updateParams);
        }
    }

    /**
     * Sets faggregateid on each positive reservation record to the id of the aggregate row that
     * has equal values in every configured dimension. The dimension config is reloaded for each
     * model.
     */
    public static void updateRecordAggId(Set<Object> balNameSet) {
        for (Object srcId : balNameSet) {
            // 获取模型的字段映射
            Map<String, String> colMap = ColsMapHelper.findBillColMaps(
                    srcId.toString(), "msmod_std_inv_field").getBalColMap();
            Map<String, Object> aggregateConfig = ReserveAggregateHelper.getAggregateConfig();
            List<String> dimList = (List<String>) aggregateConfig.get("aggregateField");
            // 拼接sql字段
            StringBuilder aggBuilder = new StringBuilder();
            StringBuilder recordCols = new StringBuilder();
            for (String field : dimList) {
                // Aggregate side: each mapped column is aliased to its dimension and ends with a
                // comma, ahead of id as aggid.
                if (colMap.get(field) != null) {
                    aggBuilder.append(colMap.get(field)).append(" as ").append(field).append(",");
                }
            }
            // i puts commas only between names, so dims [a, b], both mapped, give "s_a,s_b", and
            // ",id" follows.
            int i = 0;
            for (String dim : dimList) {
                if (colMap.get(dim) != null) {
                    if (i++ > 0) {
                        recordCols.append(',');
                    }
                    recordCols.append("s_").append(dim);
                }
            }
            try {
                aggBuilder.append("id").append(" as aggid");
                recordCols.append(",").append("id");
                QFilter recordFilter = new QFilter("base_qty", ">", 0);
                DataSet reserve_record = QueryServiceHelper.queryDataSet(
                        AggregateCfgHelper.class.getName(), "msmod_reserve_record", recordCols.toString(),
                        recordFilter.toArray(), null);
                DataSet aggCord = QueryServiceHelper.queryDataSet(
                        AggregateCfgHelper.class.getName(), "msmod_reserveaggre", aggBuilder.toString(),
                        null, null);
                JoinDataSet joinDataSet = reserve_record.join(aggCord, JoinType.INNER);
                for (String field : dimList) {
                    // Record fields are matched as s_<dim> against the aggregate alias <dim>.
                    joinDataSet.on("s_" + field, field);
                }
                DataSet dataSet = joinDataSet.select(new String[]{"id", "aggid"}).finish();
                StringBuilder sql = new StringBuilder();
                sql.append("update ")
                        .append("t_msmod_reserverecord")
                        .append(" set faggregateid = ? where fid = ?");
                List<Object[]> params = new ArrayList<>(16);
                while (dataSet.hasNext()) {
                    Object[] param = new Object[2];
                    Row row = dataSet.next();
                    Object recoredId = row.get("id");
                    Object aggid = row.get("aggid");
                    // Rows with no aggregate id are skipped.
                    if (aggid == null) {
                        continue;
                    }
                    param[0] = aggid;
                    param[1] = recoredId;
                    params.add(param);
                    if (params.size() > LIMIT) {
                        executeRuleSql(sql.toString(), params);
                        params.clear();
                    }
                }
                if (params.size() > 0) {
                    executeRuleSql(sql.toString(), params);
                }
            }catch (Exception e){
                // Any failure is replaced by a fixed localized message, and the original exception
                // text is not included.
                String msg = ResUtil.formatMsg(ResManager.loadKDString("更新预留记录中总量id值失败。",
                    "InItReserveAggHelper_1","mpscmm-mscommon-reserve"), "ReserveRecordHandler_1");
                throw new KDBizException(msg);
            }

        }
    }

    /**
     * 禁用总量预留：清空总量预留的预留记录（只预留到汇总、无明细供应的记录），
     * 清零预留汇总的锁定数量，并解除明细预留记录与汇总的关联
     */
    public static void clearReserveAgg() {
        // All steps share one new transaction and are rolled back together on failure.
        try (TXHandle tx = TX.requiresNew("clearReserveAgg")) {
            try {
                // Deletes records with bal_id 0, then zeroes lock quantities on every aggregate
                // row and clears faggregateid on records that still have one.
                DeleteServiceHelper.delete("msmod_reserve_record", new QFilter[]{new QFilter("bal_id", "=", 0L)});
                DB.execute(scmRoute, "update t_msmod_reserveaggregate_a set flockbaseqty = 0,flockqty = 0,flockqty2nd = 0");
                DB.execute(scmRoute, "update t_msmod_reserverecord set faggregateid = 0 where faggregateid <> 0");
            } catch (Exception e) {
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * Runs the batch update on the scm route.
     */
    private static void executeRuleSql(String ruleSql, List<Object[]> params) {
        DB.executeBatch(scmRoute, ruleSql, params);
    }


}
