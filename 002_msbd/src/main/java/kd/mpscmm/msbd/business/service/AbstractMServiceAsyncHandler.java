/*
 * Subclasses supply the cache key, the service call, the result-to-string conversion and the error
 * handler, and the base class links them through two page-cache entries. One entry holds the
 * result; the other, under the key plus "_request", holds the UUID of the latest request.
 * propertyChanged writes that UUID before dispatching work, and the worker writes a result only
 * while its UUID still matches. isRunning and getResultFromCache read these entries when the form
 * polls.
 */
package kd.mpscmm.msbd.business.service;

import java.util.UUID;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;

/**
 * 表单字段变化后异步调用微服务的处理器：
 * 字段变化时在线程池中调用服务（invokeService），把结果转成字符串（serviceResult2PageCache）放入页面缓存；
 * 表单轮询时用 getResultFromCache 取走结果。后一次请求覆盖前一次未完成的请求。
 */
public abstract class AbstractMServiceAsyncHandler {

    private static final Log LOG = LogFactory.getLog(AbstractMServiceAsyncHandler.class);

    private static final String POOL_NAME = "mpscmm-msbd-mservice-async";

    /**
     * The entry under this suffix exists exactly while the latest request is pending, which is
     * what isRunning reports.
     */
    private static final String REQUEST_SUFFIX = "_request";

    /**
     * 服务结果在页面缓存中的 key
     */
    public abstract String getResultCacheKey();

    /**
     * 服务结果转为放入页面缓存的字符串，返回null表示无结果
     */
    public abstract String serviceResult2PageCache(Object mServiceResult);

    /**
     * 调用服务
     */
    public abstract Object invokeService();

    /**
     * 服务调用异常处理
     */
    public abstract void dualException(Exception mServiceException);

    /**
     * 字段变化：清除旧结果并异步调用服务
     */
    public void propertyChanged(PropertyChangedArgs args, IPageCache pageCache) {
        String resultKey = getResultCacheKey();
        String requestKey = resultKey + REQUEST_SUFFIX;
        String requestId = UUID.randomUUID().toString();
        // Drops the previous result first, so a poll made before the new call finishes cannot
        // return a stale value.
        pageCache.remove(resultKey);
        pageCache.put(requestKey, requestId);
        ThreadPools.executeOnce(POOL_NAME, () -> {
            try {
                Object result = invokeService();
                // A null service result skips the conversion, and no result is stored.
                String cacheValue = result == null ? null : serviceResult2PageCache(result);
                // 只保留最新一次请求的结果
                if (requestId.equals(pageCache.get(requestKey))) {
                    // Clearing the marker ends isRunning even when cacheValue is null, in which
                    // case the poll finds nothing.
                    pageCache.remove(requestKey);
                    if (cacheValue != null) {
                        pageCache.put(resultKey, cacheValue);
                    }
                }
            } catch (Exception e) {
                LOG.error(e);
                // Only the current request clears the marker. A failing older request leaves a
                // newer one marked as running, but dualException is still called for every
                // failure.
                if (requestId.equals(pageCache.get(requestKey))) {
                    pageCache.remove(requestKey);
                }
                dualException(e);
            }
        });
    }

    /**
     * 取走页面缓存中的服务结果，没有时为null
     */
    public String getResultFromCache(IPageCache pageCache) {
        String resultKey = getResultCacheKey();
        String result = pageCache.get(resultKey);
        if (result != null) {
            // Removing the value after reading it hands each result to only one poll.
            pageCache.remove(resultKey);
        }
        return result;
    }

    /**
     * 服务是否仍在执行
     */
    public boolean isRunning(IPageCache pageCache) {
        return pageCache.get(getResultCacheKey() + REQUEST_SUFFIX) != null;
    }
}
