/* Stand-in for the Kingdee Cosmic platform: AbstractTask. */
package kd.bos.schedule.executor;

public class AbstractTask {
}
