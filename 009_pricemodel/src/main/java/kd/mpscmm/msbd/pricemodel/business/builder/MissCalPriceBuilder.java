/*
 * Configures the calculation-strategy log for a strategy whose precondition passed but which found
 * no price. The full body is written, the precondition result shows true and the pricing-process
 * hint is included. The termination text is the field name followed by =null,false, e.g.
 * Price=null,false.
 */
package kd.mpscmm.msbd.pricemodel.business.builder;

/**
 * <p>描述：取不到价-计算策略的日志构建器</p><br/>
 *
 * 前置条件结果为true，未取到价格时终止条件结果为：{终止字段}=null,false
 */
public class MissCalPriceBuilder extends QuoteCalLogBuilder{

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

    @Override
    boolean getAnalysisCalcStrategy() {
        return true;
    }

    public MissCalPriceBuilder(String sceneType) {
        super(sceneType);
    }
}
