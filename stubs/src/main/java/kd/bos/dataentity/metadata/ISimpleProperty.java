/* Stand-in for the Kingdee Cosmic platform: ISimpleProperty. */
package kd.bos.dataentity.metadata;

/** A property holding a plain value (text, number, date ...). */
public interface ISimpleProperty extends IDataEntityProperty {
}
