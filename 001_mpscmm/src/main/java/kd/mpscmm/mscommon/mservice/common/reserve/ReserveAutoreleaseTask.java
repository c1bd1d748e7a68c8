/*
 * Scheduled task that runs, inside one trace span, the automatic release of reserve records and
 * then the carry-over of reserve operation logs. The request context and the parameter map are not
 * used.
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
import kd.mpscmm.msbd.reserve.mservice.ReserveService;

/**
 * @description 预留自动释放及预留操作日志结转定时任务
 */
public class ReserveAutoreleaseTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(ReserveAutoreleaseTask.class);

    @Override
    public MessageHandler getMessageHandle() {
        // No message handler is supplied to the scheduler.
        return null;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("ReserveAutoreleaseTask begin====");
        // The try-with-resources closes the span even on failure; if the release throws, the log
        // carry-over does not run and the exception leaves execute.
        try (TraceSpan batchSpan = Tracer.create("ReserveAutoreleaseTask", "execute")) {
            ReserveService.autoReleaseReserveRecord();
            ReserveService.autoCarryReserveOpLog();
        }
    }
}
