/*
 * Seeds the reserve operation log once. When no row with op 'init' exists, it sums the positive
 * reserve record quantities per aggregate id, balance object and balance id. It then inserts, in a
 * single batch, one 'init' log row for each non-zero balance id and one for each non-zero
 * aggregate id. Row ids come from a block of pre-generated global ids, and the hook reports
 * success whether or not any rows were inserted.
 */
package kd.mpscmm.mscommon.mservice.common.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class ReserveLogUpgradeServiceImpl implements IUpgradeService {
	
	private final DBRoute scmRoute = new DBRoute("scm");
	
	private static final int maxCount = 300000;
	
	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		
		String exitSql = "SELECT COUNT(fid) as recordCount FROM t_msmod_reserve_oplog WHERE fop ='init'";
		DataSet exitSet = DB.queryDataSet("kd.mpscmm.mscommon.mservice.common.upgrade.ReserveLogUpgradeServiceImpl.selectRecord",scmRoute, exitSql);
		Row exitRow = exitSet.next();
		int count = exitRow.getInteger("recordCount");
		// A non-zero count means seeding already ran, so running the upgrade again adds no
		// duplicate init rows.
		if(count == 0) {
			String insertSql = "insert into t_msmod_reserve_oplog(freserverecordid,fcreaterid,fcreatedate,fbal_obj_id,fbalid,fbaseqty,fqty,fqty2nd,fop,foptype,fid) values(1,0,?,?,?,?,?,?,'init','init',?)";
			//查单据头数据
			String selectSql = "select faggregateid,f_bal_obj_id,f_bal_id,sum(f_base_qty) AS baseQty,sum(f_qty) AS qty,sum(f_qty2nd) AS qty2nd FROM t_msmod_reserverecord WHERE f_base_qty>0 GROUP BY faggregateid,f_bal_obj_id,f_bal_id";
			DataSet recordSet = DB.queryDataSet("kd.mpscmm.mscommon.mservice.common.upgrade.ReserveLogUpgradeServiceImpl.selectRecord", scmRoute, selectSql);
			Date date = new Date();
			List<Object[]> paramList =new ArrayList<>(124);
			// Generating the ids in one call avoids a separate id request per inserted row for the
			// first 300000 rows.
			long[] ids = DB.genGlobalLongIds(ReserveLogUpgradeServiceImpl.maxCount);
			int i=0;
			while(recordSet.hasNext()) {
				Row row = recordSet.next();
				long balId = row.getLong("f_bal_id");
				long aggId = row.getLong("faggregateid");
				// A zero balance id produces no balance-keyed row, but the same group can still
				// produce an aggregate-keyed row.
				if(balId!=0) {
					paramList.add(buildLogObj(date, row, balId, row.getString("f_bal_obj_id"), ids, i));
					i++;
				}
				// A group with balance id 5 and aggregate id 9 yields two rows. The first is keyed
				// by 5 with its own balance object, and the second by 9 with object
				// "msmod_reserveaggre". Both carry the same sums and take ids[i] and ids[i+1].
				if(aggId!=0) {
					paramList.add(buildLogObj(date, row, aggId, "msmod_reserveaggre", ids, i));
					i++;
				}
			}
			if(paramList.size()>0) {
				DB.executeBatch(scmRoute, insertSql, paramList);
			}
		}
		result.setSuccess(true);
		return result;
	}
	private Object[] buildLogObj(Date date,Row row,long aggId,String balObj,long[] ids,int i) {
		Object[] param = new Object[7];
		param[0] = date;
		param[1] = balObj;
		param[2] = aggId;
		param[3] = row.getBigDecimal("baseQty");
		param[4] = row.getBigDecimal("qty");
		param[5] = row.getBigDecimal("qty2nd");
		long id =0;
		// Here i counts the rows added so far, so only rows past the first 300000 fall back to
		// requesting one id each.
		if(i >= maxCount) {//id超过30w自动产生id
			id = DB.genGlobalLongId();
		}else {
			id = ids[i]; 
		}
		param[6] = id;
		return param;
	}

}
