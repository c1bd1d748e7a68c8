/*
 * Save operation plugin for reserve strategy schemes that adds ReserveSchemeValidator to the
 * operation's validators.
 */
package kd.mpscmm.msbd.reserve.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.mpscmm.msbd.reserve.validator.ReserveSchemeValidator;

/**
 * @Description 预留策略方案-保存
 */
public class ReserveSchemeSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        super.onAddValidators(e);
        // The validator is appended after the base class has finished its own onAddValidators.
        e.getValidators().add(new ReserveSchemeValidator());
    }
}
