/* Stand-in for the Kingdee Cosmic platform: YzjConfigServiceHelper (no Yunzhijia integration here). */
package kd.bos.yzj.config;

import kd.bos.yzj.model.YzjConfig;

public class YzjConfigServiceHelper {
    private YzjConfigServiceHelper() {
    }

    public static YzjConfig getParameterConfig() {
        return new YzjConfig();
    }
}
