/*
 * Runs a combined scheme's entries as partition main tasks, batch by batch. Entries are grouped by
 * execution order: entries that share an order start together, and each new order waits until the
 * previous batch stops running. While it waits it polls the run flag for user cancellation and,
 * when stoponfail is set, the batch's failure state. A mutex key and a run flag are set on start,
 * and doStop always clears them, along with the subtask counters of every main task that was
 * started.
 */
package kd.mpscmm.msbd.partitiontask.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.partitiontask.PartitionTaskBuilder;
import kd.mpscmm.msbd.partitiontask.bean.PartitionTaskInfo;
import kd.mpscmm.msbd.partitiontask.exception.PartitionTaskErrorCode;

/**
 * 一类组合任务：
 * 1. 依次执行多个分批框架任务-按方案一个任务
 * 2. 需要保证执行顺序：setting里配置的 执行顺序号
 * 3. 相同执行顺序号的，可以并行执行
 */
public class CombinPartitionTask extends AbstractTask {
	
	private static final Log logger = LogFactory.getLog(CombinPartitionTask.class);
	
	
	/**
	 * Polling interval in milliseconds (10 seconds) between status checks while waiting on main
	 * tasks.
	 */
	public static Long INTERVAL = 10000L;

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
		Long combinTaskId = (Long)params.get("taskid");
		
		String mutexKey = (String)params.get("mutexkey");
		String execAppId = (String)params.get("appId");
		if(StringUtils.isEmpty(execAppId)) {//线上执行，系统在参数中设置
			execAppId = "im";//用于线下执行组合任务，不传递appId，部分单据保存的时候用到会为空
		}
		
		DynamicObject combinTask = BusinessDataServiceHelper.loadSingle(combinTaskId, "msbd_tasklog");
		DynamicObject combinScheme = combinTask.getDynamicObject("combinscheme");
		boolean stopOnFail = combinScheme.getBoolean("stoponfail");//是否失败终止 所有任务 
		
		List<String> allMainTaskIdList = new ArrayList<String>();//设置中的所有主任务
		try {
			// This runs inside the try, so a failure here is still recorded on the combined task
			// log and the finally block still runs doStop.
			PartitionTaskHelper.checkAndAddMutex(mutexKey, combinTaskId);
			PartitionTaskHelper.setRunTask(combinTaskId, this.taskId);
			//初始化运行标志
			PartitionTaskHelper.initRunningFalg(combinTaskId.toString());

			//1. 反序列化参数
			String paramTag = combinTask.getString("param_tag");
			// Keys of paramMap are each entry's position in the scheme's entry list before
			// sorting, given as a string.
			Map<String,Map<String,Object>> paramMap = SerializationUtils.fromJsonString(paramTag, Map.class);
			DynamicObjectCollection entryCol = combinScheme.getDynamicObjectCollection("entryentity");
			//分录id -参数序号 
			Map<String, String> seqMap = new HashMap<String, String>(entryCol.size());
			int size = entryCol.size();
			for(int i=0;i<size;i++) {
				DynamicObject entry = entryCol.get(i);
				seqMap.put(entry.getString("id"), i+"");
			}
			// seqMap was filled before this sort, so each entry still finds its own parameters
			// after it moves.
			entryCol.sort((entry1,entry2) ->{
				return entry1.getInt("execorder")-entry2.getInt("execorder");
			});

			// Starting at 0 means entries with order 0 start at once; the first entry with any
			// other order takes the waiting branch while the batch list is still empty.
			int preExecOrder = 0;
			List<String> execMainTaskIdList = new ArrayList<String>();//一批执行的主任务

			for(DynamicObject entry : entryCol) {
				//依次启动任务
				DynamicObject scheme = entry.getDynamicObject("scheme");
				String seq = seqMap.get(entry.getString("id"));
				PartitionTaskBuilder builder = new PartitionTaskBuilder();
				Map<String, Object> param =paramMap.get(seq);

				PartitionTaskInfo task = builder
						.setSchemeId(scheme.getLong("id"))
						.setParam(param)
						.setAppId(execAppId)
						.build();
				int execOrder = entry.getInt("execorder");
				Long mainTaskId;
				// For example, orders 1, 1, 2: the first entry waits on an empty list and starts;
				// the second shares order 1 and starts at once; the third waits until both order-1
				// tasks stop running, then starts.
				if(execOrder == preExecOrder) {
				//执行顺序相同，多个任务可以并行执行
					mainTaskId = task.execute();
				}else {
					//执行顺序不同，需要等待上个批次的任务执行完成
					while (PartitionTaskHelper.isTaskListRunning(execMainTaskIdList)) {
							//不是继续运行
							if (!PartitionTaskHelper.isContinueRunning(combinTaskId.toString())) {
								//直接抛出异常
								throw new KDBizException(PartitionTaskErrorCode.getUserCancelError());
							}
							// With stoponfail, a failed task in the running batch aborts
							// everything without waiting for the rest of the batch.
							if (stopOnFail && PartitionTaskHelper.isTaskListFail(execMainTaskIdList)) {
								//失败终止，存在子任务失败
								throw new KDBizException(PartitionTaskErrorCode.getStopOnFailError());
							}
							try {
								// An interrupt is only logged, and the loop keeps polling.
								Thread.sleep(INTERVAL);
							} catch (InterruptedException e) {
								logger.error(e.getMessage(), e);
							}
					}
					// Failures are checked again here because the loop exits as soon as nothing is
					// running, and a task may have failed and finished between two polls.
					if (stopOnFail && PartitionTaskHelper.isTaskListFail(execMainTaskIdList)) {
						//失败终止，存在子任务失败
						throw new KDBizException(PartitionTaskErrorCode.getStopOnFailError());
					}
					mainTaskId = task.execute();
					// The batch list is cleared after starting the new task but before its id is
					// added, so the list then holds only the new batch.
					execMainTaskIdList.clear();
				}
				preExecOrder = execOrder;
				
				// A null id is not tracked, so that task is neither waited on nor cleared in
				// doStop.
				if(mainTaskId!=null) {
					execMainTaskIdList.add(mainTaskId.toString());
					allMainTaskIdList.add(mainTaskId.toString());
				}
			}
			//等着直到配置的所有主任务执行完
			while (PartitionTaskHelper.isTaskListRunning(allMainTaskIdList)) {
					//不是继续运行
					if (!PartitionTaskHelper.isContinueRunning(combinTaskId.toString())) {
						//直接抛出异常
						throw new KDBizException(PartitionTaskErrorCode.getUserCancelError());
					}
					try {
						Thread.sleep(INTERVAL);
					} catch (InterruptedException e) {
						logger.error(e.getMessage(), e);
					}
			}
			// Success is recorded, and this schedule job removed, only after every started main
			// task has stopped running.
			PartitionTaskHelper.setSuccessTask(combinTaskId);
			PartitionTaskHelper.deleteJob(this.taskId);
		}catch(Exception e) {
			logger.error("组合任务执行失败", e);
			// Any failure, including cancellation and stop-on-fail, is stored on the combined task
			// log and rethrown wrapped in the exec-task error code.
			PartitionTaskHelper.setErrTask(combinTaskId, e.getMessage());
			throw new KDException(PartitionTaskErrorCode.getExecTaskError(),new Object[] {e});
		}finally {
			//清空运行标志及信号量
			this.doStop(combinTaskId.toString(), allMainTaskIdList, mutexKey, combinTaskId);
		}
		
	}
	

	/**
	 * 清空运行标志及信号量
	 * @param combinTaskId
	 * @param mainTaskIdList
	 * @param mutexKey
	 * @param taskId2
	 */
	private void doStop(String combinTaskId, List<String> mainTaskIdList, String mutexKey, Long taskId2) {
		// Runs on both success and failure, from the finally block in execute.
		PartitionTaskHelper.clearRunningFalg(combinTaskId);
		PartitionTaskHelper.releaseMutex(mutexKey, taskId2);
		for(String mainTaskId : mainTaskIdList) {
			//清空子任务
			PartitionTaskHelper.subTaskRunningCountClear(mainTaskId);
		}
	}

}
