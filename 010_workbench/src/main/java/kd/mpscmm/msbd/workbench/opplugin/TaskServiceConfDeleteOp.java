/*
 * Delete operation for task service configuration bills: after the transaction, for each bill it
 * passes the number of the referenced bill object and the primary key and number of its group to
 * TaskServiceConfOpRegister.updateOpBizRuleSet.
 */
package kd.mpscmm.msbd.workbench.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.mpscmm.msbd.workbench.business.register.TaskServiceConfOpRegister;

/**
 *
 * @Description: 任务服务配置单删除插件
 **/
public class TaskServiceConfDeleteOp extends AbstractOperationServicePlugIn {

	private static final String BILL_OBJ = "billobj";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Both references are requested up front because afterExecuteOperationTransaction
		// dereferences them without a null check.
		e.getFieldKeys().add("billobj");
		e.getFieldKeys().add("group");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		DynamicObject[] dataEntities = e.getDataEntities();
		// One registration update per processed bill, run only after the operation's transaction.
		for (DynamicObject bill : dataEntities){
			DynamicObject billObj = bill.getDynamicObject(BILL_OBJ);
			String entityNumber = billObj.getString("number");
			DynamicObject group = bill.getDynamicObject("group");
			Object serviceId = group.getPkValue();
			String serviceNumber = group.getString("number");
			TaskServiceConfOpRegister.updateOpBizRuleSet(entityNumber, serviceId, serviceNumber);
		}
	}
}
