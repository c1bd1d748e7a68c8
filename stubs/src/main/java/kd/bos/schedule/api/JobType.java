/* Stand-in for the Kingdee Cosmic platform: JobType. */
package kd.bos.schedule.api;

public class JobType {
}
