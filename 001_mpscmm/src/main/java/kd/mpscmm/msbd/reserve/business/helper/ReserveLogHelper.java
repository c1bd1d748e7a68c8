/*
 * Saves one reserve log row for the current user and current time, keeping the full message in
 * msg_tag and a copy of at most 250 characters in msg.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 预留日志帮助
 */
public class ReserveLogHelper {

    /**
     * 写入日志
     *
     * @param msg 日志内容
     */
    public static void writeLog(String msg) {
        // 当前登录人
        long userId = RequestContext.get().getCurrUserId();
        // 当前时间
        Date date = new Date();

        // 操作日志
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_log");
        log.set("creater", userId);
        log.set("createdate", date);
        log.set("msg_tag", msg);
        // msg存在250字符大小的限制
        if (msg.length() > 250) {
            // substring(0, 250) keeps indices 0 to 249, so a 300-character message is stored in
            // msg as its first 250 characters while msg_tag, set above, keeps all 300.
            msg = msg.substring(0, 250);
        }
        log.set("msg", msg);
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
