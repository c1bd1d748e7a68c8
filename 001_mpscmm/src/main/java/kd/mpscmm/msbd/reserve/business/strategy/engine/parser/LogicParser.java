/*
 * Joins two QFilters with and or or according to a logic code.
 */
package kd.mpscmm.msbd.reserve.business.strategy.engine.parser;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class LogicParser {

    /**
     * Accepts and or A for conjunction and or or B for disjunction; any other code throws
     * KDBizException, and a null code throws NullPointerException from the switch.
     */
    public static QFilter mergeWithQFilter(QFilter filter1, QFilter filter2, String logic) {
        switch (logic) {
            case "and":
            case "A":
                return filter1.and(filter2);
            case "or":
            case "B":
                return filter1.or(filter2);
            default:
                throw new KDBizException(String.format(
                        ResManager.loadKDString("不支持逻辑：%1$s", "LogicParser_0",
                                "mpscmm-mscommon-reserve", new Object[0]), logic));
        }
    }

}
