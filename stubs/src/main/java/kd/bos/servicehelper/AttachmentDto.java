/* Stand-in for the Kingdee Cosmic platform: AttachmentDto. */
package kd.bos.servicehelper;

public class AttachmentDto {
}
