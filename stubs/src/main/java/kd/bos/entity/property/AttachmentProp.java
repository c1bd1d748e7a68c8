/* Stand-in for the Kingdee Cosmic platform: AttachmentProp. */
package kd.bos.entity.property;

public class AttachmentProp {
}
