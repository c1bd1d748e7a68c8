/*
 * Operation plugin for the quote scheme extension submit. It adds a set of header and entry fields
 * to the loaded field list and registers QuoteSchemeExtSubmitValidator, which then runs on bills
 * with those fields available.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.quote;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 取价方案扩展提交
 */
public class QuoteSchemeExtSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The list covers the expansion parameter, the plain and r-suffixed sign fields with their
        // display names, both entities, the price dimension, and the number and name.
        List<String> keys = e.getFieldKeys();
        keys.add("expandparam");
        keys.add("sourcesign");
        keys.add("quotesign");
        keys.add("sourcesignr");
        keys.add("quotesignr");
        keys.add("sourcesignname");
        keys.add("quotesignname");
        keys.add("sourcesignnamer");
        keys.add("quotesignnamer");
        keys.add("quoteentity");
        keys.add("pricesourceentity");
        keys.add("pricedimension");
        keys.add("number");
        keys.add("name");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new QuoteSchemeExtSubmitValidator());
    }
}
