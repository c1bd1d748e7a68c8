/*
 * Wraps the platform application cache under one region key for msbd. Every put expires after 3600
 * seconds, and get reads back the typed value for a key.
 */
package kd.mpscmm.msbd.common.utils;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

/**
 * msbd 应用级缓存工具
 */
public class AppCacheUtils {

    private static final String APP_CACHE_KEY = "mpscmm_msbd";

    /** 默认缓存时间（秒） */
    private static final int TIMEOUT = 3600;

    private AppCacheUtils() {
    }

    private static IAppCache getCache() {
        return AppCache.get(APP_CACHE_KEY);
    }

    public static <T> T get(String key, Class<T> clazz) {
        return getCache().get(key, clazz);
    }

    public static void put(String key, Object value) {
        getCache().put(key, value, TIMEOUT);
    }
}
