/*
 * Turns entity metadata into a TreeNode tree of selectable fields. Each build method first applies
 * the interface hooks fixedFilter and filterPro, which subclasses can override. It then either
 * expands a base-data property or adds a plain node. Node ids and texts are dot-joined paths of
 * ancestor values plus the property name. A base-data node gets child nodes for fields of the
 * referenced entity, and the two getNeedColsOfBaseData hooks, merged in fillBaseDataTree, decide
 * which fields.
 */
package kd.mpscmm.msbd.reserve.business.strategy;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * @类名：DefaultSelectStrategy
 * @描述：默认加载规则
 */
public class DefaultSelectStrategy implements IColsSelectStrategy {


    /**
     * 基础资料子属性
     * @param parentNode 父节点
     * @param entryNode  主分录节点
     * @param pro 基础资料属性
     * @param needBaseDataSubAttr 是否需要基础资料的子属性
     */
    @Override
    public TreeNode buildNode4BaseData(TreeNode parentNode, TreeNode entryNode, BasedataProp pro, boolean needBaseDataSubAttr) {
        // A rejected base-data property produces no node, and the method returns null.
        if(!filterBaseDataPro(pro)){
            return null;
        }
        TreeNode baseDataNode = null;
        // With sub-attributes, the id is qualified by the grandparent and entry ids through the
        // three-level getLowerTreeNode. Without them, the node carries only the bare property name
        // under the entry id.
        if(needBaseDataSubAttr){
            baseDataNode = getLowerTreeNode(parentNode,entryNode,pro);
        }else{
            baseDataNode = getTreeNode(entryNode.getId(), pro.getName(), pro.getDisplayName().getLocaleValue());
        }


        // Flex fields are still returned as nodes, but they never get sub-field children.
        if(pro instanceof FlexProp){
            return baseDataNode;
        }

        // Expands the node with fields of the entity named by the property's base entity id.
        fillBaseDataTree(baseDataNode,pro.getBaseEntityId(),pro);

        return baseDataNode;
    }



    /**
     * Two-level variant: the path is built from parentNode alone rather than from a grandparent
     * and an entry.
     */
    @Override
    public TreeNode buildNode4BaseData(TreeNode parentNode, BasedataProp pro, boolean needBaseDataSubAttr) {
        if(!filterBaseDataPro(pro)){
            return null;
        }
        TreeNode baseDataNode = null;
        if(needBaseDataSubAttr){
            baseDataNode = getLowerTreeNode(parentNode,pro);
        }else{
            baseDataNode = getTreeNode(parentNode.getId(), pro.getName(), pro.getDisplayName().getLocaleValue());
        }


        if(pro instanceof FlexProp){
            return baseDataNode;
        }

        fillBaseDataTree(baseDataNode,pro.getBaseEntityId(),pro);

        return baseDataNode;
    }

    /**
     * Uses the property's locale display name as the node text.
     */
    private TreeNode getTreeNode(String parentId, IDataEntityProperty pro) {
        return getTreeNode(parentId,pro.getName(),pro.getDisplayName().getLocaleValue());
    }



    /**
     * 设置基础资料下级属性
     * @param baseDataNode 基础资料节点
     * @param baseDataNo   基础资料编码
     * @param basedataProp 基础资料属性
     */
    private void fillBaseDataTree(TreeNode baseDataNode,String baseDataNo,BasedataProp basedataProp) {
        // With no base entity id, there is nothing to load and the node stays a leaf.
        if(StringUtils.isBlank(baseDataNo)){
            return;
        }

        MainEntityType type = MetadataServiceHelper.getDataEntityType(baseDataNo);
        Map<String, IDataEntityProperty> fields = type.getFields();
        // A null from the one-argument hook means all fields. If that hook returns null, the
        // two-argument result replaces it; otherwise those columns are added into the returned
        // set. With the interface defaults (null, then {name, number}), cols becomes {name,
        // number}. If both hooks return empty sets, no children are added.
        Set<String> cols = getNeedColsOfBaseData(baseDataNo);
        Set<String> addCols = getNeedColsOfBaseData(baseDataNo,basedataProp);
        if(cols == null){
            cols = addCols;
        }else if(addCols != null){
            cols.addAll(addCols);
        }
        // Reached only when both hooks return null. Every entity field that passes fixedFilter
        // then becomes a child.
        if(cols == null){
            for(IDataEntityProperty pro : fields.values()){
                if(!fixedFilter(pro)){
                    continue;
                }
                baseDataNode.addChild(getLowerTreeNode(baseDataNode,pro));
            }
        }else{
            // Columns missing from the entity's field map are skipped without error. Child order
            // follows the set's iteration order.
            for(String col : cols){
                IDataEntityProperty pro = fields.get(col);
                if(pro == null){
                    continue;
                }
                if(!fixedFilter(pro)){
                    continue;
                }
                baseDataNode.addChild(getLowerTreeNode(baseDataNode,pro));
            }
        }
    }

    /**
     * For parent id "material" and field "number", the child id is "material.number" and its
     * parent is "material". Here the text joins getDisplayName() by string concatenation, which
     * uses its toString form, not getLocaleValue().
     */
    private TreeNode getLowerTreeNode(TreeNode baseDataNode,IDataEntityProperty pro) {
        String parentId = baseDataNode.getId();
        String parentText = baseDataNode.getText();
        return getTreeNode(parentId,parentId+"."+pro.getName(),parentText+"."+pro.getDisplayName());
    }
    /**
     * Builds a three-level id such as "entry.sub.qty" while linking the node to the middle node's
     * id. Its text is built the same way.
     */
    private TreeNode getLowerTreeNode(TreeNode parentbaseDataNode,TreeNode baseDataNode,IDataEntityProperty pro) {
        String grandParentId = parentbaseDataNode.getId();
        String grandparentText = parentbaseDataNode.getText();
        String parentId = baseDataNode.getId();
        String parentText = baseDataNode.getText();
        return getTreeNode(parentId,grandParentId+"."+parentId+"."+pro.getName(),grandparentText+"."+parentText+"."+pro.getDisplayName());
    }

    /**
     * Header base-data properties are added without sub-attribute paths, so their ids are bare
     * property names under the root.
     */
    @Override
    public void buildNode4Head(TreeNode root, IDataEntityProperty pro) {

        if(!fixedFilter(pro)){
            return ;
        }

        if(!filterPro(pro)){
            return ;
        }

        TreeNode node = null;

        if(pro instanceof BasedataProp){
            node = buildNode4BaseData(root, (BasedataProp)pro,false);
        }else {
            node = getTreeNode(root.getId(),pro);
        }
        root.addChild(node);
    }

    /**
     * Entry fields get path-qualified ids, and base data is expanded with sub-attributes.
     */
    @Override
    public void buildNode4Entry(TreeNode entryNode, IDataEntityProperty pro){
        if(!fixedFilter(pro)){
            return ;
        }

        if(!filterPro(pro)){
            return ;
        }

        TreeNode node = null;

        if(pro instanceof BasedataProp){
            node = buildNode4BaseData(entryNode, (BasedataProp)pro,true);
        }else {
            node = getLowerTreeNode(entryNode,pro);
        }
        entryNode.addChild(node);
    }

    /**
     * Nested entry: ids carry both the parent entry's and the entry's ids, but the child is
     * attached to entryNode.
     */
    @Override
    public void buildNode4Entry(TreeNode parentEntryNode, TreeNode entryNode, IDataEntityProperty pro) {
        if(!fixedFilter(pro)){
            return ;
        }

        if(!filterPro(pro)){
            return ;
        }

        TreeNode node = null;

        if(pro instanceof BasedataProp){
            node = buildNode4BaseData(parentEntryNode,entryNode, (BasedataProp)pro,true);
        }else {
            node = getLowerTreeNode(parentEntryNode,entryNode,pro);
        }
        entryNode.addChild(node);
    }

}
