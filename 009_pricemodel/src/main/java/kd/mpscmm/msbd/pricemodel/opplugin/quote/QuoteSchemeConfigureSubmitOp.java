/*
 * Operation plugin for submitting a quote scheme configuration. It adds the header and entry
 * fields read by QuoteSchemeConfigureSubmitValidator to the loaded field list and registers that
 * validator.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.quote;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 取价方案配置提交校验
 *
 */
public class QuoteSchemeConfigureSubmitOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// The list includes both entity headers, the condition entry's sign and match-flag fields,
		// and the result entry's sourcesignr.
		List<String> keys = e.getFieldKeys();
		keys.add("pricesourceentity");
		keys.add("quoteentity");
		keys.add("sourcesignr");
		keys.add("quotesignr");
		keys.add("sourcesign");
		keys.add("quotesign");
		keys.add("matchflag");
		keys.add("sortsign");
		keys.add("sortsignname");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new QuoteSchemeConfigureSubmitValidator());
	}
}
