/* Stand-in host: one short example of the calling app's change-bill view, the caller of the change model's
   ChangeContentHelper and XlogTreeBuilder (005), which need the bill's form view and a builder instance. It opens the
   change bill with its scheme's entry map, marks the fields its change log records, and builds the log tree of the
   change. Scenario step: {"call": "kd.bos.host.XBillLogExample.run", "args": ["<change bill entity>", <bill id>]} */
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeContentHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.business.helper.XlogHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.builder.XlogTreeBuilder;

public final class XBillLogExample {
    private XBillLogExample() {
    }

    public static Map<String, Object> run(String xBillEntity, long xBillId) {
        DynamicObject scheme = ChangeModelHelper.getChangeModel4XBill(xBillEntity);
        String logEntity = ChangeModelHelper.getXlogEntityId(scheme);
        Map<String, Map<String, String>> entryAndOp = ChangeModelHelper.getXBillEntryAndOp(scheme);
        DynamicObject xBill = BusinessDataServiceHelper.loadSingle(xBillId, xBillEntity);
        Object srcId = xBill.get("sourcebillid");

        BillShowParameter p = new BillShowParameter();
        p.setFormId(xBillEntity);
        p.setPkId(xBillId);
        p.setCustomParam("XBillEntryAndOp", entryAndOp);
        HostView view = FormHost.open(p, null);
        ChangeContentHelper.markChangeField4XBill(view, XlogHelper.getXBillLogFieldsMap(srcId, xBillId, logEntity));

        TreeNode tree = new XlogTreeBuilder(srcId, xBillId, xBillEntity,
                XlogHelper.getEntryIdSeqMap4XBill(xBill, entryAndOp), logEntity).buildLastestVerTree();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("marked", view.describe().get("controls"));
        out.put("tree", describe(tree));
        return out;
    }

    private static List<Object> describe(TreeNode node) {
        List<Object> out = new ArrayList<>();
        for (TreeNode n : node.getChildren() == null ? List.<TreeNode>of() : node.getChildren()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("text", n.getText());
            if (n.getColor() != null) {
                m.put("color", n.getColor());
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
