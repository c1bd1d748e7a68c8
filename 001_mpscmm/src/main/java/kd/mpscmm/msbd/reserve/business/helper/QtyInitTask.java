/*
 * Waits for a task's repair subtasks to end, then records the initialisation outcome. Once a
 * minute it polls bal_check_repair_task for rows with the entity's taskid as parent and status
 * other than "F". No rows means finished, an "E" seen before any "A" or "B" means failed, and
 * anything else means wait. When finished it runs AggregateCfgHelper.reserveQtyInit and writes
 * "1". A failure, including any exception while polling, writes "4". The entity is then saved.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import java.util.concurrent.Callable;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class QtyInitTask implements Callable<String> {

	private static Log logger = LogFactory.getLog(QtyInitTask.class);
	private DynamicObject entity;
	
	@Override
	public String call()  throws Exception {
		
		// An entity already flagged "1" is left untouched.
		if("1".equals(entity.getString("isinit"))) {
			return null;
		}
		
		boolean isFinished = false;
		boolean isFailed = false;
		QFilter qFilter = new QFilter("parenttask", "=", entity.getLong("taskid"));
		qFilter = qFilter.and("status", "!=", "F");
		try {
			while (!isFinished && !isFailed) {
				// 判断是否维护完毕
				DataSet taskDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
						"bal_check_repair_task", "status", new QFilter[] { qFilter }, "status");
				if (taskDataSet.hasNext()) {
					Row row = null;
					// Scanning stops at the first "A" or "B" row, which counts as still running
					// and leads to another wait.
					while (taskDataSet.hasNext()
							&& !("A".equals((row = taskDataSet.next()).getString("status")) || "B".equals(row.getString("status")))) {
						if ("E".equals(row.getString("status"))) {// 维护失败
							isFailed = true;
							break;
						}
					}
				} else {
					isFinished = true;
				}
				taskDataSet.close();

				// 任务未结束,休眠一分钟后再查询
				if (!isFinished && !isFailed) {
					Thread.sleep(60000);
				}
			}
		} catch (Exception e) {
			logger.error(e);
			isFailed = true;
		}
		
		String status = "1";
		//已维护完毕，初始化表数据
		if(isFinished) {
			AggregateCfgHelper.reserveQtyInit();
			entity.set("reserveinitstatus", "1");
		}
		//维护失败
		if(isFailed) {
			status = "4";
		}
		entity.set("isinit", status);
		entity.set("qtyinitstatus", status);
		SaveServiceHelper.save(new DynamicObject[] { entity });
		return null;
	}
	
	public QtyInitTask(DynamicObject entity) {
		this.entity = entity;
	}

}
