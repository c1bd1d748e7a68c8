/*
 * Blocks submission of a reserve bill when a requirement detail row names a reserve object type
 * but leaves the reserve object empty. Only the first such row is reported for each bill.
 */
package kd.mpscmm.msbd.reserve.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

public class ReserveBillSubmitValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity data : this.dataEntities) {
            checkReserveObj(data);
        }
    }

    private void checkReserveObj(ExtendedDataEntity data) {
        DynamicObject entity = data.getDataEntity();
        DynamicObjectCollection dynamicObjectCollection = entity.getDynamicObjectCollection("billentry");
        for (int i = 0; i < dynamicObjectCollection.size(); i++) {
            Object reserveObjType = dynamicObjectCollection.get(i).get("reserveobjtype");
            Object reserveObj = dynamicObjectCollection.get(i).get("reserveobj");
            // A null or empty-string type means the row needs no reserve object, so the row is
            // skipped.
            if (reserveObjType != null && !"".equals(reserveObjType)){
                if (reserveObj == null){
                    String msg = String.format(ResManager.loadKDString("请填写“需求明细”第%1$s行:“预留对象”。",
                            "ReserveBillSubmitValidator_1", "mpscmm-mscommon-reserve"
                            , new Object[0]), i + 1);
                    this.addMessage(data, msg, ErrorLevel.Error);
                    return;
                }
            }
        }
    }
}
