/* Stand-in for the Kingdee Cosmic platform: DistributeCacheHAPolicy. */
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    private final boolean readHA;
    private final boolean writeHA;

    public DistributeCacheHAPolicy(boolean readHA, boolean writeHA) {
        this.readHA = readHA;
        this.writeHA = writeHA;
    }

    public boolean isReadHA() {
        return readHA;
    }

    public boolean isWriteHA() {
        return writeHA;
    }
}
