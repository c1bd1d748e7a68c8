/* Stand-in for the Kingdee Cosmic platform: JobClient. */
package kd.bos.schedule.executor;

public class JobClient {
}
