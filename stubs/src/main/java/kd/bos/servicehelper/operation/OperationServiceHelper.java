/* Stand-in for the Kingdee Cosmic platform: OperationServiceHelper. */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Operations;

/** Runs an entity's operation: its op plug-ins and validators from the metadata, then the plain action. */
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities,
            OperateOption option) {
        return Operations.execute(operationKey, entityNumber, dataEntities, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
            OperateOption option) {
        if (ids instanceof DynamicObject[]) {
            return Operations.execute(operationKey, entityNumber, (DynamicObject[]) ids, option);
        }
        return Operations.execute(operationKey, entityNumber, ids, option);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids) {
        return executeOperate(operationKey, entityNumber, ids, OperateOption.create());
    }
}
