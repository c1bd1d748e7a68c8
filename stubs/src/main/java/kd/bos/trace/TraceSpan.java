/* Stand-in for the Kingdee Cosmic platform: TraceSpan. */
package kd.bos.trace;

public class TraceSpan implements AutoCloseable {
    private final String type;
    private final String name;
    private final long start = System.currentTimeMillis();

    public TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public void addTag(String key, String value) {
    }

    public long elapsed() {
        return System.currentTimeMillis() - start;
    }

    @Override
    public void close() {
    }
}
