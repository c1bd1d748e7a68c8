/* Stand-in for the Kingdee Cosmic platform: AttachmentPanelAp. */
package kd.bos.metadata.form.control;

public class AttachmentPanelAp {
}
