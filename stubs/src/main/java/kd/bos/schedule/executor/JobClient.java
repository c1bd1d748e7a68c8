/* Stand-in for the Kingdee Cosmic platform: JobClient. The scheduler runs in this process: dispatch hands the
   task class's execute(RequestContext, Map) to a worker thread of its own (started in the order dispatched, with
   the dispatcher's RequestContext and its own database connection) and returns; awaitIdle waits until no
   dispatched job is left. Each run is recorded (in memory and as a row of sch_task: id = task id, job, name,
   taskclassname, status, times, error). */
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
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
    /** One thread per running job (a job may wait for the jobs it dispatched, as CombinPartitionTask does). */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "job-worker");
        t.setDaemon(true);
        return t;
    });
    /** Jobs dispatched and not yet ended. */
    private static int pending;

    private JobClient() {
    }

    /** Starts the job's task on a worker; returns the task id (the job keeps it in JobInfo.getId()). */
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
        synchronized (JobClient.class) {
            pending++;
        }
        WORKERS.execute(() -> {
            RequestContext.setThreadContext(ctx);
            try {
                runTask(task, job, run, params);
            } finally {
                kd.bos.host.Database.closeThreadConnection();
                RequestContext.setThreadContext(null);
                synchronized (JobClient.class) {
                    pending--;
                    JobClient.class.notifyAll();
                }
            }
        });
        return taskId;
    }

    private static void runTask(AbstractTask task, JobInfo job, Map<String, Object> run, Map<String, Object> params) {
        String taskId = task.getTaskId();
        record(taskId, job, "running", null);
        LOG.info("JobClient: run " + job.getTaskClassname() + " " + params);
        try {
            task.execute(RequestContext.get(), params);
            run.put("status", "done");
            record(taskId, job, "done", null);
        } catch (RuntimeException e) {
            run.put("status", "failed");
            run.put("error", e.getMessage());
            record(taskId, job, "failed", e.getMessage());
            LOG.error("JobClient: task " + job.getTaskClassname() + " failed", e);
        }
    }

    /** Waits until every dispatched job (and each job they dispatched) has ended. */
    public static synchronized void awaitIdle() {
        while (pending > 0) {
            try {
                JobClient.class.wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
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
