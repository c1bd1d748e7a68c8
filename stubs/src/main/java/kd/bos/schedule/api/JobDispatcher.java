/* Stand-in for the Kingdee Cosmic platform: JobDispatcher. */
package kd.bos.schedule.api;

public class JobDispatcher {
}
