/* Stand-in for the Kingdee Cosmic platform: CommonFilterColumn. */
package kd.bos.filter;

public class CommonFilterColumn {
}
