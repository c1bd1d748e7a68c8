/* Stand-in for the Kingdee Cosmic platform: DataEntitySerializer. */
package kd.bos.dataentity.serialization;

public class DataEntitySerializer {
}
