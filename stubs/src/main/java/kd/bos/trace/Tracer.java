/* Stand-in for the Kingdee Cosmic platform: Tracer. */
package kd.bos.trace;

public class Tracer {
    private Tracer() {
    }

    public static TraceSpan create(String type, String name) {
        return new TraceSpan(type, name);
    }
}
