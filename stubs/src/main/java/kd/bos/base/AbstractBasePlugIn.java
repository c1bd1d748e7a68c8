/* Stand-in for the Kingdee Cosmic platform: AbstractBasePlugIn. */
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

/** Base of basedata form plug-ins. */
public class AbstractBasePlugIn extends AbstractBillPlugIn {
}
