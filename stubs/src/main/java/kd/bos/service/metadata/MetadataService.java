/* Stand-in for the Kingdee Cosmic platform: MetadataService. */
package kd.bos.service.metadata;

public class MetadataService {
}
