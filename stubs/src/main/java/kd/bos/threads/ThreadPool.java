/* Stand-in for the Kingdee Cosmic platform: ThreadPool. Work runs at once on the calling thread (one process,
   one database session: what the work writes is visible right after). */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ThreadPool {
    private static final Log LOG = LogFactory.getLog(ThreadPool.class);
    private final String name;

    public ThreadPool(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void execute(Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LOG.error("ThreadPool " + name + ": task failed", e);
        }
    }

    public Future<?> submit(Runnable task) {
        // The returned future is already complete when submit returns, so get() never waits,
        // unlike a real pool, whose future completes later on a worker thread.
        CompletableFuture<Object> f = new CompletableFuture<>();
        try {
            task.run();
            f.complete(null);
        } catch (RuntimeException e) {
            LOG.error("ThreadPool " + name + ": task failed", e);
            f.completeExceptionally(e);
        }
        return f;
    }

    public <T> Future<T> submit(Callable<T> task) {
        CompletableFuture<T> f = new CompletableFuture<>();
        try {
            f.complete(task.call());
        } catch (Exception e) {
            LOG.error("ThreadPool " + name + ": task failed", e);
            f.completeExceptionally(e);
        }
        return f;
    }

    public void close() {
    }

    public void shutdown() {
    }
}
