/*
 * Submit operation plugin for the quote strategy: it lists the fields to load, including nested
 * scheme references, and registers two validators. The second validator is the general mapping
 * check.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.quote;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 
 * @desc 取价策略-提交
 */
public class QuoteStrategySubmitOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("isnewmode");
		fieldKeys.add("quotescheme");
		fieldKeys.add("terminationsign");
		fieldKeys.add("terminationsigndesc");
		fieldKeys.add("calstrategy");
		fieldKeys.add("quotetermsign");
		fieldKeys.add("quotetermsigndesc");
		fieldKeys.add("calpreconditiondesc");
		// quotebill is the condition row reference that QuoteStrategyMappingSubmitValidator reads
		// for each quote bill.
		fieldKeys.add("quotebill");
		// This dotted path loads the price source of the scheme referenced by each entryentity
		// row. The mapping validator reads it through quotescheme.pricesourceentity.
		fieldKeys.add(new StringBuilder("entryentity").append('.').append("quotescheme").append('.').append("pricesourceentity").toString());
		fieldKeys.add(new StringBuilder("entryentity").append('.').append("quotescheme").append('.').append("quoteentity").toString());
	}
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e){ 
    	// Validators are added in this order, with QuoteStrategySubmitValidator before the mapping
    	// check.
    	e.addValidator(new QuoteStrategySubmitValidator()); 
        e.addValidator(new QuoteStrategyMappingSubmitValidator());
    }

}
