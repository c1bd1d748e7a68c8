/* Stand-in for the Kingdee Cosmic platform: BillEntityType. */
package kd.bos.entity;

public class BillEntityType {
}
