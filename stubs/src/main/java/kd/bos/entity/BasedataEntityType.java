/* Stand-in for the Kingdee Cosmic platform: BasedataEntityType. */
package kd.bos.entity;

public class BasedataEntityType {
}
