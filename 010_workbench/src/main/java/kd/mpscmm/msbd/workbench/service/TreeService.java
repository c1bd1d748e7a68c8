package kd.mpscmm.msbd.workbench.service;

import com.alibaba.fastjson.JSONArray;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeClickListener;

/**
 * @Description: 树全局方法
 */
public interface TreeService {
    /**
     * 定位并点击当前应用节点
     */
    void clickCurrentAppNode(IFormView formView, String controlKey, TreeNode rootNode, TreeNodeClickListener listener);

    /**
     * 构造二级树
     */
    TreeNode buildTree(JSONArray allMenuInfoArray);
}
