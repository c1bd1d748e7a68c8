/*
 * Quote calculation log builder for the TYPE_SHOOTCALPRICE scene that reports not cancelled, a met
 * precondition and an analysed calculation strategy.
 */
package kd.mpscmm.msbd.pricemodel.business.builder;

public class ShootCalPriceBuilder extends QuoteCalLogBuilder {

    @Override
    protected boolean getCancel() {
        return false;
    }

    @Override
    boolean getPreConditonResult() {
        return true;
    }

    public ShootCalPriceBuilder(String sceneType) {
        super(sceneType);
    }


    @Override
    boolean getAnalysisCalcStrategy() {
        return true;
    }

    @Override
    String getTerminationResult(String terminationSignName) {
        // Yields the sign name followed by "<>null,true", e.g. "x" gives "x<>null,true".
        return new StringBuffer(terminationSignName).append("<>").append("null").append(",").append(true).toString();
    }
}
