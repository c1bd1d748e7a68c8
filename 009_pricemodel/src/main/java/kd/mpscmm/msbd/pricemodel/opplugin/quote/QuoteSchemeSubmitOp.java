/*
 * Sets up the quote scheme submit operation. onPreparePropertys adds the entity, mapping, match,
 * sort and group-price keys to the fields loaded for the operation, so the validator can read them
 * from each data entity. onAddValidators then attaches QuoteSchemeSubmitValidator.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.quote;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class QuoteSchemeSubmitOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The validator reads these keys through getString, getBoolean and getDynamicObject; keys
        // ending in "r" belong to the result entry.
        List<String> lstFieldKey = e.getFieldKeys();
        lstFieldKey.add("pricesourceentity");
        lstFieldKey.add("quoteentity");
        lstFieldKey.add("sourcesignr");
        lstFieldKey.add("quotesignr");
        lstFieldKey.add("schemegroupprice");
        lstFieldKey.add("sourcesign");
        lstFieldKey.add("quotesign");
        lstFieldKey.add("matchflag");
        lstFieldKey.add("sortsign");
        lstFieldKey.add("sortsignname");
        lstFieldKey.add("sourcesign");
        lstFieldKey.add("quotesign");
        lstFieldKey.add("sourcesignname");
        lstFieldKey.add("quotesignname");
        lstFieldKey.add("sourcesignnamer");
        lstFieldKey.add("quotesignnamer");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator runs on every entity this operation submits.
        e.addValidator(new QuoteSchemeSubmitValidator());
    }
}
