/* Stand-in for the Kingdee Cosmic platform: DataEntityBase. */
package kd.bos.dataentity.entity;

public class DataEntityBase {
}
