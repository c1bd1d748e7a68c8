/*
 * Save operation plugin that does one thing: it adds ReserveInvRuleValidator to the operation's
 * validators.
 */
package kd.mpscmm.msbd.reserve.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.mpscmm.msbd.reserve.validator.ReserveInvRuleValidator;

/**
 * 库存组织预留规则-保存
 *
 * @Description 库存组织预留规则-保存
 */
public class ReserveInvRuleSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        super.onAddValidators(e);
        // The validator is added to the list returned by the event, after the base class has made
        // its own additions.
        e.getValidators().add(new ReserveInvRuleValidator());
    }
}
