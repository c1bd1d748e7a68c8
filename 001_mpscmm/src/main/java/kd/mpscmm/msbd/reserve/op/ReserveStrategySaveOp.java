/*
 * Save operation plugin for reserve strategies whose only job is to add ReserveStrategyValidator
 * to the operation's validators.
 */
package kd.mpscmm.msbd.reserve.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.mpscmm.msbd.reserve.validator.ReserveStrategyValidator;

/**
 * @Description 预留策略-保存
 */
public class ReserveStrategySaveOp  extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators (AddValidatorsEventArgs e) {

        super.onAddValidators(e);
        // The validator is appended after the base class's onAddValidators has run.
        e.getValidators().add(new ReserveStrategyValidator());
    }
}
