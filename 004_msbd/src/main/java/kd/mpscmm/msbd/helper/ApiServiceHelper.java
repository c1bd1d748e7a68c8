/*
 * Splits a main API task's request into sub-tasks, one per element of params.data, and runs them
 * through the plugin class configured on the task's API proxy. syncInvoke creates and runs the
 * sub-tasks inside one transaction and returns the main task's final status. asyncInvoke only
 * saves them as WAIT and starts ApiDispatchedTrigger. doInvoke marks a batch EXEC, reflectively
 * calls the plugin, writes each sub-task's outcome by batch SQL, and then rolls the outcomes up to
 * the main task. getTaskSlot caps how many sub-tasks may be EXEC at once, both per proxy and
 * across all proxies.
 */
package kd.mpscmm.msbd.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.sdk.kingscript.util.JsonUtil;

public class ApiServiceHelper  {




    /**
     * Column alias for the parent task id, so query rows can be read back by this name.
     */
    private static final String PTASKID = "ptaskid";
    private static final String MPSCMM_MSBD_SCMCAPI = "mpscmm-msbd-scmcapi";

    private ApiServiceHelper() {
    }


    private static final Log logger = LogFactory.getLog(ApiServiceHelper.class);


    /**
     * 获取任务槽位
     */
    public static int getTaskSlot(Long scenesId) {
        // The first query counts EXEC sub-tasks whose main task uses this proxy; the second counts
        // EXEC sub-tasks across all proxies.
        String scenesSql = String.format("select count(1) from t_msbd_apisubtask a " +
                "inner join t_msbd_apimaintask b ON a.fptask = b.fid " +
                "where a.fstatus='EXEC' " +
                "AND b.fapiproxy= %s;", scenesId);
        int scenesCount = DB.query(DBRoute.of("scm"), scenesSql, resultSet -> {
            resultSet.next();
            return resultSet.getInt(1);
        });

        String sql = "select count(1) from t_msbd_apisubtask where fstatus='EXEC'";

        int count = DB.query(DBRoute.of("scm"), sql, resultSet -> {
            resultSet.next();
            return resultSet.getInt(1);
        });
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(scenesId,
                "msbd_apiproxycfg",
                "joblimit");

        // A proxy's joblimit of zero or less falls back to 1000.
        int scenesLimit = dynamicObject.getInt("joblimit") > 0 ? dynamicObject.getInt("joblimit") : 1000;
        int scenesSlot = scenesLimit - scenesCount;

        // The global cap comes from the im_invdbparam row keyed scmc_api_job_limit; if that row is
        // missing or not positive, the default of 10000 stays.
        QFilter qFilter = new QFilter("key", "=", "scmc_api_job_limit");
        DynamicObject scmParam = BusinessDataServiceHelper.loadSingleFromCache("im_invdbparam",
                "value", qFilter.toArray());
        int allLimit = 10000;
        if (scmParam != null && scmParam.getInt("value") > 0) {
            allLimit = scmParam.getInt("value");
        }
        int slot = allLimit - count;
        // Returns the smaller remaining capacity, or 0 once either is used up. Example: joblimit
        // 50 with 45 running gives 5, and global 10000 with 9990 running gives 10, so the result
        // is 5.
        int s = scenesSlot < slot ? scenesSlot : slot;
        return scenesSlot > 0 && slot > 0 ? s : 0;
    }

    /**
     * 创建子任务
     */
    private static List<DynamicObject> createSubTask(Long ptaskId, boolean isSync) {

        // 查询数据
        try {
            // reqparam_tag must hold a JSON object with batchid and params, where params.data is
            // an array; each element of that array becomes one sub-task.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ptaskId,
                    "msbd_apimaintask",
                    "reqparam_tag,apiproxy.id");
            String reqParam = dynamicObject.getString("reqparam_tag");
            JSONObject jsonObject = JsonUtil.parseObject(reqParam);
            JSONObject params = jsonObject.getJSONObject("params");
            String batchId = jsonObject.getString("batchid");
            JSONArray data = params.getJSONArray("data");
            // params is parsed again into a mutable map, so that data can be replaced per element
            // while the other keys are kept.
            Map<String, Object> paramsMap = JSON.parseObject(jsonObject.getString("params"), Map.class);
            // 创建子任务,批量插入数据库
            List<DynamicObject> insertList = new ArrayList<>(16);
            data.forEach(item -> {
                DynamicObject subTask = new DynamicObject(EntityMetadataCache.getDataEntityType("msbd_apisubtask"));
                // 父任务参数（包括data的数据）
                paramsMap.put("data", item);
                subTask.set("batchid", batchId);
                String js = JSON.toJSONString(paramsMap);
                subTask.set("param_tag", js);
                // param keeps at most the first 200 characters for display, while param_tag holds
                // the full JSON.
                subTask.set("param", js.length() > 200 ? js.substring(0, 200) : js);
                // A main-task object carrying only its id is enough to set the reference.
                DynamicObject ptask = new DynamicObject(EntityMetadataCache.getDataEntityType("msbd_apimaintask"));
                ptask.set("id", ptaskId);
                subTask.set("ptask", ptask);
                subTask.set("status", "WAIT");
                subTask.set("apiproxy", dynamicObject.getDynamicObject("apiproxy"));
                insertList.add(subTask);
            });
            long apiProxyId = dynamicObject.getDynamicObject("apiproxy").getLong("id");
            // Only synchronous calls are throttled here, and the whole batch is rejected before
            // anything is saved. Example: 3 free slots and 5 elements throws.
            if (isSync) {
                int slot = getTaskSlot(apiProxyId);
                if (slot < insertList.size()) {
                    throw new KDBizException(ResManager.loadKDString("\u7cfb\u7edf\u5df2\u8fbe\u5230\u9650\u6d41\u9600\u503c\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002",
                            "ApiServiceHelper_2", MPSCMM_MSBD_SCMCAPI, new Object[0]));
                }
            }

            // An empty data array saves nothing and returns an empty list.
            if (CollectionUtils.isNotEmpty(insertList)) {
                SaveServiceHelper.save(insertList.toArray(new DynamicObject[insertList.size()]));
            }
            return insertList;
        } catch (Exception e) {
            String msg = ResManager.loadKDString("\u4ee3\u7406\u63a5\u53e3\u5b50\u4efb\u52a1\u521b\u5efa\u5f02\u5e38:", "ApiServiceHelper_1", MPSCMM_MSBD_SCMCAPI, new Object[0]);
            // Every failure, the throttling exception included, is rewrapped with the cause's
            // message appended.
            throw new KDBizException(e, new ErrorCode("mpscmm.msbd", msg + e.getMessage()));
        }
    }

    /**
     * 同步调用
     */
    public static ApiResult syncInvoke(Long pTaskId) {
        ApiResult apiResult = new ApiResult();
        // Creation and execution share one transaction; on any exception it is marked for
        // rollback, so the saved sub-tasks and their updates are undone and the exception still
        // propagates.
        try (TXHandle tx = TX.required()) {
            try {
                // 创建子任务
                List<DynamicObject> subTasks = createSubTask(pTaskId, true);
                // 执行子任务
                doInvoke(subTasks.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }
        // 查询最后任务的状态与消息，封装返回结果
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pTaskId, "msbd_apimaintask",
                "status,responseparam");
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("status", dynamicObject.getString("status"));
        paramsMap.put("responseparam", dynamicObject.getString("responseparam"));
        // The status and response are returned as one JSON string in the error code field.
        apiResult.setErrorCode(JSON.toJSONString(paramsMap));
        return apiResult;
    }

    /**
     * 异步调用
     */
    public static ApiResult asyncInvoke(Long pTaskId) {
        // requiresNew commits the WAIT sub-tasks on their own, apart from any transaction of the
        // caller, before the trigger is started.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // 创建子任务
                createSubTask(pTaskId, false);
            } catch (Exception e) {
                tx.markRollback();
                throw e;
            }
        }

        // 唤醒定时器
        ApiDispatchedTrigger.getInstance().start();

        return ApiResult.success(null);
    }

    /**
     * 执行子任务
     * @param tasks tasks
     */
    public static void doInvoke(DynamicObject[] tasks) {
        // A null or empty array returns without touching the database.
        if (tasks == null || tasks.length == 0) {
            return;
        }

        RequestContext context = RequestContext.getOrCreate();
        String traceId = context.getTraceId();
        long userId = context.getCurrUserId();
        String ip = "";
        // 存放更新子任务参数的集合
        List<Object[]> updateParams = new ArrayList<>(16);
        // The plugin is resolved only from the first task's main task, so every task in the array
        // runs through that one proxy's plugin.
        Long ptaskId = tasks[0].getLong("ptask.id");
        DynamicObject mainTask = BusinessDataServiceHelper.loadSingleFromCache(ptaskId, "msbd_apimaintask", "id,apiproxy");
        Long apiProxyId = mainTask.getDynamicObject("apiproxy").getLong("id");
        DynamicObject apiProxy = BusinessDataServiceHelper.loadSingleFromCache(apiProxyId, "msbd_apiproxycfg",
                "scenesplugin");
        String scenesPlugin = apiProxy.getString("scenesplugin");
        // This one start time is written to every sub-task row of the batch.
        Date startTime = new Date();
        try {
            // Marking the tasks EXEC before the plugin runs makes getTaskSlot count them while
            // they execute.
            updateTaskExecuting(tasks);
            // 反射调用插件
            Class<?> clazz = Class.forName(scenesPlugin);
            Method[] methods = clazz.getMethods();
            Method method = null;
            for (Method me : methods) {
                if ("invoke".equals(me.getName())) {
                    method = me;
                    break;
                }
            }
            if (method == null) {
                throw new KDBizException(ResManager.loadKDString("\u573a\u666f\u63d2\u4ef6\u672a\u5b9e\u73b0invoke\u65b9\u6cd5\u3002",
                        "ApiServiceHelper_3", MPSCMM_MSBD_SCMCAPI,
                        new Object[0]));
            }
            Date endTime = null;
            try {
                // 调用插件的invoke方法
                List<DynamicObject> dynamicObjects = Arrays.stream(tasks).collect(Collectors.toList());
                // The plugin must return a map from sub-task id to ApiResult. Only ids in that map
                // get a result row, so a task left out keeps status EXEC.
                Map<Long, ApiResult> result = (Map) method.invoke(clazz.newInstance(), dynamicObjects);
                endTime = new Date();
                for (Map.Entry<Long, ApiResult> entry : result.entrySet()) {
                    ApiResult apiResult = entry.getValue();
                    Long taskId = entry.getKey();
                    if (apiResult.getSuccess()) {
                        updateParams.add(new Object[] {traceId, startTime,
                                endTime, userId, ip, "SUC","","", taskId});
                    } else {
                        // fresult gets at most 200 characters and fresult_tag the full message; a
                        // null message becomes the text "null" through string concatenation.
                        String errorMsg = StringUtils.isNotEmpty(apiResult.getMessage()) && apiResult.getMessage().length()>200 ? apiResult.getMessage().substring(0, 200) : apiResult.getMessage()+"";
                        updateParams.add(new Object[] {traceId, startTime,
                                endTime, userId, ip, "FAIL",errorMsg,apiResult.getMessage()+"", taskId});
                    }
                }
            } catch (Exception e) {
                // 捕获到异常，调用失败
                endTime = new Date();
                // If the plugin throws or its result cannot be handled, every task in the batch is
                // marked FAIL with the same text. Method.invoke wraps plugin exceptions, and
                // parseMsg unwraps one cause level, so the plugin's own exception is reported.
                for (DynamicObject subTask : tasks) {
                    Long taskId = subTask.getLong("id");
                    String errMsg = parseMsg(e, 1600);
                    String errorMsg = StringUtils.isNotEmpty(errMsg) && errMsg.length()>200 ? errMsg.substring(0, 200) : errMsg;
                    updateParams.add(new Object[] {traceId, startTime,
                            endTime, userId, ip, "FAIL", errorMsg,errMsg,taskId});
                }

            }

            // fcount is incremented in SQL, so each run counts as one attempt; the array order
            // must match the placeholders: trace, start, end, user, ip, status, short result, full
            // result, id.
            if (CollectionUtils.isNotEmpty(updateParams)) {
                String updateSql = "update t_msbd_apisubtask set ftraceid = ?,"
                        + "fstartdate = ?,fenddate = ?,fuser = ?,"
                        + "fip =?,fcount = fcount + 1,"
                        + "fstatus=?,fresult = ?,fresult_tag = ? where fid = ?";
                DB.executeBatch(DBRoute.of("scm"), updateSql, updateParams);
            }

            // 执行完成之后更新父任务的结果
            updateMainTask(tasks, endTime);
        } catch (Exception e) {
            String msg = ResManager.loadKDString("\u4ee3\u7406\u63a5\u53e3\u6267\u884c\u5f02\u5e38:", "ApiServiceHelper_0", MPSCMM_MSBD_SCMCAPI, new Object[0]);
            // Any failure here, including a missing class or invoke method, is rethrown with the
            // exception's text appended.
            throw new KDBizException(e, new ErrorCode("mpscmm.msbd", msg + e));
        }

    }

    /**
     * Main tasks that still have a WAIT or EXEC sub-task are left alone; the rest become SUC if
     * the finished sub-tasks are all SUC, FAIL if all are FAIL, and PARTSUC if both occur.
     * Example: SUC, FAIL, SUC gives PARTSUC; SUC, EXEC gives no update.
     */
    private static void updateMainTask(DynamicObject[] tasks, Date endTime) {

        Set<Long> ptaskIds = Arrays.stream(tasks).map(item -> item.getLong("ptask.id")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("ptask.id", "in", ptaskIds).and("status", "not in", new String[] {"WAIT", "EXEC"});
        // 仍有待执行或执行中的子任务的主任务暂不更新状态
        QueryServiceHelper.query("msbd_apisubtask", "ptask.id " + PTASKID, new QFilter("ptask.id", "in", ptaskIds)
                .and("status", "in", new String[] {"WAIT", "EXEC"}).toArray()).forEach(row -> ptaskIds.remove(row.getLong(PTASKID)));
        DataSet dataSet = QueryServiceHelper.queryDataSet("updateMainTask", "msbd_apisubtask",
                "id,ptask.id " + PTASKID + ",status", qFilter.toArray(), "id");
        // The data set is copied so it can be read twice: the copy yields parents with a SUC
        // child, and the original yields parents with a FAIL child.
        DataSet sucData = dataSet.copy().filter("status = 'SUC'").groupBy(new String[] {PTASKID}).finish();
        dataSet = dataSet.filter("status = 'FAIL'").groupBy(new String[] {PTASKID}).finish();
        Set<Long> sucPtaskIds = new HashSet<>();
        Set<Long> failPtaskIds = new HashSet<>();
        for (Row row : sucData) {
            sucPtaskIds.add(row.getLong(PTASKID));
        }
        for (Row row : dataSet) {
            failPtaskIds.add(row.getLong(PTASKID));
        }
        // Both data sets are closed once their ids are collected.
        sucData.close();
        dataSet.close();
        List<Object[]> pTaskParams = new ArrayList<>(16);
        for (Long id : ptaskIds) {
            if (sucPtaskIds.contains(id) && failPtaskIds.contains(id)) {
                pTaskParams.add(new Object[] {"PARTSUC", endTime, ResManager.loadKDString("\u5b58\u5728\u5931\u8d25\u5b50\u4efb\u52a1\uff0c\u8bf7\u67e5\u770b\u4efb\u52a1\u65e5\u5fd7\u3002",
                        "ApiServiceHelper_5", MPSCMM_MSBD_SCMCAPI,
                        new Object[0]), id});
            } else if (sucPtaskIds.contains(id)) {
                pTaskParams.add(new Object[] {"SUC", endTime, ResManager.loadKDString("\u6267\u884c\u6210\u529f\u3002",
                        "ApiServiceHelper_4", MPSCMM_MSBD_SCMCAPI,
                        new Object[0]), id});
            } else if (failPtaskIds.contains(id)) {
                pTaskParams.add(new Object[] {"FAIL", endTime, ResManager.loadKDString("\u5b58\u5728\u5931\u8d25\u5b50\u4efb\u52a1\uff0c\u8bf7\u67e5\u770b\u4efb\u52a1\u65e5\u5fd7\u3002",
                        "ApiServiceHelper_5", MPSCMM_MSBD_SCMCAPI,
                        new Object[0]), id});
            }
        }
        if (CollectionUtils.isNotEmpty(pTaskParams)) {
            String updateSql = "update t_msbd_apimaintask set fstatus=?,fenddate = ?,fresponseparam = ? where fid = ?";
            DB.executeBatch(DBRoute.of("scm"), updateSql, pTaskParams);
        }
    }

    /**
     * The ids are joined into an IN list; TX.required joins a running transaction, so the EXEC
     * mark rolls back with the caller's.
     */
    private static void updateTaskExecuting(DynamicObject[] tasks) {
        List<String> taskIds = Arrays.stream(tasks).map(item -> item.getString("id")).collect(Collectors.toList());
        String idStr = String.join(",", taskIds);
        StringBuilder sql = new StringBuilder();
        sql.append("update ").append("t_msbd_apisubtask set fstatus = 'EXEC'")
                .append(" where fid in (").append(idStr).append(")");
        // 先在当前事务中将任务标志为执行中
        try(TXHandle tx = TX.required()) {
            DB.execute(DBRoute.of("scm"), sql.toString());
        }
    }

    /**
     * Builds a message from the first cause if one exists: its message, its class name, and stack
     * frames one per line. The result is cut to at most size characters; a null message adds the
     * text "null".
     */
    public static String parseMsg(Throwable e, int size) {
        StringBuilder msgStr = new StringBuilder();
        e = e.getCause() == null ? e : e.getCause();
        msgStr.append(e.getMessage());
        msgStr.append("\r\n").append(e.getClass().getName());
        StackTraceElement[] stackTrace = e.getStackTrace();
        int len = stackTrace.length;

        for(int i = 0; i < len; ++i) {
            // The length is checked before each frame is appended, so at most one frame overshoots
            // and is then trimmed.
            if (msgStr.length() > size) {
                msgStr.setLength(size);
                break;
            }

            msgStr.append("\r\n").append(" at ").append(stackTrace[i]);
        }

        if (msgStr.length() > size) {
            msgStr.setLength(size);
        }

        return msgStr.toString();
    }

}
