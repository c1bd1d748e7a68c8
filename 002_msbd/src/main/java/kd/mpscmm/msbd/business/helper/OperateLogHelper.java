/*
 * Builds AppLogInfo operation-log entries and writes them to the log service in batches. A missing
 * user, an unset or zero organization, or a missing time is filled in from the current
 * RequestContext or the server time. A failed batch write is logged and not thrown.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.TimeServiceHelper;

/**
 * 上机操作日志辅助类
 */
public class OperateLogHelper {

    private final static Log log = LogFactory.getLog(OperateLogHelper.class);

    /**
     * 根据参数组装上机操作日志
     *
     * @param userId        用户ID
     * @param appId         程序ID
     * @param entityNo      实体编码
     * @param orgId         业务组织ID
     * @param opTime        操作时间
     * @param opDisPlayName 操作名称
     * @param msg           日志内容
     * @return
     */
    public static AppLogInfo buildAppLogInfo(Long userId, String appId, String entityNo, Long orgId, Date opTime, String opDisPlayName, String msg) {
        AppLogInfo logInfo = new AppLogInfo();
        // A null userId falls back to the user of the current request.
        if (userId != null) {
            logInfo.setUserID(userId);
        } else {
            logInfo.setUserID(RequestContext.get().getCurrUserId());
        }
        logInfo.setBizAppID(appId);
        logInfo.setBizObjID(entityNo);
        // An orgId that is null or 0 falls back to the organization of the current request.
        if (orgId != null && 0 != Long.compare(0,orgId)) {
            logInfo.setOrgID(orgId);
        } else {
            logInfo.setOrgID(RequestContext.get().getOrgId());
        }
        // A null opTime is replaced by the server time from TimeServiceHelper.now().
        Date operateTime = opTime == null ? TimeServiceHelper.now() : opTime;
        logInfo.setOpTime(operateTime);
        // The client type and IP always come from the current request context, whatever the caller
        // passes in.
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(opDisPlayName);
        logInfo.setOpDescription(msg);
        return logInfo;
    }

    /**
     * 批量记录上机操作日志
     *
     * @param appLogInfoList 上机操作日志参数列表
     */
    public static void saveAppLog(List<AppLogInfo> appLogInfoList) {
        // A null or empty list returns before the log service is looked up.
        if (appLogInfoList == null || appLogInfoList.isEmpty()) {
            return;
        }
        try {
            ILogService logService = ServiceFactory.getService(ILogService.class);
            logService.addBatchLog(appLogInfoList);
        } catch (Exception e) {
            log.error("记录上机操作日志时发生错误。", e);
        }
    }
}
