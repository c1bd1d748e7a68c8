/* Stand-in for the Kingdee Cosmic platform: AttachmentServiceHelper. */
package kd.bos.servicehelper;

public class AttachmentServiceHelper {
}
