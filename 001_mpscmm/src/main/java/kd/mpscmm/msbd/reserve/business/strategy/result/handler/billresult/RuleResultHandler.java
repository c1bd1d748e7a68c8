package kd.mpscmm.msbd.reserve.business.strategy.result.handler.billresult;

import java.util.List;

import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.record.RequestBillEntryParam;

/**
 * Description:预留规则直接产生的结果处理类
 */

public interface RuleResultHandler {

    /**
     *
     * @param context 本次上下文
     * @param entryParams 标准结果，可直接不变。
     *                    通过参数直接做出修改，会直接替换到结果上
     */
    void handle(ReserveContext context, List<RequestBillEntryParam> entryParams);

}
