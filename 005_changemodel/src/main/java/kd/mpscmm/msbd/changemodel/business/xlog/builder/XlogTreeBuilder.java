/*
 * Builds a display tree of field-level change logs for one bill. The root node is the bill id, and
 * the tree runs down through entries and their rows to fields, with version leaves under each
 * field. Logs come from XlogHelper, and XlogHelper.getLevelFields supplies the entity's level
 * structure, which the recursive builders walk. Construct the builder with the source id, and
 * optionally the changed-bill id, then call buildLastestVerTree or buildAllVerTree. Node ids are
 * built by joining the parent id and a key as strings, and those same strings are the keys read
 * from allLog, so both sides must form them the same way.
 */
package kd.mpscmm.msbd.changemodel.business.xlog.builder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.mpscmm.msbd.changemodel.business.helper.XlogHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LevelFieldsInfo;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LogEntryInfo;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeTypeEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeTypeEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;

public class XlogTreeBuilder {

    private Object srcId;
    private Object xId;
    private String entityId;
    private String xlogEntityId;
    private MainEntityType dataEntityType;
    /**
     * Maps an entry row id to its displayed row number; rows missing here are left out of the
     * tree.
     */
    private Map<String, Integer> rowIdSeqInfo;
    /**
     * Keyed by field key for main-entity logs, and by the entry node id (parent node id plus entry
     * key) for entry logs; filled by buildChangeContentTree before any node is built.
     */
    private Map<String, List<LogEntryInfo>> allLog;
    /**
     * True shows only the latest change per field as current/previous leaves; false lists every
     * logged version.
     */
    private boolean isLastest = true;
    /**
     * Leaf labels used in latest mode for the after and before values.
     */
    private String curversionName = ResManager.loadKDString("当前版本", "XlogTreeBuilder_1",
            "mpscmm-msbd-changemodel", new Object[0]);
    private String lastVersionName = ResManager.loadKDString("上一版本", "XlogTreeBuilder_2",
            "mpscmm-msbd-changemodel", new Object[0]);

    /**
     * Without an xId the logs are loaded by getXLogsById, which also receives the isLastest flag.
     */
    public XlogTreeBuilder(Object srcId, String entityId, Map<String, Integer> rowIdSeqInfo,
            String xlogEntityId) {
        this.srcId = srcId;
        this.entityId = entityId;
        this.rowIdSeqInfo = rowIdSeqInfo;
        this.xlogEntityId = xlogEntityId;
    }

    /**
     * 单据主表改之后的数据id
     * 
     * @param srcId
     * @param xId
     * @param entityId
     * @param rowIdSeqInfo
     * @param xlogEntityId
     */
    public XlogTreeBuilder(Object srcId, Object xId, String entityId,
            Map<String, Integer> rowIdSeqInfo, String xlogEntityId) {
        this.srcId = srcId;
        this.xId = xId;
        this.entityId = entityId;
        this.rowIdSeqInfo = rowIdSeqInfo;
        this.xlogEntityId = xlogEntityId;
    }

    /**
     * 构建最新的变更树
     * 
     * @return
     */
    public TreeNode buildLastestVerTree() {
        return this.buildChangeContentTree();
    }

    /**
     * 构建所有版本的变更树
     * 
     * @return
     */
    public TreeNode buildAllVerTree() {
        // The flag is never reset, so later calls on the same instance also build the all-versions
        // tree.
        this.isLastest = Boolean.FALSE;
        return this.buildChangeContentTree();
    }

    /**
     * 构建变化内容的树
     * 
     * @return
     */
    private TreeNode buildChangeContentTree() {
        // With a changed-bill id, logs are read for the source/changed pair; otherwise the flag
        // decides whether only the latest logs are read.
        if (xId != null) {
            // 获取单据日志变更
            this.allLog = XlogHelper.getXBillLogsById(srcId, xId, xlogEntityId);
        } else {
            // 获取单据日志变更
            this.allLog = XlogHelper.getXLogsById(srcId, xlogEntityId, isLastest);
        }
        // 获取日志中所有变更
        Set<String> allFields = getAllFields(this.allLog);
        // 获取变更层级关系
        LevelFieldsInfo levelFields = XlogHelper.getLevelFields(entityId, allFields);
        // Must be set before buildTreeNode, since every field and entry display name is resolved
        // through this type.
        this.dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        LocaleString displayName = dataEntityType.getDisplayName();
        // 树根为单据主键
        TreeNode root = new TreeNode("", String.valueOf(srcId), displayName.toString());
        // 构建树
        if (levelFields != null && allLog != null && allLog.size() > 0) {
            buildTreeNode(root, levelFields);
        }
        // When level info is null or no logs were found, the root is returned with no children.
        return root;
    }

    /**
     * 构建树节点
     * 
     * @param root
     * @param levelFields
     */
    private void buildTreeNode(TreeNode root, LevelFieldsInfo levelFields) {
        // A null parent key marks the main-entity level: its fields hang straight off the root and
        // logs are found by field key; otherwise root is an entry node whose id is the log key for
        // all of that entry's rows.
        if (levelFields.getParentApKey() == null) {
            // 是主实体且主实体没点分录
            for (String field : levelFields.getFields()) {
                // Each field from the level info is expected to be a property of this type,
                // because its display name is read directly.
                IDataEntityProperty property = dataEntityType.findProperty(field);
                // 树枝节点id用主键+字段凭借
                TreeNode fieldNode = new TreeNode(root.getId(), root.getId() + field,
                        property.getDisplayName().toString());
                List<LogEntryInfo> logs = allLog.get(field);
                // 设置日志
                setVerNode(fieldNode, logs);
                root.addChild(fieldNode);
            }
            // After the plain fields, child entries of the main entity are added under the root.
            List<LevelFieldsInfo> nextLeves = levelFields.getNextLeves();
            buildEntryTreeNode(root, nextLeves);
        } else {
            // 分录构造字段map
            // 分录行id，字段，变更日志
            List<LogEntryInfo> logEntryInfos = allLog.get(root.getId());
            // 分录表体的行号，当前分录行的所有变更
            Map<Integer, List<LogEntryInfo>> logEntryMap = new LinkedHashMap<>(8);
            // Groups the entry's logs by row number; for example, logs for row ids mapped to 3, 1
            // and 3 form two groups, 3 and 1.
            for (LogEntryInfo entryInfo : logEntryInfos) {
                // 分录行的行号
                Integer rowNum = rowIdSeqInfo.get(entryInfo.getRowid());
                // A log whose row id has no number is dropped, so its row never appears.
                if (rowNum != null) {
                    List<LogEntryInfo> infos =
                            logEntryMap.computeIfAbsent(rowNum, k -> new ArrayList<>());
                    infos.add(entryInfo);
                }
            }
            // 根据行顺序排序
            Map<Integer, List<LogEntryInfo>> sortedMap = new TreeMap<Integer, List<LogEntryInfo>>(logEntryMap);
            // The TreeMap orders rows by ascending number, so in the example row 1 comes before
            // row 3 whatever the log order.
            Iterator<Map.Entry<Integer, List<LogEntryInfo>>> it = sortedMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Integer, List<LogEntryInfo>> row = it.next();
                List<LogEntryInfo> logInfos = row.getValue();
                if (logInfos == null || logInfos.size() == 0) {
                    continue;

                }
                Integer rowNum = row.getKey();
                // The row node id is the row id of the group's first log, and child field ids and
                // entry log keys are built from it.
                String rowid = logInfos.get(0).getRowid();
                String rowName = String.format(ResManager.loadKDString("第%1$s行", "XlogTreeBuilder_3",
                        "mpscmm-msbd-changemodel", new Object[0]), rowNum);
                TreeNode rowNode = new TreeNode(root.getId(), rowid, rowName);
                // Only the first log's change type sets the row label: an added row is green and a
                // deleted row is red; any other type keeps the plain "row N" label.
                if (BizChangeTypeEnum.ADDNEW.getValue().equals(logInfos.get(0).getChangetype())) {
                    rowName = String.format(ResManager.loadKDString("第%1$s行（增行）", "XlogTreeBuilder_4",
                            "mpscmm-msbd-changemodel", new Object[0]), rowNum);
                    rowNode.setText(rowName);
                    rowNode.setColor("green");
                }
                if (BizChangeTypeEnum.CANCEL.getValue().equals(logInfos.get(0).getChangetype())) {
                    rowName = String.format(ResManager.loadKDString("第%1$s行（删行）", "XlogTreeBuilder_5",
                            "mpscmm-msbd-changemodel", new Object[0]), rowNum);
                    rowNode.setText(rowName);
                    rowNode.setColor("red");
                }
                // 当前分录行的所有变更
                Map<String, List<LogEntryInfo>> fieldsmap = new LinkedHashMap<>(8);

                for (LogEntryInfo logInfo : logInfos) {
                    // Logs with a blank field key give no field node; they only cause the row node
                    // to exist.
                    if (StringUtils.isNotBlank(logInfo.getFieldkey())) {
                        List<LogEntryInfo> logs = fieldsmap.computeIfAbsent(logInfo.getFieldkey(),
                                k -> new ArrayList<>());
                        if (logs != null) {
                            logs.add(logInfo);
                        }
                    }
                }
                // 构建分录字段树（子分录）
                // 构建字段变化树
                Iterator<Map.Entry<String, List<LogEntryInfo>>> fieldIt = fieldsmap.entrySet().iterator();
                while (fieldIt.hasNext()) {
                    Map.Entry<String, List<LogEntryInfo>> fieldRow = fieldIt.next();
                    IDataEntityProperty property = dataEntityType.findProperty(fieldRow.getKey());
                    List<LogEntryInfo> logs = fieldRow.getValue();
                    // Field node id is row id plus field key, which keeps field ids distinct
                    // between rows.
                    TreeNode fieldNode = new TreeNode(rowNode.getId(), rowid + fieldRow.getKey(),
                            property.getDisplayName().toString());
                    // 设置日志
                    setVerNode(fieldNode, logs);
                    rowNode.addChild(fieldNode);
                }
                root.addChild(rowNode);
                // Child entries are built under each row node, so their log keys begin with this
                // row id.
                List<LevelFieldsInfo> nextLeves = levelFields.getNextLeves();
                if (nextLeves != null && nextLeves.size() > 0) {
                    buildEntryTreeNode(rowNode, nextLeves);
                }
            }
        }
    }

    /**
     * For each child entry level, a node is added only when logs exist under the key parent node
     * id plus entry key; for example, parent row "1001" and entry "subentry" give "1001subentry".
     * The method then recurses into buildTreeNode with that node, whose id is the key for that
     * entry's row logs.
     */
    private void buildEntryTreeNode(TreeNode root, List<LevelFieldsInfo> nextLeves) {
        if (!CommonUtils.isNull(nextLeves)) {
            // 构建分录
            for (LevelFieldsInfo levelInfo : nextLeves) {
                String logKey = root.getId() + levelInfo.getCurrentApKey();
                if (allLog.get(logKey) != null) {
                    IDataEntityProperty property =
                            dataEntityType.findProperty(levelInfo.getCurrentApKey());
                    TreeNode node = new TreeNode(root.getId(), logKey,
                            property.getDisplayName().toString());
                    root.addChild(node);
                    // 递归
                    buildTreeNode(node, levelInfo);
                }
            }
        }
    }

    /**
     * 设置日志
     * 
     * @param fieldNode
     * @param logs
     */
    private void setVerNode(TreeNode fieldNode, List<LogEntryInfo> logs) {
        // 根据当前版本和上一版本设置日志
        if (this.isLastest) {
            // Latest mode reads only the first log, so the list must be non-empty.
            LogEntryInfo log = logs.get(0);
            // An update adds a current leaf and then a previous leaf; an add adds only the current
            // value; a cancel adds only the previous value. The suffixes "after" and "before" keep
            // the sibling ids distinct.
            if (ChangeTypeEnum.UPDATE.getValue().equals(log.getChangetype())) {
                TreeNode verNode0 = new TreeNode(fieldNode.getId(),
                        fieldNode.getId() + log.getVersion() + "after",
                        this.curversionName + " : " + log.getAfterValue());
                TreeNode verNode1 = new TreeNode(fieldNode.getId(),
                        fieldNode.getId() + log.getVersion() + "before",
                        this.lastVersionName + " : " + log.getBeforeValue());
                fieldNode.addChild(verNode0);
                fieldNode.addChild(verNode1);
            }
            if (ChangeTypeEnum.ADDNEW.getValue().equals(log.getChangetype())) {
                TreeNode verNode0 = new TreeNode(fieldNode.getId(),
                        fieldNode.getId() + log.getVersion() + "after",
                        this.curversionName + " : " + log.getAfterValue());
                fieldNode.addChild(verNode0);
            }
            if (ChangeTypeEnum.CANCEL.getValue().equals(log.getChangetype())) {
                TreeNode verNode1 = new TreeNode(fieldNode.getId(),
                        fieldNode.getId() + log.getVersion() + "before",
                        this.lastVersionName + " : " + log.getBeforeValue());
                fieldNode.addChild(verNode1);
            }
        } else {
            // 根据日志顺序设置日志
            for (LogEntryInfo log : logs) {
                // All-versions mode adds one leaf per log in list order, each labelled with its
                // version number and showing only the after value.
                String versionName = String.format(ResManager.loadKDString("第%1$s版", "XlogTreeBuilder_0",
                        "mpscmm-msbd-changemodel", new Object[0]), log.getVersion());
                // The leaf id is the field id plus the version, so two logs with the same version
                // get equal ids.
                TreeNode verNode = new TreeNode(fieldNode.getId(),
                        fieldNode.getId() + log.getVersion(), versionName + " : " + log.getAfterValue());
                fieldNode.addChild(verNode);
            }
        }
    }

    /**
     * 获取所有字段
     * 
     * @param allLog
     */
    private Set<String> getAllFields(Map<String, List<LogEntryInfo>> allLog) {
        // 保持插入顺序的set集合
        Set<String> fields = new LinkedHashSet<>(8);
        // Null or empty logs yield an empty set, which is still passed to getLevelFields.
        if (allLog == null || allLog.size() == 0) {
            return fields;
        }
        // Collects field keys from every log under every key, keeping first-seen order and
        // dropping duplicates.
        for (List<LogEntryInfo> infos : allLog.values()) {
            for (LogEntryInfo info : infos) {
                fields.add(info.getFieldkey());
            }
        }
        return fields;
    }

}
