/*
 * Operation plugin for the quote-factor audit operation. It asks for four fields to be loaded on
 * each bill and registers QuoteFactorValidator to check them.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.quote;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 取价单据字段
 *
 */
public class QuoteFactorAuditOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// The validator reads status and quotebill, so both must be in this list.
		List<String> keys = e.getFieldKeys();
		keys.add("status");
		keys.add("quotebill");
		keys.add("masterid");
		keys.add("enable");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new QuoteFactorValidator());
	}
}
