/* Stand-in for the Kingdee Cosmic platform: TreeMenuClickListener. */
package kd.bos.form.control.events;

public interface TreeMenuClickListener {
    default void treeMenuClick(TreeNodeEvent e) {
    }

    default void treeMenuDoubleClick(TreeNodeEvent e) {
    }
}
