/* Stand-in for the Kingdee Cosmic platform: AbstractBillPlugIn. */
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Base of bill form plug-ins. */
public class AbstractBillPlugIn extends AbstractFormPlugin {
}
