/* Stand-in for the Kingdee Cosmic platform: AbstractTask (a scheduled task run by JobClient.dispatch). */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.MessageHandler;

public abstract class AbstractTask {
    protected String taskId;
    private volatile boolean stopped;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public MessageHandler getMessageHandle() {
        return null;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public void stop() {
        stopped = true;
    }

    public boolean isStop() {
        return stopped;
    }

    /**
     * This stub drops the reported progress, while the platform's AbstractTask passes it on to the
     * scheduler for the running task.
     */
    public void feedbackProgress(int percent) {
    }

    public void feedbackProgress(int percent, String desc, Map<String, Object> customData) {
    }
}
