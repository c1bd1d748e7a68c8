/*
 * Returns a new QuoteLogBuilder for the TYPE_MISSSCHEMES, TYPE_MISSPRICE, TYPE_SHOOTPRICE or
 * TYPE_MULTIPRICE scene, built with the same scene type string.
 */
package kd.mpscmm.msbd.pricemodel.business.builder;

import kd.mpscmm.msbd.pricemodel.common.enums.quote.SceneTypeEnum;

public class SchemeLogBuilderFactory {

    public static QuoteLogBuilder getBuilder(String sceneType) {

        QuoteLogBuilder builder = null;
        if (SceneTypeEnum.TYPE_MISSSCHEMES.getValue().equals(sceneType)) {
            builder = new MissSchemeBuilder(sceneType);
        } else if (SceneTypeEnum.TYPE_MISSPRICE.getValue().equals(sceneType)) {
            builder = new MissPriceBuilder(sceneType);
        } else if (SceneTypeEnum.TYPE_SHOOTPRICE.getValue().equals(sceneType)) {
            builder = new ShootPriceBuilder(sceneType);
        } else if (SceneTypeEnum.TYPE_MULTIPRICE.getValue().equals(sceneType)) {
            builder = new MultiPriceBuilder(sceneType);
        }
        // Stays null when no scene type matched, so callers must check the result before using it.
        return builder;
    }
}
