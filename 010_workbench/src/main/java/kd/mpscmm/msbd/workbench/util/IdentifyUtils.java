/*
 * Wraps IExecute calls in two ways. executeWithCatchException lets KDBizException pass unchanged
 * and turns any other exception into a logged KDBizException carrying its message.
 * executeWithTxNew runs the call in a new transaction and marks it for rollback when the call
 * throws.
 */
package kd.mpscmm.msbd.workbench.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.workbench.service.IExecute;

/**
 * 拍照生单执行辅助：统一异常提示、新事务执行
 */
public class IdentifyUtils {

    private static final Log logger = LogFactory.getLog(IdentifyUtils.class);

    private IdentifyUtils() {
    }

    /**
     * 执行并统一异常：业务异常原样抛出，其他异常记录日志后以业务异常提示
     */
    public static void executeWithCatchException(IExecute execute) {
        try {
            execute.execute();
        } catch (KDBizException e) {
            throw e;
        } catch (Exception e) {
            logger.error(e);
            throw new KDBizException(ResManager.loadKDString("出现未知异常，请与管理员联系，异常信息：{0}。",
                    "MpscmmCommonMsg_0", "mpscmm-msbd-workbench", e.getMessage()));
        }
    }

    /**
     * 在新事务中执行，出错时回滚并抛出
     */
    public static void executeWithTxNew(IExecute execute) {
        try (TXHandle tx = TX.requiresNew()) {
            try {
                execute.execute();
            } catch (Exception e) {
                // Rollback is marked before rethrowing, so closing the handle at the end of the
                // try-with-resources undoes the work instead of committing it.
                tx.markRollback();
                throw e;
            }
        }
    }
}
