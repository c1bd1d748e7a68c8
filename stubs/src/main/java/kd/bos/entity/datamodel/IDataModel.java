/* Stand-in for the Kingdee Cosmic platform: IDataModel. */
package kd.bos.entity.datamodel;

public interface IDataModel {
}
