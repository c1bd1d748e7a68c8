/* Stand-in for the Kingdee Cosmic platform: MetadataDao. */
package kd.bos.metadata.dao;

public class MetadataDao {
}
