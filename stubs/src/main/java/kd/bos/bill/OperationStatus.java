/* Stand-in for the Kingdee Cosmic platform: OperationStatus. */
package kd.bos.bill;

public class OperationStatus {
}
