/* Stand-in for the Kingdee Cosmic platform: JobInfo. */
package kd.bos.schedule.api;

public class JobInfo {
}
