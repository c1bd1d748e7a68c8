/* Stand-in for the Kingdee Cosmic platform: FilterColumn. */
package kd.bos.filter;

public class FilterColumn {
}
