/* Stand-in for the Kingdee Cosmic platform: TreeView. */
package kd.bos.form.control;

public class TreeView {
}
