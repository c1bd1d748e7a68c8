/*
 * Quote log builder for the TYPE_SHOOTPRICE scene, built by SchemeLogBuilderFactory: it is never
 * cancelled, its precondition is always met, its multi-value result is fixed to true and its
 * termination text always ends in "<>null,true".
 */
package kd.mpscmm.msbd.pricemodel.business.builder;

import kd.bos.dataentity.resource.ResManager;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.MarkDownHelper;

public class ShootPriceBuilder extends QuoteLogBuilder {

    @Override
    protected boolean getCancel() {
        return false;
    }

    @Override
    boolean getPreConditonResult() {
        return true;
    }

    public ShootPriceBuilder(String sceneType) {
        super(sceneType);
    }

    @Override
    String multiValueResult() {
        StringBuilder result = new StringBuilder();
        // Loads the localized label under key ShootPriceBuilder_0 from the mpscmm-msbd-pricemodel
        // resource, then appends the literal true after it.
        String msg = ResManager.loadKDString("取价多值判断结果：", "ShootPriceBuilder_0",
                "mpscmm-msbd-pricemodel", new Object[0]);
        result.append(msg).append(true);
        // The text goes through MarkDownHelper.thicker and then putTwoSpace before it is returned
        // as a String.
        return MarkDownHelper.putTwoSpace(MarkDownHelper.thicker(result)).toString();
    }

    @Override
    String getTerminationResult(String terminationSignName) {
        return new StringBuffer(terminationSignName).append("<>").append("null").append(",").append(true).toString();
    }
}
