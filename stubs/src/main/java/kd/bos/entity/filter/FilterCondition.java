/* Stand-in for the Kingdee Cosmic platform: FilterCondition. */
package kd.bos.entity.filter;

public class FilterCondition {
}
