/* Stand-in for the Kingdee Cosmic platform: JobDispatcher. */
package kd.bos.schedule.api;

public interface JobDispatcher {
    /** Dispatches a job; returns the id of its task. */
    String dispatch(JobInfo job);

    void deleteJob(String jobId);
}
