/*
 * Default bill handling checks usability first and creates reserve records only when the context
 * has auto-reserve on.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result.handler.billresult;

import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;

/**
 * Description: 预留结果处理默认实现
 */
public class DefaultBillResultHandler implements BillResultHandler{
    @Override
    public void handle(BillReserveResult result, ReserveContext context) {
        // 判断结果是否可用
        if (isResultUsable(result, context)) {
            // With auto-reserve off, a usable result produces no records and is left as it is.
            if (context.isAutoReserve()) {
                // 创建预留记录
                createReserveRecord(result, context);
            }
        }
    }
}
