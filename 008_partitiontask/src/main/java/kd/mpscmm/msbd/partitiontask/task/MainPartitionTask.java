/*
 * Runs one partition main task. It loads the task log and its scheme settings, then calls the
 * scheme's IPartitionTaskExecutor class to split the request parameters into batches. It then
 * writes one subtask log per batch and submits as many subtasks as the parallel limit allows. If
 * any step fails, it marks the main task and every subtask already built as failed, clears the
 * running count and releases the mutex before rethrowing.
 */
package kd.mpscmm.msbd.partitiontask.task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.partitiontask.api.IPartitionTaskExecutor;
import kd.mpscmm.msbd.partitiontask.exception.PartitionTaskErrorCode;

/**
 * 主要作用：
 * 调用接口IPartitionTaskExecutor参数分批设计方法，
 * 生成子任务日志 msbd_tasklog
 * 提交子任务到定时任务平台
 * 生成成功，主任务状态为成功
 * 生成失败,主任务状态为 失败，已生成的子任务状态置为失败。
 * 
 */
public class MainPartitionTask extends AbstractTask {
	
	private static final Log logger = LogFactory.getLog(MainPartitionTask.class);
	
	
	/**
	 * Number of subtask logs collected before each batch save.
	 */
	private static final int SAVE_SIZE = 2000;

	@Override
	public void execute(RequestContext ctx, Map<String, Object> paramMap) throws KDException {
		Long mainTaskId = (Long)paramMap.get("taskid");
		
		String mutexKey = (String)paramMap.get("mutexkey");
		String execAppId = (String)paramMap.get("appId");
		//存储子任务id-name
		Map<Long,String> subTaskIdNameMap = null;
		try {
			//获取参数
			DynamicObject mainTaskLogInfo = BusinessDataServiceHelper.loadSingle(mainTaskId, "msbd_tasklog");
			// Records this schedule job id on the main task log so that a later deleteJob(taskId)
			// call can remove it.
			PartitionTaskHelper.setRunTask(mainTaskId, this.taskId);
			String paramTag = mainTaskLogInfo.getString("param_tag");
			// 反序列化
			Map<String, Object> requestParams = SerializationUtils.fromJsonString(paramTag, Map.class);
			Long schemeId = mainTaskLogInfo.getDynamicObject("schemeid").getLong("id");
			Map<String, Object> schemeParams = PartitionTaskHelper.buildSchemeParams(schemeId);

			// 加互斥锁
			PartitionTaskHelper.checkAndAddMutex(mutexKey, mainTaskId);
			List<Map<String, Object>> paramsList;
			// Any error from the executor class is wrapped in the call-method error code to set it
			// apart from framework errors.
			try {
				// 分析并分批参数
				paramsList = analyseAndPartitionParams(schemeParams, requestParams);

			} catch (Exception e) {
				// 参数模式的错误
				throw new KDException(e, PartitionTaskErrorCode.getCallMethodError());
			}
			// 判断
			if (paramsList == null || paramsList.isEmpty()) {
				// 参数分批未返回结果
				throw new KDException(PartitionTaskErrorCode.getNotReturnResult());
			}
			// 子任务id-计划名称组装
			subTaskIdNameMap = buildSubTaskLogInfo(mainTaskId, schemeParams, paramsList, mutexKey);

			// The running count starts at the total number of subtasks created, not at the number
			// dispatched below.
			PartitionTaskHelper.initRunningCount(mainTaskLogInfo.getString("id"),subTaskIdNameMap.size());
			
			
			// The scheme parameters must contain runbyorder as a Boolean and, when it is false,
			// maxparallel as an Integer, or unboxing fails.
			boolean runByOrder =(Boolean)schemeParams.get("runbyorder");
			int maxParallel = runByOrder ? 1 : (Integer)schemeParams.get("maxparallel");
			if(maxParallel ==0) {//0代表无限制
				maxParallel = Integer.MAX_VALUE;
			}

			// The lock is named by the main task log id and held for the whole dispatch loop;
			// try-with-resources closes it afterwards.
			try (DLock lock = DLock.create(mainTaskLogInfo.getString("id"), ResManager.loadKDString("分批框架任务锁%s", "mainTaskLock", "mpscmm-msbd-partitiontask",new Object[] { mainTaskLogInfo.getString("id") }))) {
				lock.lock();
				int curIndex=0;
				for(Map.Entry<Long, String> task : subTaskIdNameMap.entrySet()) {
					//立即执行提交任务
					PartitionTaskHelper.dispatchSubJob(task.getValue(),task.getKey(), execAppId);
					curIndex++;
					// Dispatches the first maxParallel entries in HashMap iteration order, which
					// is not creation order. For example, with 5 subtasks and maxparallel 2, the
					// loop breaks once curIndex reaches 2, so only 2 are submitted here.
					if(curIndex < maxParallel) {//按照指定的并发度执行 
						continue;
					}else {
						break;
					}
				}
			}
			// On success the main task is marked done and its schedule job deleted; the mutex is
			// not released on this path.
			PartitionTaskHelper.setSuccessTask(mainTaskId);
			//清空定时任务
			PartitionTaskHelper.deleteJob(taskId);

		}catch(Exception e) {
			logger.error(e.getMessage(),e);
			// subTaskIdNameMap is still null if the failure came before subtask logs were built,
			// so only the main task is marked failed then.
			PartitionTaskHelper.setErrTask(mainTaskId, e.getMessage());
			List<String> subTaskIdList = new ArrayList<String>();
			if(subTaskIdNameMap!=null && !subTaskIdNameMap.isEmpty()) {
				for(Long subTaskId : subTaskIdNameMap.keySet()) {
					subTaskIdList.add(subTaskId.toString());
				}
				PartitionTaskHelper.setBatchErrTask(subTaskIdList,ResManager.loadKDString("mainTaskError", "mainTaskError", "mpscmm-msbd-partitiontask"));
			}
			//清除子任务信号量
			PartitionTaskHelper.subTaskRunningCountClear(mainTaskId.toString());
			//释放锁
			PartitionTaskHelper.releaseMutex(mutexKey, mainTaskId);
			throw new KDException(e, PartitionTaskErrorCode.getExecTaskError());
		}
		
		
		

	}


	/**
	 * 分析并分批
	 * 
	 * @param schemeParams  方案上的参数
	 * @param requestParams 配置的原始参数
	 * @return
	 * @throws Exception 
	 */
	@SuppressWarnings("rawtypes")
	private List<Map<String, Object>> analyseAndPartitionParams(Map<String, Object> schemeParams, Map<String, Object> requestParams) throws Exception {
		// The scheme's mainTaskClass holds an implementation class name; the instance is resolved,
		// or registered, as a singleton and must implement IPartitionTaskExecutor.
		Object splitTaskExecutor = TypesContainer.getOrRegisterSingletonInstance((String)schemeParams.get("mainTaskClass"));//入参是实现类名 ,返回实例，
		if(splitTaskExecutor instanceof IPartitionTaskExecutor) {
			return ((IPartitionTaskExecutor)splitTaskExecutor).analyseAndPartitionParams(schemeParams,requestParams);
		}
		throw new KDException(PartitionTaskErrorCode.getImplementsPartitionTask());

	}
	
	/**
	 * 建立子任务日志
	 * @param mainTaskId
	 * @param mainTaskParams
	 * @param paramsList
	 * @param mutexKey
	 * @return id-name
	 */
	private Map<Long,String> buildSubTaskLogInfo(Long mainTaskId, Map<String, Object> mainTaskParams,List<Map<String, Object>> paramsList, String mutexKey) {
		// Each subtask's number and name are the scheme's value plus "#" and a 1-based index, for
		// example N#1, N#2, N#3.
		String mainNumber = ((String)mainTaskParams.get("number")).concat("#");
		String mainName = ((String)mainTaskParams.get("name")).concat("#");
		
		boolean retryWhenFail = (boolean)mainTaskParams.get("retrywhenfail");
		// retrytime is read only when retrywhenfail is true, so otherwise it may be absent.
		int retryTime = retryWhenFail ? (int)mainTaskParams.get("retrytime") : 0;
		
		int size = paramsList.size();
		int index = 1;
		Map<Long,String> subTaskIdNameMap = new HashMap<Long,String>(size);
		List<DynamicObject> subTaskList =new ArrayList<DynamicObject>(SAVE_SIZE);
		
		// All ids are generated in one call, and subTaskIds[index - 1] pairs each parameter map
		// with its own id.
		long[] subTaskIds = DB.genLongIds("t_msbd_tasklog", size);
		for(Map<String,Object> params : paramsList) {
			long curSubTaskId = subTaskIds[index - 1];
			DynamicObject taskInfo = BusinessDataServiceHelper.newDynamicObject("msbd_tasklog");
			taskInfo.set("id",curSubTaskId);
			taskInfo.set("masterid",curSubTaskId);
			taskInfo.set("status","C");
			taskInfo.set("enable","1");
			taskInfo.set("creator_id",RequestContext.get().getCurrUserId());
			taskInfo.set("maintasklogid",mainTaskId);
			taskInfo.set("number",mainNumber.concat(String.valueOf(index)));
			taskInfo.set("name",mainName.concat(String.valueOf(index)));
			taskInfo.set("taskstatus","C");
			taskInfo.set("createtime",TimeServiceHelper.now());
			taskInfo.set("ismaintask","0");
			taskInfo.set("times",0);
			taskInfo.set("retrytimeremain",retryTime);
			taskInfo.set("schemeid",mainTaskParams.get("schemeid"));

			try {
				//序列化参数
				if(!StringUtils.isEmpty(mutexKey)) {//设置互斥key
					// This writes into the caller's parameter maps, so each subtask's JSON carries
					// the mutex key.
					params.put("mutexkey", mutexKey);
				}
				String paramJSON  = JSONUtils.toString(params);
				taskInfo.set("param_tag", paramJSON );
				// param holds at most the first 255 characters for display, while param_tag keeps
				// the full JSON that the subtask reads.
				if(paramJSON.length()>255) {
					taskInfo.set("param", paramJSON.substring(0, 255));
				}else {
					taskInfo.set("param", paramJSON );
				}
				
			} catch (IOException e) {
				logger.error("请求参数解析为json失败", e);
				throw new KDException(e, PartitionTaskErrorCode.getParamParseError());
			}
			subTaskList.add(taskInfo);
			
			subTaskIdNameMap.put((Long)taskInfo.getLong("id"),(String)taskInfo.getString("name"));
			index++;
			// For example, 4500 parameter maps are saved as 2000 and then 2000 inside the loop,
			// and the last 500 after it.
			if(subTaskList.size()>=SAVE_SIZE) {//每SAVE_SIZE条保存一次
				SaveServiceHelper.save(subTaskList.toArray(new DynamicObject[0]));
				subTaskList.clear();
			}
		}
		//插入剩余部分
		if(!subTaskList.isEmpty()) {
			SaveServiceHelper.save(subTaskList.toArray(new DynamicObject[0]));
		}
		
		return subTaskIdNameMap;
	}




}
