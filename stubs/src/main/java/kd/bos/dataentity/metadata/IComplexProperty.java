/* Stand-in for the Kingdee Cosmic platform: IComplexProperty. */
package kd.bos.dataentity.metadata;

/** A property holding another data entity (a basedata reference). */
public interface IComplexProperty extends IDataEntityProperty {

    IDataEntityType getComplexType();
}
