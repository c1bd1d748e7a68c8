/*
 * Runs bill reservation for request bills inside the operation transaction, then shows the result
 * to the user. Each entity is reloaded by primary key from msmod_std_request_bill and passed to
 * ReserveHelper.reserveBill. The result is serialized to JSON into msg, which
 * afterExecuteOperationTransaction puts on the operation result.
 */
package kd.mpscmm.msbd.reserve.op;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;

/**
 * @description 请求单--单据预留
 */
public class StdRequestBillReserveOp extends AbstractOperationServicePlugIn {

    /**
     * Written in beginOperationTransaction and read in afterExecuteOperationTransaction. Each bill
     * overwrites it, so it holds the last bill's result, or null when there were no entities.
     */
    private volatile String msg = null;

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        DynamicObject[] dataList = e.getDataEntities();
        for (int i = 0; i < dataList.length; i++) {

            DynamicObject requestBill = dataList[i];
            requestBill.getPkValue();
            // The bill is reloaded by its entity name so reserveBill receives the whole bill, not
            // only the fields loaded for the operation.
            requestBill = BusinessDataServiceHelper.loadSingle(requestBill.getPkValue(), "msmod_std_request_bill");
            BillReserveResult result = ReserveHelper.reserveBill(requestBill);
            msg = JSON.toJSONString(result);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        OperationResult op = this.getOperationResult();
        // With showMessage on, the JSON text in msg is displayed as the operation's message.
        op.setShowMessage(true);
        op.setMessage(msg);
    }
}
