/* Stand-in for the Kingdee Cosmic platform: BillEntity. */
package kd.bos.metadata.entity;

public class BillEntity {
}
