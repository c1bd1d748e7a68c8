/* Stand-in for the Kingdee Cosmic platform: IDataEntityType. */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** The type of a data entity: name, properties, table (alias), parent type. */
public interface IDataEntityType {

    String getName();

    LocaleString getDisplayName();

    String getAlias();

    String getDBRouteKey();

    IDataEntityType getParent();

    DataEntityPropertyCollection getProperties();

    ISimpleProperty getPrimaryKey();

    Object createInstance();
}
