/* Stand-in for the Kingdee Cosmic platform: AttachmentPanelAp. */
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ControlAp;

public class AttachmentPanelAp extends ControlAp<Object> {
}
