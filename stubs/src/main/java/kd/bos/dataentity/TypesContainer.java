/* Stand-in for the Kingdee Cosmic platform: TypesContainer. */
package kd.bos.dataentity;

public class TypesContainer {
}
