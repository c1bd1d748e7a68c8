/* Stand-in host: one short example of a caller of the workbench's app-tree library (TreeService / TreeServiceImpl,
   which no project code calls). It builds the cloud -> app tree from a JSON array, shows it in a tree control and
   focuses and clicks the current app's node. Scenario step:
   {"call": "kd.bos.host.TreeExample.run", "args": [[[{cloud}, {app}, ...], ...], "<current app number>"]} */
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public final class TreeExample {
    private TreeExample() {
    }

    public static Map<String, Object> run(JSONArray apps, String currentApp) throws Exception {
        Class<?> c = Class.forName("kd.mpscmm.msbd.workbench.service.impl.TreeServiceImpl");
        Object service = c.getDeclaredConstructor().newInstance();
        TreeNode root = (TreeNode) c.getMethod("buildTree", JSONArray.class).invoke(service, apps);
        FormShowParameter p = new FormShowParameter();
        p.setFormId("apptree");
        p.setAppId(currentApp);
        HostView view = new HostView(p, null, null, null);
        TreeView tree = view.getControl("treeview");
        tree.addNode(root);
        List<String> clicked = new ArrayList<>();
        TreeNodeClickListener listener = new TreeNodeClickListener() {
            @Override
            public void treeNodeClick(TreeNodeEvent e) {
                clicked.add(e.getParentNodeId() + "/" + e.getNodeId());
            }
        };
        c.getMethod("clickCurrentAppNode", kd.bos.form.IFormView.class, String.class, TreeNode.class,
                TreeNodeClickListener.class).invoke(service, view, "treeview", root, listener);
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("tree", describe(root));
        out.put("focused", tree.getTreeState().getFocusNodeId());
        out.put("clicked", clicked);
        return out;
    }

    private static List<Object> describe(TreeNode node) {
        List<Object> out = new ArrayList<>();
        if (node.getChildren() == null) {
            return out;
        }
        for (TreeNode n : node.getChildren()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", n.getId());
            m.put("text", n.getText());
            if (n.getData() != null) {
                m.put("number", n.getData());
            }
            List<Object> children = describe(n);
            if (!children.isEmpty()) {
                m.put("children", children);
            }
            out.add(m);
        }
        return out;
    }
}
