/* Stand-in for the Kingdee Cosmic platform: DataEntityPropertyCollection. */
package kd.bos.dataentity.metadata.clr;

public class DataEntityPropertyCollection {
}
