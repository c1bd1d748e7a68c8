/* Stand-in for the Kingdee Cosmic platform: ThreadPools. */
package kd.bos.threads;

public class ThreadPools {
}
