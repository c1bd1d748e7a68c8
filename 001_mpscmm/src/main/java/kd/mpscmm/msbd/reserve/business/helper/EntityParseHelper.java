/*
 * Turns a bill's metadata into TreeNode items for choosing fields. buildFldTreeNodes walks each
 * selected entity (the head and its entries, skipping link entries) and emits an entity node
 * followed by its field nodes that pass isMatchType. It descends recursively into basedata
 * references, so nested properties appear with dotted paths. buildBillTreeNodes then links that
 * flat list into one tree under a root node by parent id. A basedata or entity container is
 * emitted only when it, or something beneath it, matched. With no match class and no match
 * property, every field is included.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;

/**
 * @Description 解析实体的相关树信息，旨在获取对应关联单据的关联关系
 */
public class EntityParseHelper {

    /**
     * 解析builderParameter参数
     *
     * @param builderParameter
     * @return
     */
    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter builderParameter) {
        MainEntityType mainEntityType = builderParameter.getMainType();
        // The root has an empty parent id and uses the main entity name as its id. Entity nodes
        // use that same name as their parent id.
        TreeNode billRootNode = new TreeNode("", mainEntityType.getName(), mainEntityType.getDisplayName().toString());
        billRootNode.setIsOpened(true);

        //构造业务单据所有的字段节点
        List<TreeNode> fldNodes = buildFldTreeNodes(builderParameter);
        // Every node is indexed first, so the linking loop below works regardless of the order in
        // which containers and children were added. Nodes with duplicate ids overwrite each other
        // here.
        Map<String, TreeNode> nodeMap = new HashMap<>(fldNodes.size());
        for (TreeNode node : fldNodes) {
            nodeMap.put(node.getId(), node);
        }

        //使用字段容器节点将字段节点组织成树形结构
        for (TreeNode node : fldNodes) {
            // The root is not in the map, so entity nodes (whose parent is the main entity name)
            // land in the null branch and are attached to the root. Field nodes find their entity
            // node or basedata container.
            TreeNode parentNode = nodeMap.get(node.getParentid());
            if (parentNode == null) {
                node.setParentid(billRootNode.getId());
                billRootNode.addChild(node);
            } else {
                parentNode.addChild(node);
            }
        }
        return billRootNode;
    }

    /**
     * 将业务实体中字段转换为树节点
     *
     * @param builderParameter
     * @return
     */
    public static List<TreeNode> buildFldTreeNodes(BillTreeBuildParameter builderParameter) {
        List<TreeNode> nodes = new ArrayList<>(16);
        MainEntityType mainEntityType = builderParameter.getMainType();

        //获取选择的实体
        Set<String> selectedEntity = new HashSet<>(16);
        // The selection is copied into a new set. An empty selection means every entity of the
        // bill is walked.
        selectedEntity.addAll(builderParameter.getSelectedEntity());
        if (selectedEntity.isEmpty()) {
            //全部实体
            selectedEntity = new HashSet<>(mainEntityType.getAllEntities().keySet());
        }

        for (Map.Entry<String, EntityType> entry : mainEntityType.getAllEntities().entrySet()) {
            if (!selectedEntity.contains(entry.getKey())) {
                continue;
            }

            EntityType entityType = entry.getValue();
            // Link entry entities are skipped entirely, including their fields.
            if (entityType instanceof LinkEntryType) {
                //层级子单据类型不再解析
                continue;
            }
            String entityNodeId = entityType.getName();
            String entityNodeName = "";
            if (entityType instanceof MainEntityType) {
                entityNodeName = ResManager.loadKDString("单据头", "EntityParseHelper_0", "mpscmm-mscommon-reserve", new Object[0]);
                // The head node always has the id "billhead". Head field nodes therefore point at
                // "billhead", while entry field nodes point at the entry's name.
                entityNodeId = "billhead";
            } else {
                if (entityType.getDisplayName() != null) {
                    entityNodeName = entityType.getDisplayName().toString();
                }
            }

            TreeNode entityNode = new TreeNode(mainEntityType.getName(), entityNodeId, entityNodeName);
            entityNode.setIsOpened(true);

            List<TreeNode> entityFldNodes = new ArrayList<>();

            // Primary key and sequence nodes, when requested, are placed before the ordinary
            // fields of the entity.
            if (builderParameter.isIncludePKField()) {
                //此参数指示对于分录实体是否包含分录的内码这样的字段
                buildPKFldTreeNode(entityType, entityNode, entityFldNodes, builderParameter);
            }

            for (IDataEntityProperty property : entityType.getFields().values()) {
                // Fields without an alias are skipped when only physical fields are requested. id
                // and seq are always skipped here; they appear only through buildPKFldTreeNode.
                if ((builderParameter.isOnlyPhysicsField() && StringUtils.isBlank(property.getAlias()))
                        || "id".equalsIgnoreCase(property.getName()) || "seq".equalsIgnoreCase(property.getName())) {
                    //系统级字段不需要获取出来
                    continue;
                }

                boolean matched = false;
                // Top-level fields get an empty prefix, so their path is the bare field name on
                // both head and entries.
                TreeNode fldNode = buildFldTreeNode(property, builderParameter.getMatchedProperty(), builderParameter.getMatchedClassType(), entityNode, "", builderParameter.isDynamicText());
                if (fldNode != null) {
                    //匹配到字段，将本类型字段添加到同级容器中
                    entityFldNodes.add(fldNode);
                    matched = true;
                }

                // For basedata, a container node is needed even when the field itself did not
                // match, because it becomes the parent of the nested matches. Recursion starts
                // with the field name as prefix, so a nested "name" under "material" becomes
                // "material.name".
                if (property instanceof BasedataProp) {
                    //基础资料，需处理底层字段引用，目前只支持所有层级字段引用
                    if (fldNode == null) {
                        //若非关联类型字段类型，这里需要重新构建一下基础资料主字段信息（因为前面最终没有返回实例）
                        fldNode = buildFldTreeNode(property, null, null, entityNode, "", builderParameter.isDynamicText());
                    }
                    BasedataProp basedataProp = (BasedataProp) property;
                    // The basedata complex type is cast to MainEntityType before its fields are
                    // read.
                    MainEntityType bdType = (MainEntityType) basedataProp.getComplexType();
                    //递归操作获取基础资料所有属性
                    List<TreeNode> refNodes = BuildBDFldRefPropNodes(bdType, builderParameter.getMatchedProperty(), builderParameter.getMatchedClassType(), fldNode, property.getName(), builderParameter.isDynamicText());
                    if (!refNodes.isEmpty()) {
                        entityFldNodes.addAll(refNodes);
                        // An unmatched container is added after its matched children. That order
                        // is harmless because buildBillTreeNodes indexes all nodes before linking
                        // them.
                        if (!matched) {
                            //引用的字段被匹配到，当前字段所在级也会因为是容器节点也会被匹配到
                            entityFldNodes.add(fldNode);
                        }
                    }
                }
            }

            // An entity with no matched fields adds neither its own node nor any field nodes.
            if (!entityFldNodes.isEmpty()) {
                //若有找到匹配的字段，此放实体节点和相应的字段集合
                nodes.add(entityNode);
                nodes.addAll(entityFldNodes);
            }
        }
        return nodes;
    }

    /**
     * 递归操作获取主实体下所有基础资料字段引用
     *
     * @param bdType          基础资料实体元数据
     * @param matchedProperty 需要匹配的字段类型
     * @param matchedClazz    需要匹配的字段class类型
     * @param bdFldNode       当前基础资料字段对应的树节点
     * @param pname           基础资料字段的名字：级联路线
     * @param isDynamicText   是否以动态文本形式展示
     * @return 当前路径需要展示的字段集合
     */
    private static List<TreeNode> BuildBDFldRefPropNodes(MainEntityType bdType,
                                                         IDataEntityProperty matchedProperty,
                                                         Class<?> matchedClazz,
                                                         TreeNode bdFldNode,
                                                         String pname,
                                                         boolean isDynamicText) {
        // Returns the matched fields of one basedata type, plus the containers on the way to
        // deeper matches. All of them are parented under bdFldNode or under nested containers.
        List<TreeNode> refNodes = new ArrayList<>();
        for (IDataEntityProperty property : bdType.getFields().values()) {
            // Entry properties on a basedata type are skipped, so only its flat fields and
            // references are walked.
            if (property instanceof EntryProp) {
                //基础资料身上不存在分录结构
                continue;
            }
            TreeNode fldNode = buildFldTreeNode(property, matchedProperty, matchedClazz, bdFldNode, pname, isDynamicText);
            boolean matched = false;
            if (fldNode != null) {
                //匹配到字段，将本类型字段添加到同级容器中
                refNodes.add(fldNode);
                matched = true;
            }
            if (property instanceof BasedataProp) {
                // Unmatched references still need a node so that deeper matches have a parent.
                // That node is added only if the recursion below finds something.
                if (fldNode == null) {
                    //若当前节点不是目标字段，则重新构造关联节点
                    fldNode = buildFldTreeNode(property, null, null, bdFldNode, pname, isDynamicText);
                }
                //找到引用实体关联的字段，再进行分析
                BasedataProp basedataProp = (BasedataProp) property;
                MainEntityType bdType2 = (MainEntityType) basedataProp.getComplexType();
                // The path grows one segment per level. For example, "material" plus "group" gives
                // "material.group", and a field beneath it gets "material.group.number".
                String pname2 = pname + "." + property.getName();

                List<TreeNode> refNodes2 = BuildBDFldRefPropNodes(bdType2, matchedProperty, matchedClazz, fldNode, pname2, isDynamicText);
                if (!refNodes2.isEmpty()) {
                    refNodes.addAll(refNodes2);
                    if (!matched) {
                        refNodes.add(fldNode);
                    }
                }
            }
        }
        return refNodes;
    }

    /**
     * 构建字段树节点
     *
     * @param fldProperty     需要构建的实体字段
     * @param matchedProperty 需要匹配的字段类型
     * @param matchedClzz     需要匹配的字段class类型
     * @param parentNode      字段节点的父节点
     * @param pname           字段级联路径前缀
     * @return
     */
    private static TreeNode buildFldTreeNode(IDataEntityProperty fldProperty,
                                             IDataEntityProperty matchedProperty,
                                             Class<?> matchedClzz,
                                             TreeNode parentNode,
                                             String pname,
                                             boolean isUseBraces) {
        TreeNode fldNode = null;
        boolean isMatch = isMatchType(fldProperty, matchedProperty, matchedClzz);
        // The node is built only if the property is non-null and passes the type check; otherwise
        // null tells the caller that it did not match.
        if (isMatch && fldProperty != null) {
            // With prefix "material" and field "name", the path is "material.name"; a blank prefix
            // leaves just "name".
            String fullPropName = StringUtils.isBlank(pname) ? fldProperty.getName() : pname + "." + fldProperty.getName();
            String fldNodeId = fullPropName;
            //采用大括号的展现形式（动态文本形式展示）
            if (isUseBraces) {
                // The braces form, such as "{material.name}", becomes the node id. Children still
                // take the container's braced id as their parent id, so linking stays consistent.
                fldNodeId = "{" + fullPropName + "}";
            }
            // Falls back to the property name when there is no display name.
            String fldNodeName = fldProperty.getDisplayName() == null ? fldProperty.getName() : fldProperty.getDisplayName().toString();
            fldNode = new TreeNode(parentNode.getId(), fldNodeId, fldNodeName);
            // Field nodes start collapsed, unlike the root and entity nodes.
            fldNode.setIsOpened(false);
        }
        return fldNode;
    }

    /**
     * 构建实体的主键字段
     *
     * @param entityType    主实体
     * @param entityNode    实体节点
     * @param entityFldNode 构建好的实体字段节点
     */
    private static void buildPKFldTreeNode(EntityType entityType, TreeNode entityNode, List<TreeNode> entityFldNode, BillTreeBuildParameter builderParameter) {
        // The head key is built with an empty prefix, while an entry key is prefixed with the
        // entry name. Both nodes get a localized label that prefixes the entity display name.
        if (entityType instanceof MainEntityType) {
            //主实体没有保留字段 id、seq
            TreeNode idNode = buildFldTreeNode(entityType.getPrimaryKey(), builderParameter.getMatchedProperty(), builderParameter.getMatchedClassType(), entityNode, "", builderParameter.isDynamicText());
            if (idNode != null) {
                idNode.setText(String.format(ResManager.loadKDString("%1$s.内码", "EntityParseHelper_1", "mpscmm-mscommon-reserve", new Object[0]), entityType.getDisplayName().toString()));
                entityFldNode.add(idNode);
            }
        } else {
            TreeNode idNode = buildFldTreeNode(entityType.getPrimaryKey(), builderParameter.getMatchedProperty(), builderParameter.getMatchedClassType(), entityNode, entityType.getName(), builderParameter.isDynamicText());
            if (idNode != null) {
                idNode.setText(String.format(ResManager.loadKDString("%1$s.内码", "EntityParseHelper_1", "mpscmm-mscommon-reserve", new Object[0]), entityType.getDisplayName().toString()));
                entityFldNode.add(idNode);
            }
            // Only entries get a sequence node, and only when they declare a seq property.
            IDataEntityProperty seqProperty = entityType.getProperty("seq");
            if (seqProperty != null) {
                TreeNode seqNode = buildFldTreeNode(seqProperty, builderParameter.getMatchedProperty(), builderParameter.getMatchedClassType(), entityNode, entityType.getName(), builderParameter.isDynamicText());
                if (seqNode != null) {
                    seqNode.setText(String.format(ResManager.loadKDString("%1$s.序号", "EntityParseHelper_2", "mpscmm-mscommon-reserve", new Object[0]), entityType.getDisplayName().toString()));
                    entityFldNode.add(seqNode);
                }
            }
        }
    }

    /**
     * 判断字段类型和需要匹配的类型是否一致
     *
     * @param fldProperty  字段实体
     * @param matchedProp  需要匹配的字段类型
     * @param matchedClazz 需要匹配的字段class类型
     * @return 是否匹配到
     */
    private static boolean isMatchType(IDataEntityProperty fldProperty, IDataEntityProperty matchedProp, Class<?> matchedClazz) {
        // Both criteria are optional. A class filter rejects anything that is not an instance of
        // it. A property filter then decides the outcome on its own.
        boolean isMatch = true;
        if (matchedClazz != null) {
            //匹配字段类型
            if (!matchedClazz.isInstance(fldProperty)) {
                return false;
            }
        }

        if (matchedProp != null) {
            if (matchedProp instanceof BasedataProp && fldProperty instanceof BasedataProp) {
                //关联基础资料类型需要判断关联基础资料一致
                BasedataProp prop1 = (BasedataProp) matchedProp;
                BasedataProp prop2 = (BasedataProp) fldProperty;
                // Two basedata fields match only when they reference the same base entity id,
                // compared case-insensitively.
                return StringUtils.equalsIgnoreCase(prop1.getBaseEntityId(), prop2.getBaseEntityId());
            }
            // For other properties, the field must be an instance of the matched property's
            // runtime class or of a subclass of it.
            return matchedProp.getClass().isInstance(fldProperty);
        }
        return isMatch;
    }
}
