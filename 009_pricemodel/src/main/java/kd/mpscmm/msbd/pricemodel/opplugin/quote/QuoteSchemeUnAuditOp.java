/*
 * Attaches QuoteSchemeUnAuditValidator to the quote scheme unaudit operation, so reference checks
 * run during unaudit.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.quote;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

/**
 * @Description 取价方案反审核操作插件
 **/
public class QuoteSchemeUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new QuoteSchemeUnAuditValidator());
    }
}
