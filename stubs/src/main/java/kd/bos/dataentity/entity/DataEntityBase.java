/* Stand-in for the Kingdee Cosmic platform: DataEntityBase. */
package kd.bos.dataentity.entity;

/** Base of the data entities (DynamicObject). */
public abstract class DataEntityBase {

    private final DataEntityState dataEntityState = new DataEntityState();

    public abstract Object getPkValue();

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }
}
