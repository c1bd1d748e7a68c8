/* Stand-in for the Kingdee Cosmic platform: PKFieldProp. */
package kd.bos.entity.property;

public class PKFieldProp {
}
