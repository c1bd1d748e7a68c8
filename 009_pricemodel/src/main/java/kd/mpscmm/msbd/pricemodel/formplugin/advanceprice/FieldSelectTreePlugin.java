/*
 * Shows a field tree in a pop-up picker and returns the chosen node ids to the form that opened
 * it. The tree comes from the "treenodes" JSON parameter, or else from the properties of the
 * entity named by "entitynumber", or else it is a bare root with id "0". The page-cache key
 * "nodeids" holds the current selection: the clicked id in single mode, or the comma-joined
 * checked ids when "ismulti" is set. The OK button returns that value. A search rebuilds the tree
 * from the same parameters, prunes branches that do not match and re-applies the cached checks.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.advanceprice;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.util.CollectionUtils;

public class FieldSelectTreePlugin extends AbstractFormPlugin
    implements TreeNodeClickListener, TreeNodeCheckListener, SearchEnterListener {

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btnok", "btncancel");

        TreeView tv = this.getView().getControl("tv_fields");
        tv.addTreeNodeClickListener(this);
        tv.addTreeNodeCheckListener(this);

        // The enter listener is attached only when a control with this key exists.
        Search search = this.getView().getControl("searchfield");
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    private static final String SEARCHFIELD = "searchfield";

    @Override
    public void afterCreateNewData(EventObject e) {
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The tree is built after binding, from the parameters the caller passed in.
        String json = (String)this.getView().getFormShowParameter().getCustomParam("treenodes");
        fillTreeNodes(json);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control ctlSource = (Control)evt.getSource();
        if ("btnok".equalsIgnoreCase(ctlSource.getKey())) {
            // Returns whatever selection the click or check handlers cached. With nothing cached,
            // the parent receives an empty string rather than null.
            String currNodeId = (String)getPageCache().get("nodeids");
            if (StringUtils.isNotBlank(currNodeId)) {
                this.getView().returnDataToParent(currNodeId);
            } else {
                this.getView().returnDataToParent("");
            }
            this.getView().close();
        } else if ("btncancel".equalsIgnoreCase(ctlSource.getKey())) {
            this.getView().close();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        // In multi mode clicks are ignored and the selection comes from treeNodeCheck. Here the
        // clicked id replaces the cached one, and the root "0" is stored as empty so it can never
        // be returned.
        if (!isMultiSelected()) {
            String currNodeId = (String)e.getNodeId();
            if ("0".equals(currNodeId)) {
                currNodeId = "";
            }
            getPageCache().put("nodeids", currNodeId);
        }
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent e) {
        // A double-click in single mode acts as click plus OK at once. The root or a blank id is
        // ignored, and the form then stays open.
        if (!isMultiSelected()) {
            String currNodeId = (String)e.getNodeId();
            if ("0".equals(currNodeId)) {
                currNodeId = "";
            }
            if (!StringUtils.isBlank(currNodeId)) {
                this.getView().returnDataToParent(currNodeId);
                this.getView().close();
            }
        }
    }

    @Override
    public void treeNodeCheck(TreeNodeCheckEvent e) {
        String cacheNodeIds = "";
        TreeView treeView = (TreeView)e.getSource();
        // The whole checked set is re-read on every check event, so the cache follows the tree.
        // The root is dropped, so checked [0, a, b] is cached as "a,b".
        List<String> checkedNodeIds = treeView.getTreeState().getCheckedNodeIds();
        if (checkedNodeIds != null) {
            checkedNodeIds.remove("0");
            cacheNodeIds = StringUtils.join(checkedNodeIds.toArray(), ",");
        }
        getPageCache().put("nodeids", cacheNodeIds);
    }

    private void fillTreeNodes(String strJson) {
        String entitynumber = (String)this.getView().getFormShowParameter().getCustomParam("entitynumber");
        TreeNode rootNode = new TreeNode();
        // Non-blank treenodes JSON takes priority over entitynumber. The entity tree is built with
        // the primary-key field included.
        if (StringUtils.isBlank(strJson)) {
            if (StringUtils.isNotBlank(entitynumber)) {
                PropTreeBuildOption option = new PropTreeBuildOption();
                option.setIncludePKField(true);
                MainEntityType type = EntityMetadataCache.getDataEntityType(entitynumber);
                rootNode = FormTreeBuilder.buildDynamicPropertyTree(type, option);
            } else {
                addTreeRootNode();
            }
        } else {
            rootNode = SerializationUtils.fromJsonString(strJson, TreeNode.class);
        }

        TreeView tree = this.getView().getControl("tv_fields");
        tree.addNode(rootNode);

        // 复选框模式
        if (isMultiSelected()) {
            multiSelect(tree, rootNode);
        }
    }

    private void multiSelect(TreeView tree, TreeNode rootNode) {
        tree.setMulti(true);
        // Ids cached during this page come first, so a selection survives a search rebuild. The
        // caller's "nodeids" parameter only seeds the selection when nothing is cached yet.
        String cacheNodeIds = (String)this.getPageCache().get("nodeids");
        if (cacheNodeIds == null) {
            cacheNodeIds = (String)this.getView().getFormShowParameter().getCustomParam("nodeids");
        }
        if (StringUtils.isNotBlank(cacheNodeIds)) {
            // Copying the ids into the cache lets OK return the preselected ids even if the user
            // checks nothing.
            this.getPageCache().put("nodeids", cacheNodeIds);
            String[] arr = StringUtils.split(cacheNodeIds, ",");
            List<TreeNode> selectedNodes = new ArrayList<>();
            for (String nodeId : arr) {
                // An id that cannot be found in the current tree is skipped instead of being
                // checked.
                TreeNode node = rootNode.getTreeNode(nodeId, 5);
                if (node != null) {
                    selectedNodes.add(node);
                }
            }
            if (selectedNodes.size() > 0) {
                tree.checkNodes(selectedNodes);
            }
        }
    }

    private void addTreeRootNode() {
        TreeNode root = new TreeNode("", "0",
            ResManager.loadKDString("字段列表", "FieldSelectTreePlugin_0", "mpscmm-msbd-pricemodel", new Object[0]));
        TreeView tree = this.getView().getControl("tv_fields");
        tree.addNode(root);
    }

    /**
     * Checkbox mode is on only for "true" in any letter case or for "1"; a missing or different
     * value means single selection.
     */
    private boolean isMultiSelected() {
        String isMulti = (String)this.getView().getFormShowParameter().getCustomParam("ismulti");
        if (StringUtils.isBlank(isMulti)) {
            return false;
        }

        if (isMulti.equalsIgnoreCase("true") || isMulti.equalsIgnoreCase("1")) {
            return true;
        }
        return false;
    }

    @Override
    public void search(SearchEnterEvent evt) {

        Search search = (Search)evt.getSource();
        // Only Enter in the control keyed searchfield starts a search.
        if (StringUtils.equals(SEARCHFIELD, search.getKey())) {

            String searchText = (String)evt.getText();
            doSearch(searchText);
        }
    }

    private void doSearch(String searchText) {

        // The tree is rebuilt from the parameters on every search rather than filtered as shown.
        // Each search therefore starts from all nodes, and a blank search brings them all back.
        String entitynumber = (String)this.getView().getFormShowParameter().getCustomParam("entitynumber");
        String json = (String)this.getView().getFormShowParameter().getCustomParam("treenodes");
        TreeNode rootNode = new TreeNode();
        if (StringUtils.isNotBlank(json)) {
            rootNode = SerializationUtils.fromJsonString(json, TreeNode.class);

        } else if (StringUtils.isNotBlank(entitynumber)) {
            PropTreeBuildOption option = new PropTreeBuildOption();
            option.setIncludePKField(true);
            MainEntityType type = EntityMetadataCache.getDataEntityType(entitynumber);
            rootNode = FormTreeBuilder.buildDynamicPropertyTree(type, option);
        }

        TreeView tree = this.getView().getControl("tv_fields");
        if (StringUtils.isNotBlank(searchText) && CollectionUtils.isNotEmpty(rootNode.getChildren())) {
            List<TreeNode> childrens = rootNode.getChildren();
            rootNode.setChildren(getContains(childrens, searchText));
        }
        // After the filtered root is pushed to the control, checks are re-applied from the cached
        // ids.
        tree.updateNode(rootNode);

        // 复选框模式
        if (isMultiSelected()) {
            multiSelect(tree, rootNode);
        }
    }

    /**
     * Prunes depth-first and in place. Children are filtered first; then a node is removed only
     * when it has no children left and its text does not contain the search text, matched
     * case-sensitively. For example, searching "price" keeps a group whose child reads "unit
     * price" and drops a lone leaf "qty".
     */
    private List<TreeNode> getContains(List<TreeNode> childrens, String searchText) {

        for (Iterator<TreeNode> iterator = childrens.iterator(); iterator.hasNext();) {
            TreeNode treeNode = iterator.next();
            if (CollectionUtils.isNotEmpty(treeNode.getChildren())) {
                treeNode.setChildren(getContains(treeNode.getChildren(), searchText));
            }

            // 子节点为空，并且当前节点与查询条件不匹配。移除当前节点
            if (CollectionUtils.isEmpty(treeNode.getChildren()) && !treeNode.getText().contains(searchText)) {
                iterator.remove();
            }
        }

        return childrens;
    }

}
