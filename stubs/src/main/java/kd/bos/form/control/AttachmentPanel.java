/* Stand-in for the Kingdee Cosmic platform: AttachmentPanel. */
package kd.bos.form.control;

public class AttachmentPanel {
}
