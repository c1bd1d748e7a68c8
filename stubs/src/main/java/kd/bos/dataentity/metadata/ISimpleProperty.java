/* Stand-in for the Kingdee Cosmic platform: ISimpleProperty. */
package kd.bos.dataentity.metadata;

public interface ISimpleProperty {
}
