/* Stand-in for the Kingdee Cosmic platform: IDataEntityProperty. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

/** A property of a data entity type. */
public interface IDataEntityProperty {

    String getName();

    LocaleString getDisplayName();

    /** The column name. */
    String getAlias();

    String getTableGroup();

    int getOrdinal();

    Class<?> getPropertyType();

    IDataEntityType getParent();

    boolean isDbIgnore();

    Object getValue(Object dataEntity);

    Object getValueFast(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    void setValueFast(Object dataEntity, Object value);
}
