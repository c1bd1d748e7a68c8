/* Stand-in for the Kingdee Cosmic platform: FilterField. */
package kd.bos.entity.filter;

public class FilterField {
}
