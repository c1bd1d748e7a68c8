/*
 * Registers the reference-check validator for the unaudit operation of a price scheme group.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.advanceprice;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class PriceSchemeGroupUnAuditOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new PriceSchemeGroupUnAuditValidator());
	}
}
