/* Stand-in for the Kingdee Cosmic platform: SerializationUtils. */
package kd.bos.dataentity.serialization;

public class SerializationUtils {
}
