/*
 * Declares only a logger and three private static string constants holding comparison symbols,
 * with no methods.
 */
package kd.mpscmm.msbd.reserve.business.strategy.engine.parser;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RuleMatch {

    private static final Log logger = LogFactory.getLog(RuleMatch.class);

    private static String FIELD_LESS = "<";

    private static String FIELD_LARGE = "<";

    private static String FIELD_EQUAL = "=";

}
