/* Stand-in for the Kingdee Cosmic platform: Tracer. */
package kd.bos.trace;

public class Tracer {
}
