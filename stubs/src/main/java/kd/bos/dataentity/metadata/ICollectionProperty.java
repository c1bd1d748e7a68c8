/* Stand-in for the Kingdee Cosmic platform: ICollectionProperty. */
package kd.bos.dataentity.metadata;

public interface ICollectionProperty {
}
