/* Stand-in for the Kingdee Cosmic platform: EntityParseHelper (a bill's fields as a tree and as captions). */
package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;

public class EntityParseHelper {
    private EntityParseHelper() {
    }

    private static String caption(IDataEntityProperty p) {
        LocaleString s = p.getDisplayName();
        String v = s == null ? null : s.getLocaleValue();
        return v == null || v.isEmpty() ? p.getName() : v;
    }

    private static String caption(IDataEntityType t) {
        LocaleString s = t.getDisplayName();
        String v = s == null ? null : s.getLocaleValue();
        return v == null || v.isEmpty() ? t.getName() : v;
    }

    /** "Entry.Field.Sub-field" captions of a field key (a name, or a path such as entry.field.number). */
    public static String buildPropFullCaption(MainEntityType mainType, String fieldKey) {
        if (mainType == null || fieldKey == null) {
            return fieldKey;
        }
        String[] parts = fieldKey.split("\\.");
        List<String> captions = new ArrayList<>();
        DynamicObjectType type = mainType;
        int i = 0;
        Map<String, EntityType> entities = mainType.getAllEntities();
        if (parts.length > 1 && entities.containsKey(parts[0]) && !parts[0].equals(mainType.getName())) {
            type = entities.get(parts[0]);
            captions.add(caption(type));
            i = 1;
        }
        for (; i < parts.length; i++) {
            IDataEntityProperty p = type instanceof EntityType ? ((EntityType) type).findProperty(parts[i])
                    : type.getProperty(parts[i]);
            if (p == null) {
                captions.add(parts[i]);
                continue;
            }
            if (i == 0 || captions.isEmpty()) {
                IDataEntityType parent = p.getParent();
                if (parent != null && parent != mainType && !parent.getName().equals(mainType.getName())) {
                    captions.add(caption(parent));
                }
            }
            captions.add(caption(p));
            if (p instanceof BasedataProp) {
                type = ((BasedataProp) p).getComplexType();
            } else if (p instanceof DynamicCollectionProperty) {
                type = ((DynamicCollectionProperty) p).getItemType();
            }
        }
        return String.join(".", captions);
    }

    public static String buildPropFullCaption(IDataEntityProperty property) {
        if (property == null) {
            return null;
        }
        IDataEntityType parent = property.getParent();
        if (parent instanceof EntityType && !(parent instanceof MainEntityType)) {
            return caption(parent) + "." + caption(property);
        }
        return caption(property);
    }

    public static String buildPropFullCaption(DynamicProperty property) {
        return buildPropFullCaption((IDataEntityProperty) property);
    }

    /** The bill (root), its entries and their fields; basedata fields carry their number and name. */
    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter param) {
        MainEntityType main = param.getMainType();
        TreeNode root = new TreeNode("", main.getName(), caption(main), true);
        for (Map.Entry<String, EntityType> e : main.getAllEntities().entrySet()) {
            boolean isMain = e.getValue() == main;
            if (!param.getSelectedEntity().isEmpty() && !param.getSelectedEntity().contains(e.getKey())) {
                continue;
            }
            TreeNode parent = root;
            String prefix = "";
            if (!isMain) {
                prefix = e.getKey() + ".";
                parent = new TreeNode(root.getId(), e.getKey(), caption(e.getValue()), false);
                root.addChild(parent);
            }
            if (param.isIncludePKField()) {
                parent.addChild(new TreeNode(parent.getId(), prefix + "id", prefix.isEmpty() ? "ID"
                        : caption(e.getValue()) + ".ID"));
            }
            for (IDataEntityProperty p : e.getValue().getFields().values()) {
                if (param.isOnlyPhysicsField() && (p.getAlias() == null || p.getAlias().isEmpty())) {
                    continue;
                }
                boolean matches = param.getMatchedClassType() == null
                        || param.getMatchedClassType().isInstance(p);
                String id = prefix + p.getName();
                String text = (isMain ? "" : caption(e.getValue()) + ".") + caption(p);
                TreeNode node = new TreeNode(parent.getId(), id, text);
                if (p instanceof BasedataProp) {
                    DynamicObjectType ref = ((BasedataProp) p).getComplexType();
                    for (String sub : new String[] {"number", "name"}) {
                        IDataEntityProperty sp = ref == null ? null : ref.getProperty(sub);
                        if (sp != null && (param.getMatchedClassType() == null
                                || param.getMatchedClassType().isInstance(sp))) {
                            node.addChild(new TreeNode(id, id + "." + sub, text + "." + caption(sp)));
                        }
                    }
                    if (matches || node.getChildren() != null && !node.getChildren().isEmpty()) {
                        parent.addChild(node);
                    }
                } else if (matches) {
                    parent.addChild(node);
                }
            }
        }
        return root;
    }
}
