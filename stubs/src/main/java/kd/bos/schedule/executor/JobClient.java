/* Stand-in for the Kingdee Cosmic platform: JobClient. The scheduler runs in this process: dispatch runs the
   task class's execute(RequestContext, Map) at once, on the calling thread, and records each run (in memory
   and as a row of sch_task: id = task id, job, name, taskclassname, status, times, error). */
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;

public class JobClient {
    private static final Log LOG = LogFactory.getLog(JobClient.class);
    private static final AtomicLong SEQ = new AtomicLong(1);
    private static final List<Map<String, Object>> RUNS = Collections.synchronizedList(new ArrayList<>());

    private JobClient() {
    }

    /** Runs the job's task now; returns the task id (the job keeps it in JobInfo.getId()). */
    public static String dispatch(JobInfo job) {
        String taskId = String.valueOf(newTaskId());
        if (job.getId() == null) {
            job.setId("job" + taskId);
        }
        Map<String, Object> run = new HashMap<>();
        run.put("taskId", taskId);
        run.put("job", job.getId());
        run.put("name", job.getName());
        run.put("task", job.getTaskClassname());
        RUNS.add(run);
        RequestContext ctx = RequestContext.get();
        Map<String, Object> params = job.getParams() == null ? new HashMap<>() : job.getParams();
        AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            run.put("status", "failed");
            throw new KDException("Cannot create task " + job.getTaskClassname() + ": " + e);
        }
        task.setTaskId(taskId);
        record(taskId, job, "running", null);
        LOG.info("JobClient: run " + job.getTaskClassname() + " " + params);
        try {
            task.execute(ctx, params);
            run.put("status", "done");
            record(taskId, job, "done", null);
        } catch (RuntimeException e) {
            run.put("status", "failed");
            run.put("error", e.getMessage());
            record(taskId, job, "failed", e.getMessage());
            LOG.error("JobClient: task " + job.getTaskClassname() + " failed", e);
        }
        return taskId;
    }

    private static long newTaskId() {
        try {
            return kd.bos.db.DB.genLongId("t_sch_task");
        } catch (RuntimeException e) {
            return SEQ.getAndIncrement();
        }
    }

    private static void record(String taskId, JobInfo job, String status, String error) {
        try {
            kd.bos.dataentity.entity.DynamicObject row =
                    kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(Long.valueOf(taskId), "sch_task");
            if (row == null) {
                row = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("sch_task");
                row.set("id", Long.valueOf(taskId));
                row.set("starttime", new java.util.Date());
            }
            row.set("job", job.getId());
            row.set("name", job.getName());
            row.set("taskclassname", job.getTaskClassname());
            row.set("status", status);
            row.set("errormsg", error);
            if (!"running".equals(status)) {
                row.set("endtime", new java.util.Date());
            }
            kd.bos.servicehelper.operation.SaveServiceHelper.save(new kd.bos.dataentity.entity.DynamicObject[] {row});
        } catch (RuntimeException e) {
            LOG.warn("JobClient: cannot record task " + taskId + ": " + e.getMessage());
        }
    }

    /** The runs so far (task id, job, name, task class, status). */
    public static List<Map<String, Object>> getRuns() {
        return RUNS;
    }

    public static void deleteJob(String jobId) {
        synchronized (RUNS) {
            RUNS.removeIf(r -> jobId != null && jobId.equals(r.get("job")));
        }
    }
}
