/* Stand-in for the Kingdee Cosmic platform: DcJsonSerializer. */
package kd.bos.dataentity.serialization;

public class DcJsonSerializer {
}
