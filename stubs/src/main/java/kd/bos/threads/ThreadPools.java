/* Stand-in for the Kingdee Cosmic platform: ThreadPools (see ThreadPool: work runs inline). */
package kd.bos.threads;

public class ThreadPools {
    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(name);
    }

    public static ThreadPool newCachedThreadPool(String name, int core, int max) {
        return new ThreadPool(name);
    }

    public static void executeOnce(String name, Runnable task) {
        new ThreadPool(name).execute(task);
    }
}
