/* Stand-in for the Kingdee Cosmic platform: MaterielProp. */
package kd.bos.entity.property;

/** A basedata reference field (Materiel). */
public class MaterielProp extends BasedataProp {
}
