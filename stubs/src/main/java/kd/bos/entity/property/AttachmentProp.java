/* Stand-in for the Kingdee Cosmic platform: AttachmentProp. */
package kd.bos.entity.property;

/** An attachment field (a multi-basedata of bd_attachment). */
public class AttachmentProp extends MulBasedataProp {
}
