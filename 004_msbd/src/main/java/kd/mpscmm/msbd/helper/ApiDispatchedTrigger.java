/*
 * Dispatches waiting API subtasks to a shared thread pool, proxy by proxy. invoke finds each proxy
 * that has WAIT subtasks and asks ApiServiceHelper.getTaskSlot how many it may take. It then
 * claims up to that many rows by switching them from WAIT to EXEC in its own committed
 * transaction. The claimed rows are grouped by batch and sent to the pool in chunks. Each pool
 * task runs its chunk through ApiServiceHelper.doInvoke and then calls start again, so dispatching
 * continues while work remains and isRun keeps passes from overlapping.
 */
package kd.mpscmm.msbd.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class ApiDispatchedTrigger {

    /**
     * One fixed pool of 100 threads, shared by every dispatch pass in the JVM.
     */
    private static final ThreadPool POOL = ThreadPools.newFixedThreadPool("scmcOpenApi", 100);
    private static ApiDispatchedTrigger instance = null;
    /**
     * True while a dispatch pass is running; start checks and sets it under the instance lock.
     */
    private volatile boolean isRun = false;

    private ApiDispatchedTrigger() {
    }

    public static synchronized ApiDispatchedTrigger getInstance() {
        if (instance == null) {
            instance = new ApiDispatchedTrigger();
        }
        return instance;
    }

    /**
     * A second caller during a pass returns at once; the finally block clears the flag even when
     * invoke throws, so a later start can run.
     */
    public void start() {
        synchronized (this) {
            if (this.isRun) {
                return;
            }
            this.isRun = true;
        }
        try {
            this.invoke();
        } catch (Exception e) {
            throw e;
        } finally {
            this.stop();
        }
    }

    private void invoke() {
        String sql = "select fapiproxy from t_msbd_apisubtask where fstatus = 'WAIT' group by fapiproxy ";
        DataSet subTaskDatas = DB.queryDataSet(getClass().getName() + "queryApiSubTask", new DBRoute("scm"), sql);
        // 数据集：apiProxyId:上头线程数 Map
        Map<Long, Integer> fapiProxyIdMap = new HashMap<>(16);
        while (subTaskDatas.hasNext()) {
            Row row = subTaskDatas.next();
            Long apiProxy = row.getLong("fapiproxy");
            // Proxies with no free slot (zero or fewer) are skipped in this pass and picked up by
            // a later start.
            int top = ApiServiceHelper.getTaskSlot(apiProxy);
            if (top <= 0) {
                continue;
            }
            fapiProxyIdMap.put(apiProxy, top);
        }
        if (fapiProxyIdMap.isEmpty()) {
            subTaskDatas.close();
            this.stop();
            return;
        }

        for (Map.Entry<Long, Integer> fapiProxyEntry : fapiProxyIdMap.entrySet()) {
            Long apiProxy = fapiProxyEntry.getKey();
            // Fetch at most top waiting rows for this proxy, ordered by batchid so rows of one
            // batch arrive together.
            Integer top = fapiProxyEntry.getValue();

            // 查询可发Api单据
            DynamicObjectCollection subTasks = QueryServiceHelper.query("msbd_apisubtask", "id,batchid,ptask",
                    new QFilter[]{new QFilter("status", "=", "WAIT"),
                            new QFilter("apiproxy", "=", apiProxy)},
                    "batchid", top);
            if (subTasks.isEmpty()) {
                continue;
            }

            try (TXHandle tx = TX.requiresNew()) {
                try {
                    // 立刻更新
                    String updSql = ("update t_msbd_apisubtask set fstatus = 'EXEC' where fid = ? and fstatus = 'WAIT'");
                    List<Object[]> params = new ArrayList<>(16);
                    subTasks.forEach(v -> {
                        params.add(new Object[]{v.get("id")});
                    });
                    // The fstatus = 'WAIT' guard makes a row already claimed elsewhere report 0
                    // updated rows; committing before execution makes this pass's claim visible to
                    // other dispatchers.
                    int[] updated = DB.executeBatch(new DBRoute("scm"), updSql, params);
                    tx.commit();
                    // 只执行本次抢到（由等待改为执行）的子任务
                    for (int i = updated.length - 1; i >= 0; i--) {
                        // Walking backwards keeps the indexes of entries not yet checked valid
                        // after a removal; this relies on updated matching subTasks order.
                        if (updated[i] == 0) {
                            subTasks.remove(i);
                        }
                    }
                } catch (Exception e) {
                    tx.markRollback();
                    throw new KDBizException(e.getMessage());
                }
            }
            // 执行
            Map<String, List<Long>> batchMap = new HashMap<>(16);
            int batchSize = getBatchSize();
            for (DynamicObject subTask : subTasks) {
                String batchId = subTask.getString("batchid");
                if (StringUtils.isBlank(batchId)) {
                    // 采用平台分组方式
                    batchId = subTask.get("ptask").toString();
                }
                List<Long> subIds = batchMap.get(batchId);
                if (subIds == null) {
                    subIds = new ArrayList<>(16);
                    batchMap.put(batchId, subIds);
                }
                subIds.add(subTask.getLong("id"));
                // With a batch size of 1000, 2500 rows of one batch go out as 1000 and 1000 here,
                // and the last 500 in the loop below.
                if (subIds.size() >= batchSize) {
                    // A copy is passed because the list is cleared and reused right after.
                    this.execute(new ArrayList<>(subIds));
                    subIds.clear();
                }
            }
            // Sends each group's remainder that never reached the batch size.
            for (List<Long> subIds : batchMap.values()) {
                if (subIds.isEmpty()) {
                    continue;
                }
                this.execute(subIds);
            }
        }
        subTaskDatas.close();
    }

    private void execute(List<Long> subIds) {
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                // Reloads the claimed rows as full objects with the fields doInvoke needs.
                DynamicObject[] subTasks = BusinessDataServiceHelper.load("msbd_apisubtask",
                        "id,ptask.id,param_tag", new QFilter("id", "in", subIds).toArray());
                ApiServiceHelper.doInvoke(subTasks);
                // Starts a fresh pass to pick up remaining WAIT rows and freed slots; it returns
                // at once if a pass is already running.
                ApiDispatchedTrigger.this.start();
            }
        });

    }

    private static int getBatchSize() {
        DynamicObject queryOne = QueryServiceHelper.queryOne("im_invdbparam", "value",
                new QFilter("key", "=", "scmcOpenApiBatchSize").toArray());
        if (queryOne != null) {
            String val = queryOne.getString("value");
            if (StringUtils.isNotBlank(val)) {
                // A value that is not numeric makes parseInt throw NumberFormatException.
                return Integer.parseInt(val);
            }
        }
        // Used when the parameter row is missing or its value is blank.
        return 1000;
    }

    public void stop() {
        this.isRun = false;
    }
}
