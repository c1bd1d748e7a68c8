/*
 * Save operation plugin for the quote strategy: it adds the scheme, precondition and calculation
 * fields to the set loaded for the operation and registers the description length validator.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.quote;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 
 * @desc 取价策略-保存
 */
public class QuoteStrategySaveOp extends AbstractOperationServicePlugIn {
	
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		List<String> fieldKeys = e.getFieldKeys();
		// Keys added here are loaded with the bills, so QuoteStrategySaveValidator can read the
		// three descriptions it measures.
		fieldKeys.add("quotescheme");
		fieldKeys.add("qu_preconditiondesc");
		fieldKeys.add("terminationsigndesc");
		fieldKeys.add("pricesourceprecondesc");
		fieldKeys.add("qu_precondition");
		fieldKeys.add("calstrategy");
		fieldKeys.add("calpreconditiondesc");

	}
	
	@Override
    public void onAddValidators(AddValidatorsEventArgs e){
        super.onAddValidators(e);
        e.addValidator(new QuoteStrategySaveValidator());
    }

}
