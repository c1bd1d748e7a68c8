/*
 * Removes workbench task records (msbd_wb_task_manage) for a set of bills when a configured bill
 * operation runs, as a distributed-transaction service. doExecute unpacks the entity type,
 * operation key and a JSON array of ids from the CommonParam, then hands them to removeWbTask.
 * removeWbTask loads the enabled task-service configs for that bill type and operation, loads the
 * bills, and narrows the ids by each config's saved filter. It then collects matching task ids per
 * bill, or per entry row when a config generates tasks by entry, and deletes them all in one call.
 */
package kd.mpscmm.msbd.mservice.workbench;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mpscmm.msbd.business.helper.DefaultEcServiceIdempotentPropHelper;
import kd.mpscmm.msbd.mservice.api.workbench.WorkBenchTaskUnCreateService;

import org.apache.commons.collections4.CollectionUtils;

public class WorkBenchTaskUnCreateServiceImpl extends BaseECService implements WorkBenchTaskUnCreateService, IdempotentService {

    private static final Log logger = LogFactory.getLog(WorkBenchTaskUnCreateServiceImpl.class);

    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object extra) {
        long startTime = System.currentTimeMillis();
        return DefaultEcServiceIdempotentPropHelper.generate(this.getClass().getName(), param, startTime);
    }

    /**
     * 实际执行方法
     *
     * @param param 请求参数，由发起方定义对象封装
     * @param extra 上下文信息，如区分分支、TCC阶段
     * @return 服务执行结果，始终为null
     * @throws Exception 异常
     */
    @Override
    protected DtxResponse doExecute(Object param, Object extra) throws Exception {
        logger.info("WorkBenchTaskListServiceImpl.doExecute()开始工作台任务流程服务:");

        // 1.取值
        CommonParam commonParam = (CommonParam) param;
        // The keys "entitytype", "operationKey" and "ids" must match what the caller put into the
        // CommonParam; ids is a JSON array string, so "[101,102]" becomes a two-element list.
        String entitytype = (String) commonParam.get("entitytype");
        String operationKey = (String) commonParam.get("operationKey");
        String ids = (String) commonParam.get("ids");
        List<Object> idList = JSON.parseArray(ids, Object.class);
        RequestContext requestContext = RequestContext.get();
        // When the request context carries no user, "1" is set before any load or delete below
        // runs.
        if (requestContext.getUserId() == null) {
            requestContext.setUserId("1");
        }
        removeWbTask(idList,entitytype,operationKey);

        // 2.返回结果
        return null;
    }

    @Override
    public void removeWbTask(List<Object> billIds, String billType, String operationKey) {

        // 1.查询任务服务
        DynamicObject[] workBenchConfig = this.loadTaskServiceConfigs(billType, operationKey);
        // No matching enabled config means no task can belong to this operation, so it returns
        // before loading any bill.
        if (workBenchConfig == null || workBenchConfig.length == 0) {
            logger.info("查询任务服务配置为空，请求参数，单据类型:" + billType + "，操作：" + operationKey);
            return;
        }

        // 2.查询单据
        MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billType);
        // Full bills are loaded because getDeleteTaskId later reads their entry collections.
        DynamicObject[] bizDataArr = BusinessDataServiceHelper.load(billIds.toArray(), billEntityType);
        if (bizDataArr == null || bizDataArr.length == 0) {
            logger.info("查询单据为空，请求参数，单据类型:" + billType + "，id：" + JSON.toJSONString(billIds));
            return;
        }

        // 3.按配置过滤单据
        List<Object> taskList = new ArrayList<>(bizDataArr.length);
        for (DynamicObject workBenchCf : workBenchConfig) {
            QFilter qFilter = getTaskServiceConfigFilter(workBenchCf);
            // A config without a saved filter keeps every requested id; otherwise only ids that
            // satisfy the filter in the database come back.
            List<Object> filterBillIds = filterBySql(billType, billIds, qFilter);
            if (CollectionUtils.isEmpty(filterBillIds)) {
                continue;
            }

            // 4.收集需删除的工作台任务
            for (DynamicObject bizData : bizDataArr) {
                // 4.1获取工作台任务id
                if (filterBillIds.contains(bizData.getPkValue())) {
                    // Only bills that passed this config's filter contribute task ids, and task
                    // type is taken from this config.
                    this.getDeleteTaskId(taskList, workBenchCf, bizData);
                }
            }
        }
        if (!taskList.isEmpty()) {
            logger.info("删除任务，单据类型:" + billType + "，id：" + JSON.toJSONString(taskList));
            // One delete covers the ids gathered across all configs and bills.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("msbd_wb_task_manage"), taskList.toArray());
        }

    }

    /**
     * Appends to taskList the primary keys of task records whose srcid is the bill and whose
     * tasktype is the config's task service group; by-entry configs also match srcentryid, with
     * one query per entry row, so a bill with 5 rows costs 5 queries.
     */
    private void getDeleteTaskId(List<Object> taskList, DynamicObject workBenchCf, DynamicObject bizData){
        //任务类型
        DynamicObject wbTaskServiceGroup = workBenchCf.getDynamicObject("taskservicegroup");
        //根据分录生成
        boolean genTaskByEntry = workBenchCf.getBoolean("gentaskbyentry");
        if (genTaskByEntry) {
            //分录标识
            String entryKey = workBenchCf.getString("entrykey");
            // entrykey names the bill's entry collection whose rows were used as task sources.
            DynamicObjectCollection dynamicObjectCollection = bizData.getDynamicObjectCollection(entryKey);
            //遍历分录行
            for (DynamicObject entryData : dynamicObjectCollection) {
                QFilter qFilter = new QFilter("srcid", "=", bizData.getPkValue());
                qFilter.and("srcentryid", "=", entryData.getPkValue());
                qFilter.and("tasktype", "=", wbTaskServiceGroup.getPkValue());
                // 4.2查询工作台任务
                List<Object> taskIdList = QueryServiceHelper.queryPrimaryKeys("msbd_wb_task_manage", qFilter.toArray(), null, -1);
                taskList.addAll(taskIdList);
            }
        } else {
            QFilter qFilter = new QFilter("srcid", "=", bizData.getPkValue());
            qFilter.and("tasktype", "=", wbTaskServiceGroup.getPkValue());
            // 4.2查询工作台任务
            List<Object> taskIdList = QueryServiceHelper.queryPrimaryKeys("msbd_wb_task_manage", qFilter.toArray(), null, -1);
            logger.info("查询到需要删除的工作台任务id："+JSON.toJSONString(taskIdList));
            // 4.3记录待删除的任务
            taskList.addAll(taskIdList);
        }
    }

    /**
     * 任务服务配置查询
     */
    private DynamicObject[] loadTaskServiceConfigs(String billEntityNumber, String operationKey) {
        // A config matches when its bill object number equals the bill type, enable is "1" and
        // billoperation equals the operation key; the selected fields include everything the later
        // steps read.
        QFilter filter = new QFilter("billobj.number", "=", billEntityNumber);
        filter.and("enable", "=", "1");
        filter.and("billoperation", "=", operationKey);
        DynamicObject[] dycArr = BusinessDataServiceHelper.load("msbd_task_service_conf",
                "gentaskbyentry,entrykey,bizorg,billobj,billoperation,filterjson_tag,filterformula_tag,taskservicegroup",
                filter.toArray());

        return dycArr;
    }

    /**
     * 获取配置的过滤条件，未配置时返回null
     */
    private QFilter getTaskServiceConfigFilter(DynamicObject configObject) {
        // The bill object's number picks the entity metadata the saved filter is built against.
        String billEntityNumber = configObject.getDynamicObject("billobj").getString("number");
        String filterJson = configObject.getString("filterjson_tag");
        QFilter qFilter = null;
        if (StringUtils.isNotBlank(filterJson)) {
            // filterjson_tag holds a serialized FilterCondition, which FilterBuilder turns into a
            // QFilter for that entity.
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);
            FilterBuilder filterBuilder = new FilterBuilder(MetadataServiceHelper.getDataEntityType(billEntityNumber), filterCondition);
            filterBuilder.buildFilter(false);
            qFilter = filterBuilder.getQFilter();
        }

        return qFilter;
    }

    /**
     * 根据多个单据id过滤符合条件的单据id，过滤条件为null时原样返回
     */
    public static List<Object> filterBySql(String entityNumber, List<Object> billIds, QFilter filter) {
        // With no filter the caller's own list is returned unchanged.
        if (filter == null) {
            return billIds;
        }

        // Ids are first limited to the requested ones, then ANDed with the config filter; ids
        // [1,2,3] with a filter met only by bill 2 yield [2].
        QFilter qFilter = new QFilter("id", "in", billIds);
        qFilter.and(filter);
        DynamicObjectCollection collection = QueryServiceHelper.query(entityNumber, "id",
                qFilter.toArray(), null);
        return collection.stream().map(item -> item.get("id")).collect(Collectors.toList());
    }
}
