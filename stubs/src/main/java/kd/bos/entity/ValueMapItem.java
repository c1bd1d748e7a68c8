/* Stand-in for the Kingdee Cosmic platform: ValueMapItem. */
package kd.bos.entity;

public class ValueMapItem {
}
