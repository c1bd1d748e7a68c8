/* Stand-in for the Kingdee Cosmic platform: IListView. */
package kd.bos.list;

public interface IListView {
}
