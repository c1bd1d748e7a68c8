/* Stand-in for the Kingdee Cosmic platform: InteServiceHelper (formats of a user). */
package kd.bos.servicehelper.inte;

import kd.bos.entity.format.FormatObject;

public class InteServiceHelper {
    private InteServiceHelper() {
    }

    public static FormatObject getUserFormat(long userId) {
        // userId is ignored in this stub: every call gives a new default FormatObject, where the
        // platform returns the formats set for that user.
        return new FormatObject();
    }

    public static String getDateFormat(long userId) {
        return getUserFormat(userId).getDateFormat().getDateFormat();
    }
}
