/*
 * Builds a two-level tree of cloud nodes with app children from a nested JSON array, and selects
 * the current app's node in a tree control. buildTree walks each inner array; items flagged
 * iscloud become top-level nodes in first-seen order, and other items become children of the cloud
 * whose id equals their cloudid. Display names come from a per-language map keyed by the request's
 * language. clickCurrentAppNode finds nodes by app primary key, which buildTree sets as each app
 * node's id.
 */
package kd.mpscmm.msbd.workbench.service.impl;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.orm.util.CollectionUtils;
import kd.mpscmm.msbd.workbench.service.TreeService;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 树全局方法实现
 */
public class TreeServiceImpl implements TreeService {
    /**
     * Does nothing when the form has no app id or no matching node. The listener is added before
     * the click is fired so that it receives this click, which passes the node's parent id and its
     * own id.
     */
    @Override
    public void clickCurrentAppNode(IFormView formView, String controlKey, TreeNode rootNode, TreeNodeClickListener listener) {
        String appNum = formView.getFormShowParameter().getAppId();
        if (StringUtils.isBlank(appNum))
            return;

        String appId = AppMetadataCache.getAppInfo(appNum).getId();
        TreeNode treeNode = rootNode.getTreeNode(appId);
        if (null != treeNode) {
            TreeView treeView = formView.getControl(controlKey);
            treeView.addTreeNodeClickListener(listener);
            treeView.focusNode(treeNode);
            treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
        }
    }

    @Override
    public TreeNode buildTree(JSONArray resultApps) {
        // Keeps clouds in first-seen order; putting a cloud id again replaces the node, dropping
        // children already attached, but keeps the old position.
        Map<String, TreeNode> cloudNodeMap = new LinkedHashMap<>(10);
        for (int i = 0; i < resultApps.size(); i++) {
            // Each element must be a JSONArray or the cast throws ClassCastException.
            JSONArray cloudAppItem = (JSONArray) resultApps.get(i);
            processCloudOrAppItem(cloudNodeMap, cloudAppItem);
        }

        List<TreeNode> cloudNodeList = new ArrayList<>(cloudNodeMap.values());
        TreeNode rootNode = new TreeNode();
        rootNode.addChildren(cloudNodeList);

        return rootNode;
    }

    private void processCloudOrAppItem(Map<String, TreeNode> cloudNodeMap, JSONArray cloudAppItem) {
        Map<String, Object> itemMap;
        for (int j = 0; j < cloudAppItem.size(); j++) {
            itemMap = getItemMap(cloudAppItem, j);
            // Elements that are not maps come back as empty maps and are skipped.
            if (CollectionUtils.isEmpty(itemMap))
                continue;

            Boolean isCloud = (Boolean) itemMap.get("iscloud");
            if ((null != isCloud) && isCloud) {
                String cloudId = getId(itemMap);
                String cloudName = getName(itemMap);
                // A cloud item with a blank id or name stops the rest of this inner array; later
                // inner arrays are still processed.
                if (StringUtils.isBlank(cloudId) || StringUtils.isBlank(cloudName)) {
                    return;
                }

                TreeNode cloudNode = createCloudNode(cloudId, cloudName);
                cloudNodeMap.put(cloudId, cloudNode);
            } else {
                // An app's cloud must already have been added, from this inner array or an earlier
                // one, because the cloud node is looked up in the map.
                processAppNode(cloudNodeMap, itemMap);
            }
        }
    }

    private Map<String, Object> getItemMap(JSONArray cloudAppItem, int index) {
        Object item = cloudAppItem.get(index);
        Map<String, Object> itemMap = null;
        if (item instanceof Map)
            itemMap = (Map) item;
        if (null == itemMap)
            return Collections.emptyMap();

        return itemMap;
    }

    private void processAppNode(Map<String, TreeNode> cloudNodeMap, Map<String, Object> itemMap) {
        String parentId = getCloudId(itemMap);
        String appNum = getNumber(itemMap);
        String appName = getName(itemMap);
        // Items missing a cloudid, number or name are skipped; the id itself is not checked.
        if (StringUtils.isBlank(parentId) || StringUtils.isBlank(appNum) || StringUtils.isBlank(appName)) {
            return;
        }

        String appId = getId(itemMap);
        TreeNode appNode = createAppNode(parentId, appNum, appId, appName);
        TreeNode currCloudNode = cloudNodeMap.get(parentId);
        currCloudNode.addChild(appNode);
        cloudNodeMap.put(parentId, currCloudNode);
    }

    private String getNumber(Map<String, Object> itemMap) {
        return null == itemMap.get("number") ? null : itemMap.get("number").toString();
    }

    private String getCloudId(Map<String, Object> itemMap) {
        return null == itemMap.get("cloudid") ? null : itemMap.get("cloudid").toString();
    }

    private String getId(Map<String, Object> itemMap) {
        return null == itemMap.get("id") ? null : itemMap.get("id").toString();
    }

    private String getName(Map<String, Object> itemMap) {
        // The name map must have a key equal to the language enum's name; if there is no entry,
        // the name is null and the item is skipped.
        String langName = RequestContext.get().getLang().name();
        Map nameMap = (Map) itemMap.get("name");
        String name = null;
        if (null != nameMap) {
            name = null == nameMap.get(langName) ? null : nameMap.get(langName).toString();
        }
        return name;
    }

    private TreeNode createCloudNode(String id, String name) {
        TreeNode cloudNode = new TreeNode();
        cloudNode.setId(id);
        cloudNode.setText(name);
        // An empty parent id marks a top-level cloud node.
        cloudNode.setParentid("");

        return cloudNode;
    }

    private TreeNode createAppNode(String parentId, String appNum, String id, String name) {
        TreeNode appNode = new TreeNode();
        appNode.setId(id);
        appNode.setText(name);
        appNode.setParentid(parentId);
        // App nodes are closed leaves that carry the app number as data for click handling.
        appNode.setIsOpened(false);
        appNode.setChildren(null);
        appNode.setData(appNum);

        return appNode;
    }

}
