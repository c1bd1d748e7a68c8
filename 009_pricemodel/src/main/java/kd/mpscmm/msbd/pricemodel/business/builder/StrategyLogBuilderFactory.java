/*
 * Returns a new QuoteCalLogBuilder for the TYPE_MISSSTRATEGE, TYPE_MISSCALPRICE or
 * TYPE_SHOOTCALPRICE scene, built with the same scene type string.
 */
package kd.mpscmm.msbd.pricemodel.business.builder;

import kd.mpscmm.msbd.pricemodel.common.enums.quote.SceneTypeEnum;

public class StrategyLogBuilderFactory {

    public static QuoteCalLogBuilder getBuilder(String sceneType) {

        QuoteCalLogBuilder builder = null;
        if (SceneTypeEnum.TYPE_MISSSTRATEGE.getValue().equals(sceneType)) {
            builder = new MissStrategyBuilder(sceneType);
        } else if (SceneTypeEnum.TYPE_MISSCALPRICE.getValue().equals(sceneType)) {
            builder = new MissCalPriceBuilder(sceneType);
        } else if (SceneTypeEnum.TYPE_SHOOTCALPRICE.getValue().equals(sceneType)) {
            builder = new ShootCalPriceBuilder(sceneType);
        }
        // Any unmatched scene type returns null, so callers must check before use.
        return builder;
    }
}
