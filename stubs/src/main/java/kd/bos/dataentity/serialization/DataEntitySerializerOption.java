/* Stand-in for the Kingdee Cosmic platform: DataEntitySerializerOption. */
package kd.bos.dataentity.serialization;

public class DataEntitySerializerOption {
}
