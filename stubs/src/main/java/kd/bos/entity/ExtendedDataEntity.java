/* Stand-in for the Kingdee Cosmic platform: ExtendedDataEntity. */
package kd.bos.entity;

public class ExtendedDataEntity {
}
