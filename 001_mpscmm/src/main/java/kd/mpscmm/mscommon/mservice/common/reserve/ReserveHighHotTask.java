/*
 * Scheduled task that runs the high-hot reserve data processing in AutoTaskHelper inside a trace
 * span. The request context and the parameter map are ignored.
 */
package kd.mpscmm.mscommon.mservice.common.reserve;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.reserve.business.helper.AutoTaskHelper;

/**
 * @description 预留高热数据处理定时任务
 */
public class ReserveHighHotTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(ReserveHighHotTask.class);

    @Override
    public MessageHandler getMessageHandle() {
        // The scheduler gets no message handler from this task.
        return null;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // The span is closed whether dealHighHotTask returns or throws, and any exception
        // propagates to the scheduler.
        try (TraceSpan batchSpan = Tracer.create("ReserveHighHotTask", "execute")) {
            AutoTaskHelper.dealHighHotTask();
        }
    }
}
