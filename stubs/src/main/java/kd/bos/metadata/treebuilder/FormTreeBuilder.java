/* Stand-in for the Kingdee Cosmic platform: FormTreeBuilder. */
package kd.bos.metadata.treebuilder;

import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;

/** Builds the tree of an entity's properties (root = entity, children = the head node "billhead" with the head's
    fields and the entries with their fields). */
public class FormTreeBuilder {
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        PropTreeBuildOption opt = option == null ? new PropTreeBuildOption() : option;
        TreeNode root = new TreeNode(null, type.getName(), text(type.getDisplayName(), type.getName()));
        root.setIsOpened(true);
        TreeNode head = new TreeNode(root.getId(), "billhead", "单据头", true);
        root.addChild(head);
        add(head, type, "", opt, true);
        List<TreeNode> entries = head.getChildren() == null ? List.of()
                : head.getChildren().stream().filter(n -> "entry".equals(n.getType())).toList();
        entries.forEach(e -> {
            head.getChildren().remove(e);
            e.setParentid(root.getId());
            root.addChild(e);
        });
        return root;
    }

    private static void add(TreeNode parent, DynamicObjectType type, String prefix, PropTreeBuildOption opt,
            boolean head) {
        IDataEntityProperty pk = type.getPrimaryKey();
        for (IDataEntityProperty p : type.getProperties()) {
            String id = prefix + p.getName();
            if (p instanceof DynamicCollectionProperty && !(p instanceof MulBasedataProp)) {
                if (!opt.isIncludeChildEntity()) {
                    continue;
                }
                TreeNode entry = new TreeNode(parent.getId(), p.getName(), text(p.getDisplayName(), p.getName()));
                entry.setType("entry");
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                if (item != null) {
                    add(entry, item, opt.isIncludeEntryEntityAsKeyPrefix() ? p.getName() + "." : "", opt, false);
                }
                if (entry.getChildren() != null && !entry.getChildren().isEmpty()) {
                    parent.addChild(entry);
                }
                continue;
            }
            if (p == pk || "id".equals(p.getName())) {
                if (opt.isIncludePKField() && opt.matches(p)) {
                    parent.addChild(new TreeNode(parent.getId(), id, text(p.getDisplayName(), p.getName())));
                }
                continue;
            }
            if (opt.isOnlyPhysicsField() && p.isDbIgnore()) {
                continue;
            }
            if (!opt.matches(p)) {
                continue;
            }
            TreeNode node = new TreeNode(parent.getId(), id, text(p.getDisplayName(), p.getName()));
            parent.addChild(node);
            if (p instanceof BasedataProp) {
                if (opt.isIncludeBDPropPK()) {
                    node.addChild(new TreeNode(id, id + ".id", "id"));
                }
                if (opt.isIncludeBDRefProp()) {
                    node.addChild(new TreeNode(id, id + ".number", "number"));
                    node.addChild(new TreeNode(id, id + ".name", "name"));
                }
            }
        }
    }

    private static String text(Object displayName, String name) {
        String s = displayName instanceof kd.bos.dataentity.entity.LocaleString
                ? ((kd.bos.dataentity.entity.LocaleString) displayName).getLocaleValue()
                : displayName == null ? null : displayName.toString();
        return s == null || s.isEmpty() || "{}".equals(s) ? name : s;
    }
}
