/* Stand-in for the Kingdee Cosmic platform: IDataEntityType. */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
}
