/* Stand-in for the Kingdee Cosmic platform: FieldProp. */
package kd.bos.entity.property;

public class FieldProp {
}
