/* Stand-in for the Kingdee Cosmic platform: RowDataEntity. */
package kd.bos.entity.datamodel;

public class RowDataEntity {
}
