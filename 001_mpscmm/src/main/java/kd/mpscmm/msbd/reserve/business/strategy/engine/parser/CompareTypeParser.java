/*
 * Translates rule comparer codes, given either as letters or as the symbols themselves, into
 * QFilter operator strings, and tells which codes compare against a value.
 */
package kd.mpscmm.msbd.reserve.business.strategy.engine.parser;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class CompareTypeParser {

    /**
     * Several codes share an operator: A, = and G all give "=", E and F give the not-null and null
     * checks, and D gives in. Any other code throws KDBizException naming it; a null code throws
     * NullPointerException from the string switch.
     */
    public static String toQFilterType(String type) {
        String result = null;
        switch (type) {
            case "A":
            case "=":
            case "G":
                result = "=";
                break;
            case ">":
            case "B":
                result = ">";
                break;
            case "<":
            case "C":
                result = "<";
                break;
            case "E":
                result = "is not null";
                break;
            case "F":
                result = "is null";
                break;
            case "D":
                result = "in";
                break;
            default:
                throw new KDBizException(String.format(
                        ResManager.loadKDString("不支持此类的比较符：%1$s", "CompareTypeParser_0",
                                "mpscmm-mscommon-reserve", new Object[0]), type));
        }
        return result;
    }

    /**
     * Only A to D count as value comparisons; G, E, F, the bare symbols and null all return false.
     */
    public static boolean isValueType(String type) {
        if (type == null) {
            return false;
        }
        switch (type) {
            case "A":
            case "B":
            case "C":
            case "D":
                return true;
            default:
                return false;
        }
    }
}
