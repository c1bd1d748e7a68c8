/* Stand-in for the Kingdee Cosmic platform: DataEntityType. */
package kd.bos.dataentity.metadata.clr;

public class DataEntityType {
}
