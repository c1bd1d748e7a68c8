/*
 * Reads supply-chain application parameters with a per-thread cache. When parameter INV0007 is on,
 * it also records one async-control row per thread. dealHighHotInfo first checks that parameter
 * through getScmParam. On the thread's first call it makes two ids, creates T_RESERVE_ASYNC_INFO
 * with its key and index on the bill's database route if missing, and inserts a row. It then
 * caches the transaction id under "reserveHighHotTransId", so later calls on that thread do
 * nothing.
 */
package kd.mpscmm.msbd.reserve.business;

import java.io.Serializable;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReserveCommonHelper {

	private static final Log logger = LogFactory.getLog(ReserveCommonHelper.class);

    /** 高热数据异步标志创建SQL T_RESERVE_ASYNC_INFO*/
    private static String[] highHotCreateSql = new String[] {
            "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_RESERVE_ASYNC_INFO') CREATE TABLE T_RESERVE_ASYNC_INFO ( "
                    + "FID BIGINT NOT NULL DEFAULT '0',"
                + "FTRANSID BIGINT NOT NULL DEFAULT '0') ",
            "EXEC P_ALTERPK 'PK_T_RESERVE_ASYNC_INFO', 'T_RESERVE_ASYNC_INFO', 'FID', '1' ",
            "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_RESERVE_ASYNC_TRANSID') CREATE INDEX IDX_RESERVE_ASYNC_TRANSID ON T_RESERVE_ASYNC_INFO ( "
                    + "FTRANSID) " };

    /**
     * 获取上层的参数值（按线程缓存）
     * @param paramNumber 参数编码
     * @return 参数是否启用
     */
    public static boolean getScmParam(String paramNumber) {
    	// The prefixed key keeps each parameter number in its own thread-cache slot.
    	String cacheKeyName = "Reserve_" + paramNumber;
		boolean isEnable = false;
		// A missing parameter row still caches false, so it is not queried again on this thread.
		if (ThreadCache.get(cacheKeyName) == null) {
			QFilter qFilter = new QFilter("number", "=", paramNumber);
			DynamicObject scmParam = QueryServiceHelper.queryOne("sbs_scmcapplevelparam", "enable",
					qFilter.toArray());
			if (scmParam != null) {
				isEnable = (boolean) scmParam.getBoolean("enable");
			}
			ThreadCache.put(cacheKeyName, isEnable);
		} else {
			isEnable = (boolean) ThreadCache.get(cacheKeyName);
		}
        return isEnable;
    }
    
	
    /**
     * 高热数据处理
     * @param billName 单据标识
     */
    public static void dealHighHotInfo(String billName) {
        // A null bill name leaves no route to resolve, so nothing is recorded.
        if (billName==null) {
            return;
        }
        // 获取参数 看是否进行高热异步控制处理
        boolean isHighHot = getScmParam("INV0007");
        // The null check on the cached id limits table setup and the insert to once per thread
        // while the parameter is on.
        if (isHighHot&&ThreadCache.get("reserveHighHotTransId")==null) {
            // 获取事务号
            long[] transIds = DB.genLongIds("T_RESERVE_ASYNC_INFO", 2);
            // 获取数据连接
            MainEntityType balEntityType = MetadataServiceHelper.getDataEntityType(billName);
            // The route comes from the bill's metadata, so the table lives in the bill's database.
            DBRoute route = DBRoute.of(balEntityType.getDBRouteKey());
            String createTableSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = 'T_RESERVE_ASYNC_INFO') CREATE TABLE T_RESERVE_ASYNC_INFO ( "
            		+ "FID BIGINT NOT NULL DEFAULT '0',"
                    + "FTRANSID BIGINT NOT NULL DEFAULT '0') ";
            String pkSql = "EXEC P_ALTERPK 'PK_T_RESERVE_ASYNC_INFO', 'T_RESERVE_ASYNC_INFO', 'FID', '1' ";
            String indexSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'IDX_RESERVE_ASYNC_TRANSID') CREATE INDEX IDX_RESERVE_ASYNC_TRANSID ON T_RESERVE_ASYNC_INFO ( "
                    + "FTRANSID) " ;
            // The table must exist before the primary key and index statements run.
            executeSql(route, createTableSql);
            executeSql(route, pkSql);
            executeSql(route, indexSql);
            String insertSql = StringUtils.join(new Serializable[] {"insert into T_RESERVE_ASYNC_INFO(FID,FTRANSID) values(",transIds[0],",",transIds[1],")"});
            executeSql(route, insertSql);
            // The id is cached only after the insert succeeds; if the insert throws, the next call
            // tries again.
            ThreadCache.put("reserveHighHotTransId", transIds[1]);
        }
    }
    
    private static void executeSql(DBRoute db,String sql) {
        DB.execute(db, sql);
    }

}
