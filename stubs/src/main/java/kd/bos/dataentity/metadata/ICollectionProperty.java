/* Stand-in for the Kingdee Cosmic platform: ICollectionProperty. */
package kd.bos.dataentity.metadata;

/** A property holding a collection of rows (entry, multi-basedata). */
public interface ICollectionProperty extends IDataEntityProperty {

    IDataEntityType getItemType();
}
