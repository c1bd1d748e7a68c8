/*
 * Rejects the whole operation when the bills being validated hold more than 1000 detail rows
 * between them. Row counts from each bill's "entryentity" are summed across all data entities, and
 * bills with no collection add nothing.
 */
package kd.mpscmm.msbd.changemodel.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

/**
 * @Description 批量变更单据模板校验 -- 明细超过1000行提示
 */
public class BatXBillTplEntryCountValidator extends AbstractValidator {

    @Override
    public void validate() {
        int count = 0;
        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObject bill = extend.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            if (entrys != null) {
                count += entrys.size();
            }
        }
        // The limit applies to the total across all bills, so two bills of 600 rows each fail
        // together. Throwing here aborts the operation as a whole instead of adding a message to
        // one bill.
        if (count > 1000) {
            String errorMsg = ResManager.loadKDString("变更明细行暂时最多支持批量变更1000行，请修改。","BatXBillTplEntryCountValidator_0",
                    "mpscmm-msbd-changemodel");
            throw new KDBizException(errorMsg);
        }
    }
}
