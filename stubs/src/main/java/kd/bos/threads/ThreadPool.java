/* Stand-in for the Kingdee Cosmic platform: ThreadPool. */
package kd.bos.threads;

public class ThreadPool {
}
