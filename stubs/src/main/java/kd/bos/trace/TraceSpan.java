/* Stand-in for the Kingdee Cosmic platform: TraceSpan. */
package kd.bos.trace;

public class TraceSpan {
}
