/* Stand-in for the Kingdee Cosmic platform: MulBasedataDynamicObjectCollection. */
package kd.bos.dataentity.entity;

public class MulBasedataDynamicObjectCollection {
}
