/* Stand-in for the Kingdee Cosmic platform: AppReader. */
package kd.bos.metadata.devportal;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;

public class AppReader {
    /** The app's id from its number (the number itself when the app is not registered). */
    public static String getAppIdByNumber(String appNumber) {
        AppInfo app = AppMetadataCache.getAppInfo(appNumber);
        return app == null ? appNumber : app.getId();
    }
}
