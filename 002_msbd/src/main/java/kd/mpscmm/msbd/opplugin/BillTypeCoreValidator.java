/*
 * For the submit, save and audit operations, checks two things on each bill. First, the bill type
 * must belong to the bill's own form. Second, every material row's line type must be one linked to
 * the bill's business type. Bills without a business type or bill type are skipped. Each problem
 * becomes an error message on the bill, and other operations are not checked.
 */
package kd.mpscmm.msbd.opplugin;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.business.helper.BillTypeHelper;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * @description: 单据类型核心业务校验器
 */
public class BillTypeCoreValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        if (CommonUtils.isNull(preparePropertys)) {
            preparePropertys = new HashSet<>();
        }
        // Fields read by validate are requested here so they are loaded before it runs.
        preparePropertys.add("billtype");
        preparePropertys.add("biztype");
        preparePropertys.add("linetype");
        preparePropertys.add("material");
        preparePropertys.add("materialmasterid");
        return preparePropertys;
    }

    @Override
    public void validate() {
        if (getDataEntities() == null || getDataEntities().length == 0) {
            return;
        }
        // Only these three operation keys are validated; any other key falls out of the switch
        // without adding a message.
        switch (this.getOperateKey()) {
            case "submit":
            case "save":
            case "audit":
                for (ExtendedDataEntity dataEntitie : getDataEntities()) {
                    DynamicObject bill = dataEntitie.getDataEntity();
                    // The entity type name serves as the form id that the bill type is checked
                    // against.
                    String formId = bill.getDataEntityType().getName();
                    DynamicObject billtype = bill.getDynamicObject("billtype");
                    DynamicObject biztype = bill.getDynamicObject("biztype");
                    DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");

                    if (CommonUtils.isNull(biztype) || CommonUtils.isNull(billtype) || CommonUtils.isNull(biztype)) {
                        continue;
                    }
                    if (!BillTypeHelper.checkBillType(formId, billtype.getLong("id"))) {
                        addMessage(dataEntitie, ResManager.loadKDString("单据类型与单据实体不一致。", "BillTypeCoreValidator_0",
                                "mpscmm-msbd-common", new Object[0]), ErrorLevel.Error);
                        // After a bill-type mismatch the row checks are skipped, so the bill gets
                        // just this one error.
                        continue;
                    }

                    if (CommonUtils.isNull(billentry)) {
                        continue;
                    }

                    // row is 1-based and counts every row, including those skipped for having no
                    // line type. For example, a bad third row is reported as row 3, matching what
                    // the user sees.
                    int row = 0;
                    for (DynamicObject entry : billentry) {
                        row++;
                        DynamicObject linetype = entry.getDynamicObject("linetype");
                        if (CommonUtils.isNull(linetype)) {
                            continue;
                        }
                        // Each failing row adds its own message, so one bill can collect several
                        // errors.
                        if (!BizTypeHelper.checkLineTypeInBizType(linetype.getLong("id"), biztype.getLong("id"))) {
                            String tipMsg = String.format(ResManager.loadKDString("物料明细第%s行“行类型”不是当前单据“业务类型”关联的行类型。",
                                    "BillTypeCoreValidator_1",
                                    "mpscmm-msbd-common", new Object[0]), row);
                            addMessage(dataEntitie, tipMsg, ErrorLevel.Error);
                        }

                    }
                }
                break;
        }
    }
}
