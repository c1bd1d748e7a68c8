/*
 * Disable operation plugin for reserve strategies that registers ReserveStrategyDisableValidator
 * for the operation's validation step.
 */
package kd.mpscmm.msbd.reserve.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.mpscmm.msbd.reserve.validator.ReserveStrategyDisableValidator;

/**
 * @Description 预留策略-停用
 */
public class ReserveStrategyDisableOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        super.onAddValidators(e);
        // The validator is appended after the base class has set up its own validators.
        e.getValidators().add(new ReserveStrategyDisableValidator());
    }
}
