/* Stand-in for the Kingdee Cosmic platform: MaterielProp. */
package kd.bos.entity.property;

public class MaterielProp {
}
