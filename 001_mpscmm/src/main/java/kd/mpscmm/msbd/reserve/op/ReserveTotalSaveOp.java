/*
 * Save operation plugin for the reserve total configuration that registers ReserveTotalValidator
 * for the operation's validation step.
 */
package kd.mpscmm.msbd.reserve.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.mpscmm.msbd.reserve.validator.ReserveTotalValidator;

/**
 * @Description 预留总量配置-保存
 */
public class ReserveTotalSaveOp  extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        super.onAddValidators(e);
        // The validator is added after the base class has made its own additions.
        e.getValidators().add(new ReserveTotalValidator());
    }
}
