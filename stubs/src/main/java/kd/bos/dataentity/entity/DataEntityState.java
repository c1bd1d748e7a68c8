/* Stand-in for the Kingdee Cosmic platform: DataEntityState. */
package kd.bos.dataentity.entity;

import java.util.BitSet;

/** Flags of a data entity: loaded from the database, dirty, changed properties. */
public class DataEntityState {

    private boolean fromDatabase;
    private boolean dirty;
    private final BitSet bizChanged = new BitSet();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    /**
     * When dirty, every bit from 0 to 1023 is set, not the platform's per-property flags; a clean
     * entity gives an empty set.
     */
    public BitSet getDirtyFlags() {
        BitSet b = new BitSet();
        if (dirty) {
            b.set(0, 1024);
        }
        return b;
    }

    public void setBizChangeFlags(BitSet flags) {
        bizChanged.clear();
        if (flags != null) {
            bizChanged.or(flags);
        }
    }

    public BitSet getBizChangeFlags() {
        return (BitSet) bizChanged.clone();
    }

    public void setBizChanged(boolean changed) {
        if (changed) {
            bizChanged.set(0, 1024);
        } else {
            bizChanged.clear();
        }
    }

    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }

    public boolean isBizChanged(int ordinal) {
        return bizChanged.get(ordinal);
    }
}
