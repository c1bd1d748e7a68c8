/* Stand-in for the Kingdee Cosmic platform: AbstractBillWebApiPlugin. */
package kd.bos.bill;

public class AbstractBillWebApiPlugin {
}
