/*
 * Before the upgrade SQL runs, fills a blank transfer type on the reserve service rows of one
 * fixed group with the value 2. The query result is checked for rows first and consumed
 * afterwards, and the update is limited to the collected fids. Rows whose transfer type is already
 * set are not touched.
 */
package kd.mpscmm.mscommon.mservice.common.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class ReserveServiceTranstypeUpgradeImpl implements IUpgradeService {

	private static Log logger = LogFactory.getLog(ReserveServiceTranstypeUpgradeImpl.class);

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		DataSet replaceServiceCfg = getReplaceServiceCfg();
		// With no matching rows, the result is returned without calling setSuccess, and no update
		// runs.
		if (!replaceServiceCfg.hasNext()) {
			return result;
		}
		updateTransType(replaceServiceCfg);
		return result;
	}

	/**
	 * Collects every fid from the data set, which is read to the end here, then issues a single
	 * update through SqlBuilder.appendIn. Because the caller has already checked hasNext, the id
	 * list holds at least one id.
	 */
	private void updateTransType(DataSet replaceServiceCfg) {
		SqlBuilder sqlBuilder = new SqlBuilder();
		List<Long> ids = new ArrayList<>(8);
		while (replaceServiceCfg.hasNext()) {
			Row row = replaceServiceCfg.next();
			Long id = row.getLong("fid");
			ids.add(id);
		}
		logger.info("ids:" + ids.size());
		sqlBuilder.append("update t_msmod_reserveservice set ftransfertype = 2 where ")
		.append("(ftransfertype = '' or ftransfertype = ' ') and ");
		sqlBuilder.appendIn("FID", ids.toArray());
		DB.execute(new DBRoute("scm"), sqlBuilder);
	}

	private DataSet getReplaceServiceCfg() {
		StringBuilder sql = new StringBuilder();
		sql.append("select fid,ftransfertype from t_msmod_reserveservice where fgroupid = 1402856110217534464");
		return DB.queryDataSet(ReserveServiceTranstypeUpgradeImpl.class.getName(), DBRoute.of("scm"),
				sql.toString());
	}

}
