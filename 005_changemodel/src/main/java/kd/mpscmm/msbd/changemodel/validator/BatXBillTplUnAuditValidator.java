/*
 * Blocks un-auditing a batch change bill once any of its detail rows is in the valid change
 * status. Each bill is checked on its own and gets at most one error message.
 */
package kd.mpscmm.msbd.changemodel.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.changemodel.common.enums.BatChangeStatusEnum;

public class BatXBillTplUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 检查变更明细行
        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObject bill = extend.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = (DynamicObject) entrys.get(i);
                // The enum value is the receiver of equals, so a row with a null change status
                // simply does not match.
                if (BatChangeStatusEnum.VALID.getValue().equals(entry.getString("changestatus"))) {
                    String errorMsg = ResManager.loadKDString("存在变更明细行变更状态为已生效，无法反审核。","BatXBillTplUnAuditValidator_0",
                            "mpscmm-msbd-changemodel");
                    this.addMessage(extend, errorMsg, ErrorLevel.Error);
                    // Stopping at the first valid row gives a bill a single error rather than one
                    // per row.
                    break;
                }
            }
        }
    }
}
