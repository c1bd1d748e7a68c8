/* Stand-in for the Kingdee Cosmic platform: IDataEntityProperty. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
}
