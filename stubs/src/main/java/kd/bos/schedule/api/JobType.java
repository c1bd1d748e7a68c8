/* Stand-in for the Kingdee Cosmic platform: JobType. */
package kd.bos.schedule.api;

public enum JobType {
    BIZ, SYSTEM, REALTIME
}
