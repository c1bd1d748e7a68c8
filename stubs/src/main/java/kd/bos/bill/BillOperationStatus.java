/* Stand-in for the Kingdee Cosmic platform: BillOperationStatus. */
package kd.bos.bill;

public class BillOperationStatus {
}
