package kd.mpscmm.msbd.reserve.business.strategy;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;

/**
 * @类名：IColsSelectStrategy
 * @描述：通过控制获取树节点来控制获取的字段列表
 */
public interface IColsSelectStrategy {


    /**
     * 固有过滤器
     * @param pro
     * @return
     */
    default boolean fixedFilter(IDataEntityProperty pro){
        // Every build method in DefaultSelectStrategy checks this first, so multi-select base data
        // never becomes a node.
        return !(pro instanceof MulBasedataProp);
    }

    /**
     * 过滤基础资料字段
     * @param pro
     * @return
     */
    default boolean filterBaseDataPro(BasedataProp pro){
        return true;
    }

    /**
     * 过滤
     * @param pro
     * @return
     */
    default boolean filterEntryPro(EntryType pro){
        return true;
    }

    /**
     * 过滤
     * @param pro
     * @return
     */
    default boolean filterPro(IDataEntityProperty pro){
        return true;
    }

    /**
     * 获取基础资料需要加载的字段，返回null表示加载全部字段
     * @param baseDataNo
     * @return
     */
    default Set<String> getNeedColsOfBaseData(String baseDataNo){
        // DefaultSelectStrategy loads all fields only if the two-argument overload also returns
        // null.
        return null;
    }

    default Set<String> getNeedColsOfBaseData(String baseDataNo,BasedataProp basedataProp){
        // A fresh set is returned on each call, because the caller may add to it.
        Set<String> cols = new HashSet<>();
        cols.add("name");
        cols.add("number");
        return cols;
    }

    /**
     * 创建树节点
     * @param parentId
     * @param id
     * @param text
     * @return
     */
    default TreeNode getTreeNode(String parentId, String id, String text) {
        return new TreeNode(parentId, id, text);
    }


    /**
     * 构建主分录节点树
     * @param root   树根节点
     * @param pro    主分录字段
     */
    void buildNode4Head(TreeNode root, IDataEntityProperty pro);

    /**
     * 构建分录节点树
     * @param entryNode
     * @param pro
     */
    void buildNode4Entry(TreeNode entryNode, IDataEntityProperty pro);

    /**
     * 构建分录节点树
     * @param parentEntryNode  父分录节点
     * @param entryNode
     * @param pro
     */
    default void buildNode4Entry(TreeNode parentEntryNode,TreeNode entryNode, IDataEntityProperty pro){
        // The default ignores the parent entry, so node ids do not include it.
        buildNode4Entry(entryNode,pro);
    }

    /**
     * 构建树节点，（基础资料节点）
     * @param parentNode 父节点
     * @param pro  基础资料字段类型
     * @param needBaseDataSubAttr 是否需要多层级
     */
    TreeNode buildNode4BaseData(TreeNode parentNode, BasedataProp pro,boolean needBaseDataSubAttr);

    /**
     * 构建树节点，（基础资料节点）
     * @param parentNode 父节点
     * @param entryNode  主分录节点
     * @param pro  基础资料字段类型
     * @param needBaseDataSubAttr 是否需要多层级
     */
    default TreeNode buildNode4BaseData(TreeNode parentNode,TreeNode entryNode,BasedataProp pro,boolean needBaseDataSubAttr){
        // The default ignores parentNode and treats entryNode as the parent.
        return buildNode4BaseData(entryNode,pro,needBaseDataSubAttr);
    }

}
