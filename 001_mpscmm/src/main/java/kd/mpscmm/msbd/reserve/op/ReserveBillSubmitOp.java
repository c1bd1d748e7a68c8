/*
 * Submit operation plugin for reserve bills. It asks the platform to load the entry, base quantity
 * and reserve object fields, then registers ReserveBillSubmitValidator, which reads those fields
 * from the entities.
 */
package kd.mpscmm.msbd.reserve.op;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mpscmm.msbd.reserve.validator.ReserveBillSubmitValidator;

/**
 * 预留单提交操作
 *
 * @Description 预留单提交操作
 */
public class ReserveBillSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // Fields not listed here are not loaded onto the entities, so the validator could not read
        // them.
        List<String> keys = e.getFieldKeys();
        keys.add("billentry");
        keys.add("baseqty");
        keys.add("reserveobjtype");
        keys.add("reserveobj");
        super.onPreparePropertys(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        super.onAddValidators(e);
        e.addValidator(new ReserveBillSubmitValidator());
    }
}
