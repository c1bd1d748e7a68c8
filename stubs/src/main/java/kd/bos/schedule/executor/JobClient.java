/* Stand-in for the Kingdee Cosmic platform: JobClient. The scheduler runs in this process: dispatch runs the
   task class's execute(RequestContext, Map) at once, on the calling thread, and records each run. */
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
        String taskId = String.valueOf(SEQ.getAndIncrement());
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
        LOG.info("JobClient: run " + job.getTaskClassname() + " " + params);
        try {
            task.execute(ctx, params);
            run.put("status", "done");
        } catch (RuntimeException e) {
            run.put("status", "failed");
            run.put("error", e.getMessage());
            LOG.error("JobClient: task " + job.getTaskClassname() + " failed", e);
            throw e;
        }
        return taskId;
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
