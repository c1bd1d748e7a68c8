package kd.mpscmm.mscommon.mservice.common.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * Upgrade step that fills new reserve columns and copies the old field mapping tables into the
 * T_SBS_BILLFIELDMAP tables, all on the scm route.
 */
public class ReserveDataUpgradeServiceImpl implements IUpgradeService {

	private final DBRoute scmRoute = new DBRoute("scm");

	/**
	 * Aliases become the target column names, because the insert takes its column list from the
	 * result set metadata. The last entry writes a fixed literal into FBIZAPPID on every copied
	 * header.
	 */
	private static final String[] sqlFileds = new String[] { "FNUMBER", "F_SOURCE_BILL AS FSOURCEBILL",
			"F_TARGET_OBJ AS FTARGETOBJ", "FCREATORID AS FCREATERID", "FCREATETIME AS FCREATEDATE", "FMODIFIERID",
			"FMODIFYTIME AS FMODIFYDATE", "FENABLE AS FISENABLE", "'0ZACM0PE=J24' AS FBIZAPPID" };
	private static final String[] sqlEntryFileds = new String[] { "FID", "FSEQ", "F_TARGET_COL_NAME AS FTARGETOBJCOLNO",
			"F_TARGET_COL AS FTARGETOBJCOL", "F_SOURCE_COL_NAME AS FSOURCEBILLCOLNO", "F_SOURCE_COL AS FSOURCEBILLCOL" };
	private static final String[] sqlLFileds = new String[] { "FID", "FLOCALEID", "FNAME" };

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		// The four steps run in this order; nothing here catches a DB exception, so success is set
		// only after all of them finish.
		reserveSchemeUp();
		reserveRuleUp();
		mapCfgUp();
		reserveRecodrUp();
		result.setSuccess(true);
		return result;
	}

	private void reserveRecodrUp() {
		// Copies f_bal_id into fbalentryid on every record.
		String supSql = "update t_msmod_reserverecord set fbalentryid = f_bal_id where 1=1";
		DB.execute(scmRoute, supSql);
	}

	private void mapCfgUp() {
		// 需从old数据删除的数据集合
		String supSql = "select fid from t_sbs_billfieldmap where ftargetobj = 'msmod_std_inv_field' and fid not in(1165019949589434368,1225328658986566656,1292127761950835712)";
		String delSql = "delete t_sbs_billfieldmap where fid  in ";
		String delESql = "delete t_sbs_billfieldmap_e where fid  in";
		DataSet supCfgData = DB.queryDataSet(this.getClass().getName(), scmRoute, supSql);
		StringBuilder sb = new StringBuilder("(");
		int i = 0;
		while (supCfgData.hasNext()) {
			Row next = supCfgData.next();
			if (i > 0) {
				sb.append(" , ");
			}
			sb.append(next.get("fid").toString());
			++i;
		}
		sb.append(" )");
		String subSql = sb.toString();
		// Skips both deletes when nothing matched, since the built text would be "( )", an empty
		// IN list.
		if (i > 0) {
			DB.execute(scmRoute, delSql + subSql);
			DB.execute(scmRoute, delESql + subSql);
		}
		reserveMapUp();
	}

	private void reserveMapUp() {
		String algoKey = this.getClass().getName();
		// FID order here and in the filter makes header row j get ids[j], which the remap below
		// relies on.
		String fSql = "SELECT FID FROM  T_MSMOD_FIELD_MAPPING WHERE F_TARGET_OBJ = 'msmod_std_request_bill' ORDER BY FID ";
		DataSet fids = DB.queryDataSet(algoKey, scmRoute, fSql);
		List<Long> oldIds = new ArrayList<>(16);
		StringBuilder sbF = new StringBuilder(" FID IN ( ");
		int i = 0;
		while (fids.hasNext()) {
			Row row = fids.next();
			if (i > 0) {
				sbF.append(" ,");
			}
			sbF.append(row.get("FID"));
			oldIds.add(row.getLong("FID"));
			++i;
		}
		// No source mappings means nothing to copy and no ids to generate.
		if (i == 0) {
			return;
		}
		// The filter also carries the ORDER BY, so excuteMapSql reads headers in the same FID
		// order as oldIds.
		sbF.append(" ) ORDER BY FID ");
		String filter = sbF.toString();
		long[] ids = DB.genLongIds("T_SBS_BILLFIELDMAP", oldIds.size());

		excuteMapSql(sqlFileds, "T_MSMOD_FIELD_MAPPING", "T_SBS_BILLFIELDMAP", filter, "FID",ids);
		// Entry and locale rows keep their old FID and get fresh primary keys; the updates below
		// then point them at the new header ids.
		excuteMapSql(sqlEntryFileds, "T_MSMOD_FIELDS", "T_SBS_BILLFIELDMAP_E", filter, "FENTRYID",null);
		excuteMapSql(sqlLFileds, "T_MSMOD_FIELD_MAPPING_L", "T_SBS_BILLFIELDMAP_L", filter, "FPKID",null);
		
		List<Object[]> fidParams = new ArrayList<>(oldIds.size());
		for(int j=0;j<oldIds.size();j++) {
			Object[] pIds= new Object[2];
			pIds[0] = ids[j];
			pIds[1] = oldIds.get(j);
			fidParams.add(pIds);
		}
		// Must run after the copies. Each pair is (new id, old id): the header at oldIds.get(0)
		// becomes ids[0].
		DB.executeBatch(scmRoute, "UPDATE T_SBS_BILLFIELDMAP_E set fid = ? where fid = ?", fidParams);
		DB.executeBatch(scmRoute, "UPDATE T_SBS_BILLFIELDMAP_L set fid = ? where fid = ?", fidParams);
	}
	
	private void excuteMapSql(String[] fields,String srcTable,String tarTable,String filter,String pKey,long[] ids) {
		StringBuilder sel = new StringBuilder("SELECT ");
		for (int i = 0; i < fields.length; i++) {
			if (i > 0) {
				sel.append(" ,");
			}
			sel.append(fields[i]);
		}
		sel.append(" FROM ").append(srcTable).append(" WHERE ").append(filter);
		DataSet oldData = DB.queryDataSet(this.getClass().getName(), scmRoute, sel.toString());
		Field[] newFields = oldData.getRowMeta().getFields();
		// Slot 0 of each parameter row holds the primary key, so there is one more parameter than
		// selected columns. With sqlLFileds this gives INSERT INTO T_SBS_BILLFIELDMAP_L ( FPKID ,
		// FID ,FLOCALEID ,FNAME ) VALUES ( ? , ? , ? , ? ).
		int paramLenth = newFields.length + 1;
		List<Object[]> params = new ArrayList<>(16);
		while (oldData.hasNext()) {
			Row row = oldData.next();
			Object[] obj = new Object[paramLenth];
			for (int i = 1; i < paramLenth; i++) {
				obj[i] = row.get(newFields[(i - 1)].getName());
			}
			params.add(obj);
		}
		// Callers that pass ids must pass at least as many as the rows read here.
		if(ids==null) {
			ids = DB.genLongIds(tarTable, params.size());
		}
		for (int i = 0; i < params.size(); i++) {
			params.get(i)[0] = ids[i];
		}

		StringBuilder inSql = new StringBuilder(" INSERT INTO ");
		inSql.append(tarTable).append(" ( ").append(pKey).append(" , ");
		for (int i = 0; i < newFields.length; i++) {
			if (i > 0) {
				inSql.append(" ,");
			}
			inSql.append(newFields[i].getName());
		}
		inSql.append(" ) VALUES ( ? ");
		for (int i = 0; i < newFields.length; i++) {
			inSql.append(" , ? ");
		}
		inSql.append(" ) ");
		DB.executeBatch(scmRoute, inSql.toString(), params);
	}

	private void reserveRuleUp() {
		// 步骤1 维护需求单数据，分配策略2.0的需求单
		String strategySql = "select t1.f_pick_inv_rule_id, t.f_require_bill_id from t_msmod_stragtegy t inner join t_scheme_ruleentry t1 on t.fid = t1.fid";
		DataSet strategys = DB.queryDataSet(this.getClass().getName(), scmRoute, strategySql);
		String ruleSql = "update t_msmod_reserve_rule set fdemandsrcobj = ?  where fid = ?";
		// Applies to every rule; it has no filter.
		String ruleSql1 = "update t_msmod_reserve_rule set fsupsrcobj = 'im_inv_realbalance'";
		List<Object[]> params = new ArrayList<>(16);
		while (strategys.hasNext()) {
			Object[] requireParam = new Object[2];
			Row row = strategys.next();
			// Sets the demand source object of rule f_pick_inv_rule_id to the strategy's require
			// bill id.
			requireParam[0] = row.get("f_require_bill_id");
			requireParam[1] = row.get("f_pick_inv_rule_id");
			// Flushes only once more than 1000 rows are pending, so a batch holds up to 1001
			// updates.
			if (params.size() > 1000) {
				executeRuleSql(ruleSql, params);
				params.clear();
			}
			params.add(requireParam);
		}
		if (params.size() > 0) {
			executeRuleSql(ruleSql, params);
		}

		// 步骤2 维护现货更新规则
		DB.execute(scmRoute, ruleSql1);
	}

	private void executeRuleSql(String ruleSql, List<Object[]> params) {
		DB.executeBatch(scmRoute, ruleSql, params);
	}

	private void reserveSchemeUp() {
		// 自动预订,维护默认值
		String sql = "update t_msmod_reserve_scheme set fautoreserve = '1' ,f_data_status = 'A'";
		String sql1 = "update t_msmod_reserve_scheme set fsupdiff = 'A' where f_result_handler in ('2','6')";
		String sql2 = "update t_msmod_reserve_scheme set fsupdiff = 'B' where f_result_handler in ('1','3','4')";
		DB.execute(scmRoute, sql);
		DB.execute(scmRoute, sql1);
		DB.execute(scmRoute, sql2);
	}
}
