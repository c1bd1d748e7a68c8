/*
 * Keeps a "stopChange" flag in a form's page cache: stopChange sets it to "true", isStopChange
 * reports true only for that exact value, and release removes it. stopChange ignores a null cache,
 * while the other two methods need a non-null one.
 */
package kd.mpscmm.msbd.pricemodel.business.helper;

import kd.bos.form.IPageCache;

public class PropertyChangeHelper {

    private static final String STOP_CHANGE_KEY = "stopChange";

    private static final String STOP_CHANGE = "true";

    public static boolean isStopChange(IPageCache pageCache) {
        String stopChange = pageCache.get(STOP_CHANGE_KEY);
        if(STOP_CHANGE.equals(stopChange)){
            return true;
        }else{
            return false;
        }
    }

    public static void stopChange(IPageCache pageCache) {
        if(pageCache != null){
            pageCache.put(STOP_CHANGE_KEY, STOP_CHANGE);
        }
    }

    public static void release(IPageCache pageCache) {
        pageCache.remove(STOP_CHANGE_KEY);
    }
}
