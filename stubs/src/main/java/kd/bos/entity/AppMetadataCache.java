/* Stand-in for the Kingdee Cosmic platform: AppMetadataCache. */
package kd.bos.entity;

public class AppMetadataCache {
}
