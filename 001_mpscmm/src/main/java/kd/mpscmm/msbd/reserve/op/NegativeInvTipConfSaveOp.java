/*
 * Operation plugin whose only job is to register NegativeTipCfSaveValidator, so its checks run in
 * the operation's validation step.
 */
package kd.mpscmm.msbd.reserve.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.mpscmm.msbd.reserve.validator.NegativeTipCfSaveValidator;

/**
 * @Description 负库存预警配置-保存
 */
public class NegativeInvTipConfSaveOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        // The base class sets up its validators first; this one is appended after them.
        super.onAddValidators(e);
        e.getValidators().add(new NegativeTipCfSaveValidator());
    }
}
