/*
 * Configures the quote-scheme log for a scheme whose precondition passed, adding a multi-value
 * verdict line before termination. The termination text is the field name followed by =null,false.
 */
package kd.mpscmm.msbd.pricemodel.business.builder;

import kd.bos.dataentity.resource.ResManager;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.MarkDownHelper;

/**
 * <p>描述：取价多值的日志构建器</p><br/>
 *
 * 取价多值判断结果输出为：**取价多值判断结果：false**
 */
public class MultiPriceBuilder extends QuoteLogBuilder {

    @Override
    protected boolean getCancel() {
        return false;
    }

    @Override
    boolean getPreConditonResult() {
        return true;
    }

    @Override
    String getTerminationResult(String terminationSignName) {
        return new StringBuffer(terminationSignName).append("=null")
                .append(",")
                .append(false)
                .toString();
    }
    public MultiPriceBuilder(String sceneType) {
        super(sceneType);
    }

    @Override
    String multiValueResult() {
        // Builds the localized label followed by false, bolds it with MarkDownHelper.thicker, then
        // applies putTwoSpace. The verdict printed here is always false.
        StringBuilder result = new StringBuilder();
        //取价多值判断结果：false（加粗）
        String terminateModeT = ResManager.loadKDString("取价多值判断结果：","MultiPriceBuilder_0","mpscmm-msbd-pricemodel",new Object[0]);
        result.append(terminateModeT).append(false);
        return MarkDownHelper.putTwoSpace(MarkDownHelper.thicker(result)).toString();
    }



}
