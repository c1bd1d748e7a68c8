/* Stand-in for the Kingdee Cosmic platform: TableValueSetter. */
package kd.bos.entity.datamodel;

public class TableValueSetter {
}
