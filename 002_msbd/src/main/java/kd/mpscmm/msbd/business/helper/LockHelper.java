/*
 * Creates, acquires and releases a group of distributed locks keyed by strings. The expected order
 * is createDLocks, then tryDLocks, then unDLocks once the protected work is done. When acquiring
 * fails, tryDLocks itself unlocks the whole list and throws a KDBizException carrying a localized
 * timeout message.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * 分布式锁的Helper
 *
 */
public class LockHelper {

    public static List<DLock> createDLocks(Set<String> keys, boolean isReentrant) {
        if (CommonUtils.isNull(keys)) {
            // A key set rejected by CommonUtils.isNull yields null instead of an empty list.
            return null;
        }

        List<DLock> dLocks = new ArrayList<>(keys.size());
        for (String key : keys) {
            DLock dLock;
            if (isReentrant) {
                // The isReentrant flag selects DLock.createReentrant or DLock.create for every key
                // alike.
                dLock = DLock.createReentrant(key);
            } else {
                dLock = DLock.create(key);
            }
            dLocks.add(dLock);
        }
        return dLocks;
    }

    public static boolean tryDLocks(List<DLock> dLocks, Long timeoutMillis) {
        boolean isSuccess = true;
        if (CommonUtils.isNull(dLocks)) {
            return isSuccess;
        }
        // Each lock gets the full timeout separately, 30000 ms when none is given, so with three
        // locks the total wait can reach 90000 ms.
        long time = timeoutMillis == null ? 30 * 1000L : timeoutMillis;
        try {
            for (DLock dLock : dLocks) {
                // Stops at the first lock not taken in time; an exception from tryLock is treated
                // the same as a timeout.
                if (!dLock.tryLock(time)) {
                    isSuccess = false;
                    break;
                }
            }
        } catch (Exception e) {
            isSuccess = false;
        }

        if (!isSuccess) {
            // On failure unlock is called on every lock in the list before throwing, so a normal
            // return always means every lock was taken.
            unDLocks(dLocks);
            String erromsg = String.format(ResManager.loadKDString("获取分布式锁超时，请稍后重试。", "LockHelper_0", "mpscmm-msbd-common", new Object[0]));
            throw new KDBizException(erromsg);
        }

        return isSuccess;
    }

    public static void unDLocks(List<DLock> dLocks) {
        if (CommonUtils.isNull(dLocks)) {
            return;
        }
        for (DLock dLock : dLocks) {
            dLock.unlock();
        }
    }

}
