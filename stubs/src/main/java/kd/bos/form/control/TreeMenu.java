/* Stand-in for the Kingdee Cosmic platform: TreeMenu. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TreeMenuClickListener;

public class TreeMenu extends Control {
    private final List<TreeMenuClickListener> listeners = new ArrayList<>();

    public void addTreeMenuClickListener(TreeMenuClickListener listener) {
        listeners.add(listener);
    }

    /** A click on a menu node (the host calls it for a "treenode" step). */
    public void treeMenuClick(String parentId, String nodeId) {
        kd.bos.form.control.events.TreeNodeEvent e = new kd.bos.form.control.events.TreeNodeEvent(this, parentId, nodeId);
        for (TreeMenuClickListener l : new ArrayList<>(listeners)) {
            l.treeMenuClick(e);
        }
    }
}
