/*
 * Hooks into the submit operation of a price scheme group: it asks the framework to load the
 * fields the submit validator reads, and registers that validator.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.advanceprice;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @Description 高级取价服务端插件-取价方案组提交操作插件
 */
public class PriceSchemeGroupSubmitOp extends AbstractOperationServicePlugIn {

    @Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The submit validator reads each of these keys, so remove a key only together with its
		// check there.
		List<String> fieldKeys = e.getFieldKeys();
		fieldKeys.add("pricesource");
		fieldKeys.add("entry");
		fieldKeys.add("quotescheme");
		fieldKeys.add("number");
		fieldKeys.add("quotesign");
		fieldKeys.add("mulprice");
		fieldKeys.add("quoteentity");
	}
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PriceSchemeGroupSubmitValidator());
    }
}
