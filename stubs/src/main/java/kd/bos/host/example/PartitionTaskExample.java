/* Stand-in of the calling app's executor: the split/sub-task/link classes an app hands to the msbd partition-task
   framework (008) through msbd_tasklogscheme.taskexec/subtaskexec/linkbillimpl. Example only: it splits the "ids"
   of the run into batches of the scheme parameter "batchsize" (default 2) and "processes" each batch; a negative id
   stands for a record that is busy the first time it is met (the batch fails once, a retry goes through). */
package kd.bos.host.example;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.partitiontask.CombinPartitionTaskBuilder;
import kd.mpscmm.msbd.partitiontask.PartitionTaskBuilder;
import kd.mpscmm.msbd.partitiontask.api.IPartitionTaskExecutor;
import kd.mpscmm.msbd.partitiontask.api.ISubTaskExecutor;
import kd.mpscmm.msbd.partitiontask.api.ISubTaskLinkForm;

public class PartitionTaskExample implements IPartitionTaskExecutor, ISubTaskExecutor, ISubTaskLinkForm {
    private static final Log LOG = LogFactory.getLog(PartitionTaskExample.class);
    /** Ids processed so far, in order. */
    public static final List<Object> DONE = Collections.synchronizedList(new ArrayList<>());
    /** Busy ids already met once. */
    private static final Set<Object> MET = Collections.synchronizedSet(new HashSet<>());
    /** Parameters of the sub-tasks whose linked bill was opened. */
    public static final List<Map<String, Object>> LINKED = Collections.synchronizedList(new ArrayList<>());

    @Override
    public List<Map<String, Object>> analyseAndPartitionParams(Map<String, Object> partitionTaskDatas,
            Map<String, Object> executeParams) {
        Map<?, ?> schemeParams = (Map<?, ?>) partitionTaskDatas.get("schemeParams");
        Object size = schemeParams == null ? null : schemeParams.get("batchsize");
        int batchSize = size == null || String.valueOf(size).isEmpty() ? 2 : Integer.parseInt(String.valueOf(size));
        List<?> ids = executeParams == null ? null : (List<?>) executeParams.get("ids");
        List<Map<String, Object>> batches = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.size(); i += batchSize) {
            Map<String, Object> batch = new HashMap<>();
            batch.put("ids", new ArrayList<>(ids.subList(i, Math.min(i + batchSize, ids.size()))));
            batch.put("bill", executeParams.get("bill"));
            batches.add(batch);
        }
        return batches;
    }

    @Override
    public void execute(Map<String, Object> params) {
        List<?> ids = (List<?>) params.get("ids");
        for (Object id : ids) {
            if (Long.parseLong(String.valueOf(id)) < 0 && MET.add(id)) {
                throw new IllegalStateException("record " + id + " is busy, try again later");
            }
        }
        DONE.addAll(ids);
        LOG.info("PartitionTaskExample: processed " + ids + " (task " + params.get("taskid") + ")");
    }

    @Override
    public void openForm(Map<String, Object> params) {
        LINKED.add(params);
        LOG.info("PartitionTaskExample: open the bill of " + params);
    }

    /** How the calling app starts a run of a scheme: returns the main task id. */
    public static Long start(String schemeNumber, Map<String, Object> params, String mutexKey) {
        PartitionTaskBuilder builder = new PartitionTaskBuilder().setSchemeNumber(schemeNumber).setParam(params);
        if (mutexKey != null) {
            builder.setMutexKey(mutexKey);
        }
        return builder.build().execute();
    }

    /** How the calling app starts a combined run: params by the row index of the combined scheme's entry. */
    public static void startCombin(String combinNumber, Map<String, Map<String, Object>> params, String mutexKey) {
        Map<Integer, Map<String, Object>> byRow = new HashMap<>();
        if (params != null) {
            params.forEach((k, v) -> byRow.put(Integer.valueOf(k), v));
        }
        CombinPartitionTaskBuilder builder = new CombinPartitionTaskBuilder().setCombinSchemeNumber(combinNumber)
                .setCustomerParam(byRow);
        if (mutexKey != null) {
            builder.setMutexKey(mutexKey);
        }
        builder.build().execute();
    }

    public static void reset() {
        DONE.clear();
        MET.clear();
        LINKED.clear();
    }
}
