/* Stand-in for the Kingdee Cosmic platform: TextProp. */
package kd.bos.entity.property;

public class TextProp {
}
