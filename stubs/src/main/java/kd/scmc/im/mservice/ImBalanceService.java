/* Stand-in for the inventory app (scmc.im): ImBalanceService. The balance key settings of a balance entity are
   cached; clearing drops that cache so the next balance update re-reads them. */
package kd.scmc.im.mservice;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;

public class ImBalanceService {
    private static final String REGION = "im_balance_realkey";

    private DistributeSessionlessCache cache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(REGION);
    }

    /** Drops the cached real-balance key settings of the balance entity; true when there were some. */
    public boolean clearRealBalanceKey(String balanceEntity) {
        boolean had = cache().contains(balanceEntity);
        cache().remove(balanceEntity);
        cache().removeType(balanceEntity);
        return had;
    }
}
