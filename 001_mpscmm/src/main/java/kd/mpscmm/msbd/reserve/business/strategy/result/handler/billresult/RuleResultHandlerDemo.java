package kd.mpscmm.msbd.reserve.business.strategy.result.handler.billresult;

import java.util.List;

import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.record.RequestBillEntryParam;

/**
 * 预留规则直接产生的结果处理类
 */
public class RuleResultHandlerDemo implements RuleResultHandler {

    /**
     *
     * @param context 本次上下文
     * @param entryParams 标准结果，可直接不变。
     */
    @Override
    public void handle(ReserveContext context, List<RequestBillEntryParam> entryParams) {

        // 实现代码编写区域
        
    }
}
