/* Stand-in for the Kingdee Cosmic platform: MetadataServiceHelper. */
package kd.bos.servicehelper;

public class MetadataServiceHelper {
}
