/* Stand-in for the Kingdee Cosmic platform: AbstractFormDataModel. */
package kd.bos.entity.datamodel;

public class AbstractFormDataModel {
}
