/* Stand-in for the Kingdee Cosmic platform: BillList. */
package kd.bos.list;

public class BillList {
}
