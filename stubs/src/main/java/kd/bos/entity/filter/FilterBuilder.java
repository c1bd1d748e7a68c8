/* Stand-in for the Kingdee Cosmic platform: FilterBuilder. */
package kd.bos.entity.filter;

public class FilterBuilder {
}
