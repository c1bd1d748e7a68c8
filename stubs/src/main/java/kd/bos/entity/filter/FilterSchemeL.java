/* Stand-in for the Kingdee Cosmic platform: FilterSchemeL. */
package kd.bos.entity.filter;

public class FilterSchemeL {
}
