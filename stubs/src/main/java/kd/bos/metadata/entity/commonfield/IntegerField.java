/* Stand-in for the Kingdee Cosmic platform: IntegerField. */
package kd.bos.metadata.entity.commonfield;

public class IntegerField extends Field<Object> {
}
