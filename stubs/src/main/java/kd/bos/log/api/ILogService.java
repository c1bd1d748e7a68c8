/* Stand-in for the Kingdee Cosmic platform: ILogService (operation log). */
package kd.bos.log.api;

import java.util.List;

public interface ILogService {
    void addLog(AppLogInfo info);

    void addBatchLog(List<AppLogInfo> infos);
}
