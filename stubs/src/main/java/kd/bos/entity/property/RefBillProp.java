/* Stand-in for the Kingdee Cosmic platform: RefBillProp. */
package kd.bos.entity.property;

public class RefBillProp {
}
