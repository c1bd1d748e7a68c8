/* Stand-in for the Kingdee Cosmic platform: AbstractMetadata. */
package kd.bos.metadata;

public class AbstractMetadata {
}
