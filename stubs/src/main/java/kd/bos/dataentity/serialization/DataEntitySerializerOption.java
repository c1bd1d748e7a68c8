/* Stand-in for the Kingdee Cosmic platform: DataEntitySerializerOption. */
package kd.bos.dataentity.serialization;

/** Options of DataEntitySerializer. */
public class DataEntitySerializerOption {

    private boolean includeComplexProperty = true;

    public boolean isIncludeComplexProperty() {
        return includeComplexProperty;
    }

    public void setIncludeComplexProperty(boolean includeComplexProperty) {
        this.includeComplexProperty = includeComplexProperty;
    }
}
