/* Stand-in for the Kingdee Cosmic platform: ListFilterParameter. */
package kd.bos.list;

public class ListFilterParameter {
}
