/*
 * Runs after the upgrade SQL and switches on two reserve-related application parameters, depending
 * on existing material inventory settings. Each check runs in its own new transaction. A parameter
 * is enabled only if at least one enabled material inventory record meets its condition. Success
 * is always reported once both steps return.
 */
package kd.mpscmm.mscommon.mservice.common.upgrade;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @desc 预留参数的升级服务
 */
public class ReserveScmParamUpgradeServiceImpl implements IUpgradeService {
	@Override
	public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
		UpgradeResult result = new UpgradeResult();
		DBRoute scmRoute = new DBRoute("scm");
		// 升级预留期
		upgradeReservePeriod(scmRoute);
		// 是否允许预留
		upgradeAllowReserve(scmRoute);
		result.setSuccess(true);
		return result;
	}

	/**
	 * Enables RESERVE002 when any enabled material inventory record has a reservation period
	 * greater than zero; otherwise the parameter is left unchanged.
	 */
	private void upgradeReservePeriod(DBRoute scmRoute) {
		try (TXHandle txHandle = TX.requiresNew()) {
			QFilter materialQFilter = new QFilter("reservationperiod", ">", 0);
			materialQFilter = materialQFilter.and("enable", "=", "1");
			if (QueryServiceHelper.exists("bd_materialinventoryinfo", materialQFilter.toArray())) {
				String updateSql = "update t_sbs_scmcapplevelparam set fenable='1' where fnumber = 'RESERVE002'";
				DB.execute(scmRoute, updateSql);
			}
		}
	}

	/**
	 * Enables RESERVE001 when any enabled material inventory record has isreserve equal to "0"; no
	 * record matching leaves the parameter as it is.
	 */
	private void upgradeAllowReserve(DBRoute scmRoute) {
		try (TXHandle txHandle = TX.requiresNew()) {
			QFilter materialQFilter = new QFilter("isreserve", "=", "0");
			materialQFilter = materialQFilter.and("enable", "=", "1");
			if (QueryServiceHelper.exists("bd_materialinventoryinfo", materialQFilter.toArray())) {
				String updateSql = "update t_sbs_scmcapplevelparam set fenable='1' where fnumber = 'RESERVE001'";
				DB.execute(scmRoute, updateSql);
			}
		}
	}
}
