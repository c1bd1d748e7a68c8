/*
 * Builds a field tree from entity metadata for a tree view, handing node creation and entry
 * filtering to a pluggable column-selection strategy. buildTree places each field by its parent.
 * Header fields go under a root with id "0", and entry fields go under one node per entry.
 * Sub-entry fields go under a sub-entry node attached to its parent entry's node. A map keyed by
 * entry name keeps each entry to a single node.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.reserve.business.strategy.DefaultSelectStrategy;
import kd.mpscmm.msbd.reserve.business.strategy.IColsSelectStrategy;

/**
 * 辅助构造字段树。与TreeView交互时使用此字段树
 * 
 */
public class MetaHelper {

	private IColsSelectStrategy strategy;
	private MainEntityType meta;

	public MetaHelper(IColsSelectStrategy strategy, MainEntityType meta) {
		// Null metadata is rejected at once, and a null strategy falls back to
		// DefaultSelectStrategy so every later call has one.
		if (meta == null) {
			throw new KDBizException(getMsgMetaHelperError());
		}
		this.meta = meta;
		this.strategy = strategy == null ? new DefaultSelectStrategy() : strategy;
	}
	
	private String getMsgMetaHelperError() {
		return ResManager.loadKDString("MetaHelper:传入的实体对象不能为空", "MetaHelper_0", "scmc-sbs-form");
	}

	public MetaHelper(IColsSelectStrategy strategy, String metaNo) {
		this(strategy, MetadataServiceHelper.getDataEntityType(metaNo));
	}

	public MetaHelper(String metaNo) {
		this(null, metaNo);
	}

	public MetaHelper(MainEntityType meta) {
		this(null, meta);
	}

	private String getRootId() {
		return "0";
	}

	public String buildTree2JSON() {
		return SerializationUtils.toJsonString(buildTree());
	}

	public TreeNode buildTree() {
		Map<String, IDataEntityProperty> allFields = meta.getAllFields();
		Map<String, TreeNode> nodeMap = new HashMap<String, TreeNode>();

		String rootId = getRootId();
		TreeNode root = new TreeNode(null, rootId, meta.getDisplayName().getLocaleValue());
		nodeMap.put(rootId, root);
		root.setIsOpened(true);

		IDataEntityType parent = null;
		// Fields whose parent matches none of the three shapes below add no node.
		for (IDataEntityProperty pro : allFields.values()) {
			parent = pro.getParent();
			if (parent instanceof MainEntityType) {
				strategy.buildNode4Head(root, pro);
			} else if (parent instanceof EntryType && parent.getParent() instanceof MainEntityType) {
				// When the strategy rejects an entry, its fields are skipped.
				if (!strategy.filterEntryPro((EntryType) parent)) {
					continue;
				}
				TreeNode entryNode = getEntryNode(nodeMap, parent);
				strategy.buildNode4Entry(entryNode, pro);
				// The node is registered and attached to the root only the first time. Later
				// fields of the same entry get the mapped node back from getEntryNode.
				if (!nodeMap.containsKey(entryNode.getId())) {
					nodeMap.put(entryNode.getId(), entryNode);
					root.addChild(entryNode);
				}
			} else if (parent instanceof EntryType && parent.getParent() instanceof EntryType) {
				EntryType grandParent = (EntryType) parent.getParent();
				if (!strategy.filterEntryPro((EntryType) parent)) {
					continue;
				}
				TreeNode subEntryNode = getEntryNode(nodeMap, parent);
				TreeNode entryNode = getEntryNode(nodeMap, grandParent);

				strategy.buildNode4Entry(entryNode, subEntryNode, pro);

				if (!nodeMap.containsKey(subEntryNode.getId())) {
					nodeMap.put(subEntryNode.getId(), subEntryNode);
					entryNode.addChild(subEntryNode);
				}
			}
		}

		return root;
	}

	private TreeNode getEntryNode(Map<String, TreeNode> nodeMap, IDataEntityType entryPro) {
		String entryName = entryPro.getName();
		TreeNode entryNode = nodeMap.get(entryName);
		if (entryNode == null) {
			// A node not yet in the map is created through the strategy, with root id "0" as its
			// parent id, and opened by default. The caller adds it to the map.
			entryNode = strategy.getTreeNode(getRootId(), entryName, entryPro.getDisplayName().toString());
			entryNode.setIsOpened(true);
		}

		return entryNode;
	}
}
