/* Stand-in for the Kingdee Cosmic platform: TextField. */
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<Object> {
}
