/* Stand-in for the Kingdee Cosmic platform: MuliLangTextProp. */
package kd.bos.entity.property;

public class MuliLangTextProp {
}
