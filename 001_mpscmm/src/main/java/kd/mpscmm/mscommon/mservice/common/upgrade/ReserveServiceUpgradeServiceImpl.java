/*
 * Copies the enabled operation-service settings for five reserve services from the metadata tables
 * into the reserve-service header and entry tables, one time only. beforeExecuteSqlWithResult
 * first reads the BillTypeParam flag in t_msmod_dbparam and stops if it is already '1'. Otherwise
 * getReserveService selects the matching t_meta_opbizruleset rows and passes them to
 * insertReserveService. That method gathers their operation keys from t_meta_opbizrulesetentry and
 * gives them new global ids. In one new transaction it batch-inserts headers and entries and then
 * sets the flag to '1', so later runs skip the copy.
 */
package kd.mpscmm.mscommon.mservice.common.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.StringUtils;

public class ReserveServiceUpgradeServiceImpl implements IUpgradeService {
    private static Log logger = LogFactory.getLog(ReserveRecordUpgradeNewServiceImpl.class);
    /**
     * Metadata route: the settings are read from here, while every insert and the flag update go
     * through the scm route.
     */
    private final DBRoute metaRoute = new DBRoute("sys.meta");
    private final DBRoute scmRoute = new DBRoute("scm");

    /**
     * Maps each reserve service name to the fixed group id that is written to fgroupid of the
     * inserted header.
     */
    private static final Map<String, Long> reserveServiceGroup = new HashMap<>(16);
    /**
     * Values matched against fopbizrule to choose which operation-service settings are copied; it
     * holds the same five keys as reserveServiceGroup.
     */
    private static final String[] RESERVE_SERVICE = new String[]{"MpsAutoReserve", "ReleaseReserved", "MpsUnAutoReserve", "UnReleaseReserved", "ReserveReplace"};

    static {
        reserveServiceGroup.put("MpsAutoReserve", 1402037881861730304L);  // 自动预留
        reserveServiceGroup.put("ReleaseReserved", 1402139420131331072L);// 预留释放
        reserveServiceGroup.put("MpsUnAutoReserve", 1402139266611416064L);// 自动解除
        reserveServiceGroup.put("UnReleaseReserved", 1402139574834039808L);// 前端解除
        reserveServiceGroup.put("ReserveReplace", 1402856110217534464L); // 自动替换
    }


    /**
     * Both branches report success; when the flag is already set, nothing is read from or written
     * to the metadata tables.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        final UpgradeResult result = new UpgradeResult();
        //是否升级
        if (checkUpgrade()) {
            result.setSuccess(true);
            result.setLog("no need to update");//已升级过了
            return result;
        }
        // Runs the whole copy; insertReserveService catches and logs its own exceptions, so a
        // failed insert still reaches the success result below.
        getReserveService();
        result.setSuccess(true);
        result.setLog("data update successfully.");
        return result;

    }


    /**
     * The IN filter on fopbizrule keeps only rows belonging to the five reserve services.
     */
    private void getReserveService() {
        SqlBuilder sqlBuilder1 = new SqlBuilder();
        sqlBuilder1.append("select fid as id, fopbizrule as opbizrule , fobjecttypeid as objecttype from t_meta_opbizruleset where ");
        sqlBuilder1.appendIn("fopbizrule", RESERVE_SERVICE);
        logger.info("ReserveServiceUpgradeServiceImpl:开始查询启用操作服务预留相关服务配置。");
        // 获取启用操作服务配置数据
        DataSet opBizDatas = DB.queryDataSet(ReserveServiceUpgradeServiceImpl.class.getName(), metaRoute, sqlBuilder1);
        logger.info("ReserveServiceUpgradeServiceImpl:结束查询启用操作服务预留相关服务配置。");
        insertReserveService(opBizDatas);
    }

    /**
     * Builds header parameters [id, group id, object type, ",key1,key2,", "C", "1"] and entry
     * parameters [header id, entry id, seq, operation key], then inserts both lists in one
     * transaction.
     */
    private void insertReserveService(DataSet opBizData) {
        // Reading a DataSet uses up its rows, so copies are read for the id list and the count,
        // and the original is kept for the header pass at the end.
        DataSet opBizDataCopy = opBizData.copy();
        List<Object> opIdList = new ArrayList<>(16);
        // Sets how many header ids to generate; only headers that have at least one operation key
        // use one of them.
        int count = opBizData.copy().count("id", true);
        // 预留服务配置单头数量
        long[] reServiceId = DB.genGlobalLongIds(count);
        // 预留服务配置分录数量 ？不知道数量
        long[] entryIds = DB.genGlobalLongIds(1000);
        // 单头参数
        List<Object[]> paramList = new ArrayList<>(32);
        // 分录参数
        List<Object[]> paramEntryList = new ArrayList<>(32);
        // Source setting id to new header id. An id is assigned the first time that setting
        // appears among the entry rows, so headers and entries share the same new id.
        Map<Object, Long> map = new HashMap<>(32);
        int groupIndex = 0;
        int entryIndex = 0;

        while (opBizDataCopy.hasNext()) {
            Row row = opBizDataCopy.next();
            Object id = row.get("id");
            opIdList.add(id);
        }
        SqlBuilder sqlBuilder1 = new SqlBuilder();
        sqlBuilder1.append("select fid as id,foperationkey as operationkey,fseq as seq from t_meta_opbizrulesetentry where ");
        sqlBuilder1.appendIn("fid", opIdList.toArray());
        logger.info("ReserveServiceUpgradeServiceImpl:开始查询启用操作服务分录操作。");
        // 获取启用操作服务单据分录数据
        DataSet opBizEntryDatas = DB.queryDataSet(ReserveServiceUpgradeServiceImpl.class.getName(), metaRoute, sqlBuilder1);
        logger.info("ReserveServiceUpgradeServiceImpl:结束查询启用操作服务分录操作。");
        Map<Object, List<Object>> idToOpKeyMapping = new HashMap<>(32);
        logger.info("ReserveServiceUpgradeServiceImpl:设置预留服务配置分录参数。");
        while (opBizEntryDatas.hasNext()) {
            Row row = opBizEntryDatas.next();
            Object id = row.get("id");
            Object seq = row.get("seq");
            // Entry rows with a blank operation key are dropped. A setting whose keys are all
            // blank gets no header id and is skipped in the header pass.
            if (StringUtils.isEmpty(row.getString("operationkey"))) {
                continue;
            }
            String operationkey = (String) row.get("operationkey");
            List<Object> opKeyList = idToOpKeyMapping.computeIfAbsent(id, k -> new ArrayList<>(16));
            opKeyList.add(operationkey);
            if (!map.containsKey(id)) {
                map.put(id, reServiceId[groupIndex]);
                groupIndex++;
            }
            // entryIndex moves up once per kept entry row, and the ids come from a pool of 1000,
            // so at most 1000 entry rows can be numbered.
            paramEntryList.add(new Object[]{map.get(id), entryIds[entryIndex], seq, operationkey});
            entryIndex++;
        }
        logger.info("ReserveServiceUpgradeServiceImpl:设置预留服务配置单头参数。");
        try {
            while (opBizData.hasNext()) {
                StringBuilder billOption = new StringBuilder();
                Row row = opBizData.next();
                // Rows without a service name or an object type are skipped, because the group id
                // and the bill object depend on both.
                if (row.get("opbizrule") == null || "".equals(row.getString("opbizrule"))) {
                    continue;
                }
                String opBizRule = (String) row.get("opbizrule");
                if (row.get("objecttype") == null || "".equals(row.getString("objecttype"))) {
                    continue;
                }
                String objectType = row.getString("objecttype");
                Object id = row.get("id");

                List<Object> opKey = idToOpKeyMapping.get(id);
                // The key list starts and ends with a comma. Keys "save" and "audit" give
                // ",save,audit,".
                billOption.append(",");
                // A setting with no kept operation keys gets no header row, which matches it
                // having no id in map.
                if (opKey == null) {
                    continue;
                }
                for (Object opString : opKey) {
                    billOption.append(opString).append(",");
                }
                paramList.add(new Object[]{map.get(id), reserveServiceGroup.get(opBizRule), objectType, billOption.toString(), "C", "1"});
            }
            StringBuilder sqlBuilder2 = new StringBuilder();
            sqlBuilder2.append("insert into t_msmod_reserveservice (fid , fgroupid , fbillobject ,fbilloperation,fstatus,fenable) values(?,?,?,?,?,?)");
            StringBuilder sqlBuilder3 = new StringBuilder();
            sqlBuilder3.append("insert into t_msmod_resservicentry (fid , fentryid ,fseq, foperation) values(?,?,?,?)");
            logger.info("ReserveServiceUpgradeServiceImpl:执行插入操作开始。");
            // requiresNew runs the header insert, the entry insert and the flag update in their
            // own transaction, so they commit or roll back together.
            try (TXHandle handle = TX.requiresNew()) {
                try {
                    logger.info("ReserveServiceUpgradeServiceImpl:执行插入单头Sql：【" + "insert into t_msmod_reserveservice "
                            + "(insert into t_msmod_reserveservice (fid , fgroupid , fbillobject ,fbilloperation , fstatus , fenable) values(?,?,?,?,?,?)" +
                            "】" +
                            "；更新参数是：【" + paramList.toString() + "】。");
                    // 插入单头
                    DB.executeBatch(scmRoute, sqlBuilder2.toString(), paramList);
                    logger.info("ReserveServiceUpgradeServiceImpl:执行插入分录SQL语句为：【" + "insert into t_msmod_resservicentry "
                            + "(fid , fentryid ,fseq, foperation) values(?,?,?,?)" +
                            "】；" +
                            "更新参数是：【" + paramEntryList.toString() + "】。");
                    DB.executeBatch(scmRoute, sqlBuilder3.toString(), paramEntryList);
                    logger.info("ReserveServiceUpgradeServiceImpl:执行更新成功。");
                    // Setting BillTypeParam to '1' in the same transaction is what makes
                    // checkUpgrade skip every later run.
                    DB.execute(new DBRoute("scm"), "update t_msmod_dbparam set fvalue = '1' where fkey = ?", new Object[]{"BillTypeParam"});
                } catch (Throwable ex) {
                    // 插入失败时回滚事务
                    handle.markRollback();
                    // The rethrow leaves the rollback mark in place while the handle closes; the
                    // outer catch only logs the error.
                    throw ex;
                }
            }
        } catch (Exception e) {
            // Any failure ends here after logging, so the caller is not told that the copy failed.
            logger.error("ReserveServiceUpgradeServiceImpl error : ", e);
        }
    }


    /**
     * 数据是否已升级过
     */
    private boolean checkUpgrade() {
        // Reads the upgrade flag row from t_msmod_dbparam in the scm database.
        String switchSql = "select fvalue as value from t_msmod_dbparam where fkey = ?";
        boolean flag = false;
        try (DataSet switchSet = DB.queryDataSet(this.getClass().getName(), new DBRoute("scm")
                , switchSql, new Object[]{"BillTypeParam"})) {
            // True if any row for the key has value "1"; with no row the result is false and the
            // copy runs.
            for (Row row : switchSet) {
                String value = row.getString("value");
                if ("1".equals(value)) {
                    flag = true;
                }
            }
        }
        return flag;
    }


}
