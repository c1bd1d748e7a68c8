/* Stand-in for the Kingdee Cosmic platform: ListDataProvider. */
package kd.bos.mvc.list;

public class ListDataProvider {
}
