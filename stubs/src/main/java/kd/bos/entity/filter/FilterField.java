/* Stand-in for the Kingdee Cosmic platform: FilterField. */
package kd.bos.entity.filter;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** A field that can be filtered on: its full path, caption and entity. */
public class FilterField {

    private final String fullFieldName;
    private final String fullFieldCaption;
    private final String entityKey;
    private final IDataEntityProperty property;

    public FilterField(String fullFieldName, String fullFieldCaption, String entityKey, IDataEntityProperty property) {
        this.fullFieldName = fullFieldName;
        this.fullFieldCaption = fullFieldCaption;
        this.entityKey = entityKey;
        this.property = property;
    }

    public String getFullFieldName() {
        return fullFieldName;
    }

    public String getFieldName() {
        return fullFieldName;
    }

    public String getFullFieldCaption() {
        return fullFieldCaption;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public IDataEntityProperty getFieldProp() {
        return property;
    }
}
