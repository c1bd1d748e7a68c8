/* Stand-in for the Kingdee Cosmic platform: BaseShowParameter. */
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
