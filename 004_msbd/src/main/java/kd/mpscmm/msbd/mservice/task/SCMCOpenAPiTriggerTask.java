/*
 * Scheduled job entry point that, on each run, starts the trigger obtained from
 * ApiDispatchedTrigger.getInstance().
 */
package kd.mpscmm.msbd.mservice.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.mpscmm.msbd.helper.ApiDispatchedTrigger;

public class SCMCOpenAPiTriggerTask extends AbstractTask {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // The request context and params map are ignored, since start() takes no arguments.
        ApiDispatchedTrigger.getInstance().start();
    }
}
