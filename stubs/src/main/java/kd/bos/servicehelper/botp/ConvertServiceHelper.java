/* Stand-in for the Kingdee Cosmic platform: ConvertServiceHelper (convert push: see kd.bos.host.ConvertHost). */
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;

public class ConvertServiceHelper {
    private ConvertServiceHelper() {
    }

    public static ConvertOperationResult push(PushArgs args) {
        return kd.bos.host.ConvertHost.push(args);
    }
}
