/* Stand-in for the Kingdee Cosmic platform: FilterScheme. */
package kd.bos.entity.filter;

public class FilterScheme {
}
