/* Stand-in for the Kingdee Cosmic platform: RefBillProp. */
package kd.bos.entity.property;

/** A basedata reference field (RefBill). */
public class RefBillProp extends BasedataProp {
}
