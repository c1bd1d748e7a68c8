/*
 * Formats a localized message with arguments, always looking it up in the mpscmm-mscommon-reserve
 * resource group.
 */
package kd.mpscmm.msbd.reserve.common.util;

import kd.bos.dataentity.resource.ResManager;

public class ResUtil {
    private static final String SYS_TYPE = "mpscmm-mscommon-reserve";

    public static String formatMsg(String msg, String key, Object... args) {
        return ResManager.loadResFormat(msg, key, SYS_TYPE, args);
    }
}
