/* Stand-in for the Kingdee Cosmic platform: MainEntityType. */
package kd.bos.entity;

public class MainEntityType {
}
