/* Stand-in for the Kingdee Cosmic platform: AbstractBillPlugIn. */
package kd.bos.bill;

public class AbstractBillPlugIn {
}
