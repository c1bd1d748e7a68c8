/* Stand-in for the Kingdee Cosmic platform: TreeNodeCheckListener. */
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    default void treeNodeCheck(TreeNodeCheckEvent e) {
    }
}
