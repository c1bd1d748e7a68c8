/*
 * Closes open workbench tasks whose source bill, or bill entry, no longer satisfies the filter of
 * any enabled task service configuration. completeWbTask first loads the configurations. It then
 * loads the open tasks for the given bill ids, grouped by bill id plus entry id. For each
 * configuration and each requested row, it runs a query per task to test whether the source row
 * still matches. Tasks that failed every configuration go in one batch to the "complete"
 * operation, and the count and any error messages come back in a map.
 */
package kd.mpscmm.msbd.mservice.workbench;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mpscmm.msbd.mservice.api.workbench.WorkBenchTaskCompleteService;

public class WorkBenchTaskCompleteServiceImpl implements WorkBenchTaskCompleteService {
	
	private static final Log logger = LogFactory.getLog(WorkBenchTaskCompleteServiceImpl.class);
	
	/**
	 * 将不再满足任务服务配置过滤条件的工作台待处理任务标记为已完成
	 * @param taskData 单据数据，包含 id 及可选的 rowid（分录id）
	 * @param billType 单据类型
	 * @param taskId 任务分类
	 * @return 包含 success、num、msg 的结果
	 */
	@Override
	public Map<String, Object> completeWbTask(List<Map<String, String>> taskData, String billType, long taskId){
		Map<String, Object> resMap = new HashMap<>(2);
		// Both early exits return these defaults unchanged: success "true", num 0 and an empty
		// msg.
		resMap.put("success", "true");
		resMap.put("num",0);
		resMap.put("msg","");
		
		DynamicObject[] workBenchConfig = loadTaskServiceConfigs(billType, taskId);
		if(workBenchConfig == null || workBenchConfig.length == 0) {
			logger.info("查询任务服务配置为空，请求参数，单据类型:" + billType + "，任务分类：" + taskId);
			return resMap;
		}
		
		// The bill's primary key property decides whether ids are compared as strings or as longs
		// in the queries below.
		MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billType);
		ISimpleProperty primaryKey = billEntityType.getPrimaryKey();
		Set<Object> idSet;
		
		// 按单据主键类型转换id
		if (primaryKey instanceof TextProp){
			idSet = taskData.stream().map(p->p.get("id")).collect(Collectors.toSet());
		} else {
			idSet = taskData.stream().map(p ->Long.parseLong(p.get("id"))).collect(Collectors.toSet());
		}
		// Tasks come back keyed by source id plus entry id; an empty map means no open tasks of
		// this type exist for these bills.
		Map<String,List<DynamicObject>> allTaskData = getAllTaskData(taskId, billType, idSet);
		if(allTaskData.isEmpty()){
			logger.info("查询任务数据为空，请求参数，单据类型:" + billType + "，id：" + SerializationUtils.toJsonString(idSet));
			return resMap;
		}

		StringBuilder errInfo = new StringBuilder();
		int total = 0;
		// completeIdSet collects tasks that fail some configuration and matchedIdSet those that
		// pass some configuration; their difference is taken only after all configurations are
		// checked.
		Set<Long> completeIdSet = new HashSet<>(16);
		Set<Long> matchedIdSet = new HashSet<>(16);
		for(DynamicObject workBenchCf : workBenchConfig){
			QFilter qFilter = getTaskServiceConfigFilter(workBenchCf);
			for(Map<String, String>  taskDataMap: taskData){
				Object id = taskDataMap.get("id");
				if(primaryKey instanceof LongProp){
					id = Long.parseLong(taskDataMap.get("id"));
				}
				// A missing rowid becomes 0, which also turns off the entry-level check in
				// matchCondition.
				long entryId =  Long.parseLong(taskDataMap.getOrDefault("rowid","0"));
				// Built the same way as the key in getAllTaskData: id 100 with rowid 5 gives
				// "1005", and with no rowid gives "1000".
				String key = id + String.valueOf(entryId);
				List<DynamicObject> taskList = allTaskData.get(key);
				if (taskList == null) {
					continue;
				}
				for(DynamicObject taskObj: taskList){
					// 不再满足条件的任务需要完成
					String entryKey = taskObj.getString("srcentrykey");
					// This runs one database query per task and configuration, unless the
					// configuration has no filter.
					boolean matchCondition = matchCondition(billType, id, entryId,entryKey, qFilter);
					if(!matchCondition){
						completeIdSet.add(taskObj.getLong("id"));
					} else {
						matchedIdSet.add(taskObj.getLong("id"));
					}
				}
			}
		}
		// A task is completed only if no configuration matched it; for example, task 7 failing
		// config A but matching config B lands in both sets, is removed here and stays open.
		completeIdSet.removeAll(matchedIdSet);
		int successCount = setTaskDataComplete(completeIdSet, errInfo);
		total += successCount;
		resMap.put("num",total);
		// Errors set success to "false", while num still reports the tasks that were completed.
		if (errInfo.length() > 0){
			logger.info("工作台任务完成服务发生异常：{}", errInfo.toString());
			resMap.put("success", "false");
			resMap.put("msg", errInfo.toString());
		}
		return resMap;
	}

	/**
	 * 根据工作台任务、单据id获取工作台附属实体数据
	 * @param taskId 工作台任务
	 * @param billType 单据类型
	 * @param idSet 单据id集合
	 * @return 工作台实体数据集合
	 */
	private Map<String, List<DynamicObject>> getAllTaskData(long taskId, String billType, Set<Object> idSet) {
		// Only tasks with status "A", of the given task type and source bill type, are read,
		// limited to the requested source ids.
		QFilter qf = new QFilter("srcobj.number", QCP.equals, billType);
		qf.and("taskstatus", QCP.equals, "A");
		qf.and("tasktype.id",QCP.equals, taskId);
		qf.and("srcid", QCP.in, idSet);

		DynamicObjectCollection query = QueryServiceHelper.query("msbd_wb_task_manage",
				"id,srcid,srcentryid,tasktype,srcentrykey,srcbillno", qf.toArray(), null);

		// 以 单据id + 分录id 为键分组
		Map<String, List<DynamicObject>> map = new HashMap<>(query.size());
		for(DynamicObject dynamicObject: query){
			String id = dynamicObject.getString("srcid");
			String entryId = dynamicObject.getString("srcentryid");
			// srcentryid is read as a string, so a task is found only when its stored entry id
			// prints the same as the rowid parsed in completeWbTask.
			String key = id + entryId;
			List<DynamicObject>  taskList = map.computeIfAbsent(key, k-> new ArrayList<>(8));
			taskList.add(dynamicObject);
		}
		return map;
	}

	private DynamicObject[] loadTaskServiceConfigs(String billNumber, long taskId) {
		QFilter qFilter = new QFilter("billobj.number", QCP.equals, billNumber);
		qFilter.and("enable", QCP.equals, "1");
		qFilter.and("taskservicegroup.id", QCP.equals, taskId);
		// Restricts the configurations to one fixed group, in addition to bill type, enabled flag
		// and task service group.
		qFilter.and("group", QCP.equals, 1931298209213604864L);
		DynamicObject[] configs = BusinessDataServiceHelper.load(
				"msbd_task_service_conf",
				"gentaskbyentry,entrykey,bizorg,billobj,billoperation,filterjson_tag,filterformula_tag,taskservicegroup,tasksubjectcfg", qFilter.toArray());
		return configs;
	}
	/**
	 * 根据规则实体获取过滤条件接口
	 * @param configObject 工作台规则控制实体
	 * @return 过滤条件，未配置时为 null
	 */
	private QFilter getTaskServiceConfigFilter(DynamicObject configObject){
		// The filter is built against the metadata of the configuration's own bill entity.
		String billEntityNumber = configObject.getDynamicObject("billobj").getString("number");
		String filterJson = configObject.getString("filterjson_tag");
		QFilter qFilter = null;
		
		//1.Combine filterJson
		if (StringUtils.isNotBlank(filterJson)) {
			FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
			
			FilterBuilder filterBuilder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(billEntityNumber), filterCondition);
			filterBuilder.buildFilter(false);
			qFilter = filterBuilder.getQFilter();
		}
		return qFilter;
	}
	
	/**
	 * 判断数据是否满足条件
	 * @param entityNumber 实体编码
	 * @param id 主键id
	 * @param entryId 分录id
	 * @param entryKey 分录标识
	 * @param filter 过滤条件，为 null 时视为满足
	 * @return boolean
	 */
	public boolean matchCondition(String entityNumber, Object id, long entryId, String entryKey, QFilter filter){
		if (filter == null) {
			return true;
		}
		// The configuration filter is joined with the bill id, so the query asks only whether this
		// one bill still qualifies.
		QFilter qFilter = new QFilter("id", QCP.in, id);
		qFilter.and(filter);
		// The entry restriction is added only when there is both a positive entry id and an entry
		// key; otherwise matching is judged at bill level.
		if (entryId > 0 && StringUtils.isNotEmpty(entryKey)) {
			qFilter.and(entryKey + ".id", QCP.equals, entryId);
		}
		DynamicObjectCollection collection = QueryServiceHelper.query(entityNumber, "id", qFilter.toArray(), null);
		// Any returned row means the bill still meets the condition.
		return collection != null && !collection.isEmpty();
	}

	/**
	 * 将任务标记为已完成
	 * @param completeIdSet 完成任务实体id集合
	 * @param errorInfo 错误信息
	 * @return 成功完成的任务数
	 */
	private int setTaskDataComplete(Set<Long> completeIdSet, StringBuilder errorInfo){
		if(completeIdSet == null || completeIdSet.isEmpty()){
			return 0;
		}
		// All ids go to the "complete" operation in a single call with default options.
		OperationResult operationResult = OperationServiceHelper.executeOperate("complete",
				"msbd_wb_task_manage", completeIdSet.toArray(), OperateOption.create());
		if(!operationResult.isSuccess()){
			// Each error or validation message goes on its own line of errorInfo, which
			// completeWbTask returns as msg.
			operationResult.getAllErrorOrValidateInfo().forEach(p->errorInfo.append(p.getMessage()).append('\n'));
		}
		// Counts only the ids the operation reports as successful, so a partial failure still
		// yields a positive count.
		return operationResult.getSuccessPkIds().size();
	}

}
