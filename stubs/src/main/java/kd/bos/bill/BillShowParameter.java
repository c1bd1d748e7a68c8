/* Stand-in for the Kingdee Cosmic platform: BillShowParameter. */
package kd.bos.bill;

public class BillShowParameter {
}
