/*
 * Reads change-log entities, filtered by source bill id (srcbillid) or change bill id (xbillid),
 * to answer several questions about a bill: whether it is mid-change, what its latest logged
 * version is, which fields and entry rows were logged, and who changed each version and when. Each
 * query runs through QueryServiceHelper into a DataSet closed by try-with-resources, and most
 * queries sort newest id first. getLevelFields turns entity metadata into a tree of
 * LevelFieldsInfo nodes, one per entry. getEntryIdSeqMap and getEntryIdSeqMap4XBill walk that tree
 * recursively over a freshly loaded bill to map logged row ids to their row positions. Every
 * method is static and the class holds no fields, so calls share no state.
 */
package kd.mpscmm.msbd.changemodel.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LevelFieldsInfo;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LogEntryInfo;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;

/**
 * <p>日志动态实体的工具类</p>
 *
 */
public class XlogHelper {

    /**
     * 判断原始单是否正在变更中
     *
     * @param pkId
     * @param entityId
     * @return
     */
    public static boolean isBillChanging(Object pkId, final String entityId) {
        // A null pkId or blank entityId returns false without querying. Otherwise both the change
        // model and the revise model are checked, and an open log under either one makes the
        // result true.
        if (pkId != null && !StringUtils.isBlank(entityId)) {
            // 获取单据对应的变更模型
            boolean isChanging = false;
            // 判断单据是否变更中
            DynamicObject changeModel = ChangeModelHelper.getChangeModel4SrcBill(entityId);
            if (changeModel != null && isLogChanging(changeModel, pkId)) {
                isChanging = true;
            }
            // 判断单据是否修订中
            DynamicObject reviseModel = ChangeModelHelper.getChangeModel4Revise(entityId);
            if (reviseModel != null && isLogChanging(reviseModel, pkId)) {
                isChanging = true;
            }
            return isChanging;
        }
        return false;
    }

    /**
     * 判断日志中是否有正在变更的单据
     *
     * @param changeModel
     * @param pkId
     * @return
     */
    private static boolean isLogChanging(DynamicObject changeModel, Object pkId) {
        boolean isChanging = false;
        // Falls back to "plat_xbilllog" when the change model has no xbilllog reference. Otherwise
        // the referenced object's primary key is cast to String and used as the log entity name.
        String XBillLogEntity = "plat_xbilllog";
        if(changeModel.getDynamicObject("xbilllog") != null){
            XBillLogEntity = (String)changeModel.getDynamicObject("xbilllog").getPkValue();
        }
        QFilter q1 = new QFilter("srcbillid", "=", pkId);
        // 将查询到这个日志里的单据版本，倒序排列，存到一个DataSet里
        try (DataSet ds = QueryServiceHelper.queryDataSet(ReviseHelper.class.getName(), XBillLogEntity, "srcbillversion,changestatus ", new QFilter[]{q1}, "id desc", 1)) {
            // Only one row is fetched, ordered by id desc, so only the newest log record decides.
            // A bill with no log rows counts as not changing, and any of REVISING, CHANGING or
            // SUBMIT counts as open.
            if (ds != null && ds.hasNext()) {
                Row row = ds.next();
                // 如果这个日志里最新的一条数据是变更中或者修订中或者提交的，则默认这个单据在变更中
                if (BizChangeStatusEnum.REVISING.getValue().equals(row.getString("changestatus")) || BizChangeStatusEnum.CHANGING.getValue().equals(row.getString("changestatus"))
                        || BizChangeStatusEnum.SUBMIT.getValue().equals(row.getString("changestatus"))) {
                    isChanging = true;
                }
            }
        }
        return isChanging;
    }

    /**
     * 自动变更获取日志最新的版本号
     *
     * @param srcId
     * @param XBillLogEntityKe
     * @return
     */
    public static Map<String, Object> getLatestVersion(Object srcId, final String XBillLogEntityKe) {
        // Passes a null xId, so only srcbillid filters the log.
        return getLatestVersion(srcId,null, XBillLogEntityKe);
    }


    /**
     * 自动变更获取日志最新的版本号
     *
     * @param srcId
     * @param XBillLogEntityKe
     * @return
     */
    public static Map<String, Object> getLatestVersion(Object srcId, Object xId, final String XBillLogEntityKe) {
        // These defaults come back when no log row matches, so a bill that was never changed
        // yields srcbillversion 0 and isNewVersion TRUE.
        Map<String, Object> resMap = new HashMap(4);
        int version = 0;
        Boolean isNewVersion = Boolean.TRUE;
        QFilter q1 = new QFilter("srcbillid", "=", srcId);
        // With an xId the filter narrows further, to log rows written for that one change bill.
        if(xId != null){
            QFilter q2 = new QFilter("xbillid", "=", xId);
            q1 = q1.and(q2);
        }
        // 将查询到这个日志里的单据版本，倒序排列，存到一个DataSet里
        try (DataSet ds = QueryServiceHelper.queryDataSet(ReviseHelper.class.getName(), XBillLogEntityKe, "id,srcbillversion,changestatus ", new QFilter[]{q1}, "id desc", 1)) {
            if (ds != null && ds.hasNext()) {
                try {
                    Row row = ds.next();
                    String status = row.getString("changestatus");
                    // Only the newest row (id desc, limit 1) is read. An open status sets
                    // isNewVersion to FALSE, meaning that version still has a change in progress.
                    if (BizChangeStatusEnum.REVISING.getValue().equals(status) || BizChangeStatusEnum.CHANGING.getValue().equals(status)
                            || BizChangeStatusEnum.SUBMIT.getValue().equals(status)) {
                        isNewVersion = Boolean.FALSE;
                    }
                    // Any exception thrown while reading this row is rethrown as KDBizException
                    // with the version-format message. This includes a null version being unboxed
                    // into int.
                    version = row.getInteger("srcbillversion");
                } catch (Exception e) {
                    throw new KDBizException(ResManager.loadKDString("“版本号”字段格式不正确，请修改。", "ReviseHelper_4", "mpscmm-msbd-changemodel", new Object[0]));
                }
            }
        }
        resMap.put("srcbillversion", version);
        resMap.put("isNewVersion", isNewVersion);
        return resMap;
    }

    /**
     * 获取指定单据ids的日志版本，并返回每个id的最新版本
     * @param ids
     * @param XBillLogEntityKe
     * @return
     */
    public static Map<Long,Integer> getLatestVersions(List ids, final String XBillLogEntityKe){
        // Maps each srcbillid to its highest logged version. Ids with no log rows are absent from
        // the result.
        Map<Long,Integer> resMap = new HashMap(4);
        QFilter q1 = new QFilter("srcbillid", "in", ids);
        // 将查询到这个日志里的单据版本存到一个DataSet里
        try (DataSet ds = QueryServiceHelper.queryDataSet(ReviseHelper.class.getName(), XBillLogEntityKe, "id,srcbillid,srcbillversion ", new QFilter[]{q1}, null)) {
            // No sort order is requested, so the maximum is kept by comparison: rows (7,2), (7,5),
            // (7,3) leave 7 mapped to 5. A stored null is replaced by the next row for that id,
            // because get returns null for it just as for a missing key. A null version arriving
            // later is ignored.
            for (Row row:ds) {
                Long srcbillid = row.getLong("srcbillid");
                Integer srcBillVersion = row.getInteger("srcbillversion");
                Integer version = resMap.get(srcbillid);
                if(version == null){
                    resMap.put(srcbillid,srcBillVersion);
                }else{
                    if(srcBillVersion != null && version < srcBillVersion) {
                        resMap.put(srcbillid,srcBillVersion);
                    }
                }
            }
        }
        return resMap;
    }


    /**
     * 获取单据ID对应的修改日志
     *
     * @param srcId
     * @param xlogEntityId
     * @return
     */
    public static Map<String, List<LogEntryInfo>> getXLogsById(Object srcId, final String xlogEntityId,Boolean isLatest) {
        // Passes a null xId, so isLatest alone decides whether the query is limited to the latest
        // version.
        return getXLogsById(srcId, null, xlogEntityId,isLatest);
    }

    /**
     * 获取单据ID对应的修改日志
     *
     * @param srcId
     * @param xlogEntityId
     * @return
     */
    public static Map<String, List<LogEntryInfo>> getXBillLogsById(Object srcId, Object xId,
                                                                final String xlogEntityId) {
        // Passes a null isLatest, so when xId is also null every logged version is read.
        return getXLogsById(srcId, xId, xlogEntityId, null);
    }


    /**
     * 获取单据ID对应的修改日志
     * @param srcId
     * @param xId
     * @param xlogEntityId
     * @param isLatest
     * @return
     */
    public static Map<String, List<LogEntryInfo>> getXLogsById(Object srcId, Object xId, final String xlogEntityId,Boolean isLatest) {
        // 初始化过滤条件
        QFilter q;
        q = new QFilter("srcbillid", "=", srcId);
        // An xId pins the query to one change bill, and isLatest is then ignored. Without an xId,
        // isLatest TRUE adds a filter for the version that getLatestVersion reports.
        if(xId != null) {
            QFilter q1 = new QFilter("xbillid", "=", xId);
            q = q.and(q1);
        } else {
            if(Boolean.TRUE.equals(isLatest)){
                Map<String, Object> latestVersion = getLatestVersion(srcId,  xlogEntityId);
                if (latestVersion != null) {
                    // When no log rows exist, getLatestVersion reports version 0, so the filter
                    // then matches version 0.
                    Integer version = (Integer) latestVersion.get("srcbillversion");
                    QFilter q1;
                    // For these two log entities the version is compared as text, so version 3
                    // becomes "3". Every other log entity compares the Integer value.
                    if("pm_xpurplanbilllog".equals(xlogEntityId) || "pm_xpurapplybilllog".equals(xlogEntityId)){
                        q1 = new QFilter("srcbillversion", "=", String.valueOf(version));
                    }else{
                        q1 = new QFilter("srcbillversion", "=", version);
                    }
                    q = q.and(q1);
                }
            }
        }
        // 初始化结果集
        Map<String, List<LogEntryInfo>> alllog = new LinkedHashMap<>(8);
        // 将查询到的日志按字段或者分录的key为分组，处理成按明细行分组的数据
        try (DataSet ds = QueryServiceHelper.queryDataSet(XlogHelper.class.getName(), xlogEntityId, getXlogSelectFields(), new QFilter[]{q}, "id desc")) {
            if (ds != null) {
                for (Row row : ds) {
                    // The version label is the logged srcbillversion plus one, so a row logged
                    // against version 2 carries "3".
                    LogEntryInfo logInfo = new LogEntryInfo(row.getString("rowid"), row.getString("parentid"), row.getString("entrykey"), row.getString("fieldkey"), row.getString("beforevalue"), row.getString("aftervalue"), row.getString("changetype"), String.valueOf(row.getInteger("srcbillversion") + 1));
                    // 判断当前数据是否为分录数据
                    if ("0".equals(logInfo.getParentid())) {
                        // 表头字段数据
                        if (logInfo.getFieldkey() != null) {
                            List<LogEntryInfo> logEntryInfos = alllog.computeIfAbsent(logInfo.getFieldkey(), k -> new ArrayList<>());
                            logEntryInfos.add(logInfo);
                        }
                    } else {
                        // 分录字段数据
                        if (logInfo.getParentid() == null && logInfo.getEntryKey() == null) {
                            // Rows with neither a parentid nor an entrykey are skipped. If only
                            // one of them is null, string concatenation puts the text "null" into
                            // the group key.
                            continue;
                        }
                        // Entry rows are grouped by parentid followed by entrykey, so parentid
                        // "1001" with entrykey "e1" gives the key "1001e1". The LinkedHashMap
                        // keeps groups in the order they first appear, which is newest id first.
                        List<LogEntryInfo> logEntryInfos = alllog.computeIfAbsent(logInfo.getParentid() + logInfo.getEntryKey(), k -> new ArrayList<>());
                        // 不止一层分录，此处结构需对应调整，原结构为外层分录parentid 和内层entrykey组合作为key，固定长度，当前分录分级未超过2层
                        logEntryInfos.add(logInfo);
                    }
                }
            }
        }
        return alllog;
    }

    /**
     * 获取Log中记录的字段集合，不用动态读取实体，提升效率
     *
     * @param srcId
     * @param xlogEntity
     * @param isAllVer
     * @return
     */
    public static Map<String, Map<String, List<String>>> getLogFieldsMap(Object srcId, final String xlogEntity, Boolean isAllVer) {
        // Passes a null xId, so isAllVer decides whether only the latest version is read.
        return getLogFieldsMap(srcId,null,xlogEntity,isAllVer);
    }

    /**
     * 获取Log中记录的字段集合，不用动态读取实体，提升效率
     *
     * @param srcId
     * @param xId
     * @param xlogEntity
     * @return
     */
    public static Map<String, Map<String, List<String>>> getXBillLogFieldsMap(Object srcId, Object xId, final String xlogEntity) {
        // Passes a null isAllVer. When xId is also null, this reads only the latest version, which
        // is the opposite of getXBillLogsById's default.
        return getLogFieldsMap(srcId, xId, xlogEntity,null);
    }

    /**
     * 获取Log中记录的字段集合，不用动态读取实体，提升效率
     * @param srcId
     * @param xId
     * @param xlogEntity
     * @return
     */
    public static Map<String, Map<String, List<String>>> getLogFieldsMap(Object srcId, Object xId, final String xlogEntity,Boolean isAllVer) {
        // 分录key（头部分录为HEAD） - （分录id -字段key）
        Map<String, Map<String, List<String>>> logFieldsMap = new HashMap<>(8);
        QFilter q1 = new QFilter("srcbillid", "=", srcId);
        if(xId != null){
            QFilter q2 = new QFilter("xbillid", "=", xId);
            q1 = q1.and(q2);
        } else {
            // Unless isAllVer is TRUE, only the latest logged version is read. A null isAllVer
            // counts as false here.
            if(!Boolean.TRUE.equals(isAllVer)){
                Map<String, Object> latestVersionMap = getLatestVersion(srcId,  xlogEntity);
                Object srcBillVersion = latestVersionMap.get("srcbillversion");
                QFilter q2;
                if(("pm_xpurplanbilllog").equals(xlogEntity) || ("pm_xpurapplybilllog").equals(xlogEntity)){
                    // The same rule as in getXLogsById applies: these two log entities compare the
                    // version as text.
                    q2 = new QFilter("srcbillversion", "=", String.valueOf(srcBillVersion));
                }else{
                    q2 = new QFilter("srcbillversion", "=", srcBillVersion);
                }
                q1 = q1.and(q2);
            }
        }

        //只用查询出字段key，避免查询大分录数据
        try (DataSet ds = QueryServiceHelper.queryDataSet(XlogHelper.class.getName(), xlogEntity, "entryentity.rowid rowid,entryentity.entrykey entrykey," + "entryentity.fieldkey fieldkey", new QFilter[]{q1}, null)) {
            // Returns the empty map when no row matches.
            if (ds == null || !ds.hasNext()) {
                return logFieldsMap;
            }
            for (Row row : ds) {
                // The result is shaped as entry key, then row id, then a list of field keys. An
                // empty entrykey is stored as "HEAD" and an empty rowid as "0", so a header field
                // qty lands under HEAD, then 0, then [qty]. The list keeps duplicate field keys.
                String entrykey = StringUtils.isEmpty(row.getString("entrykey")) ? "HEAD" : row.getString("entrykey");
                Map<String, List<String>> entryMap = logFieldsMap.computeIfAbsent(entrykey, k -> new HashMap<>());

                String rowid = StringUtils.isEmpty(row.getString("rowid")) ? "0" : row.getString("rowid");
                List<String> fieldList = entryMap.computeIfAbsent(rowid, k -> new ArrayList<>());
                fieldList.add(row.getString("fieldkey"));
            }
        }
        return logFieldsMap;
    }

    /**
     * 获取所有字段名称
     *
     * @param id
     * @param xlogEntityId
     * @return
     */
    public static LinkedHashSet<String> getAllLogFields(Object id, String xlogEntityId) {
        // 初始化过滤条件
        QFilter q;
        // Only srcbillid filters, so fields from every version and every change bill are
        // collected. The LinkedHashSet drops duplicates and keeps first-seen order under id desc.
        // Blank keys are skipped.
        q = new QFilter("srcbillid", "=", id);
        LinkedHashSet<String> fields = new LinkedHashSet<>(8);
        // 收集日志中记录的字段key
        try (DataSet ds = QueryServiceHelper.queryDataSet(XlogHelper.class.getName(), xlogEntityId, "entryentity.fieldkey fieldkey", new QFilter[]{q}, "id desc")) {
            if (ds != null) {
                for (Row row : ds) {
                    if (StringUtils.isNotBlank(row.getString("fieldkey"))) {
                        fields.add(row.getString("fieldkey"));
                    }
                }
            }
        }
        return fields;
    }

    /**
     * 获取分录层级字段信息
     *
     * @param entityId
     * @param canLogFields
     * @return
     */
    public static LevelFieldsInfo getLevelFields(String entityId, Set<String> canLogFields) {
        // levelMap holds one node per entity name reached by a field. A null or empty field set
        // returns an empty LevelFieldsInfo.
        Map<String, LevelFieldsInfo> levelMap = new HashMap<>(8);
        LevelFieldsInfo levelFields = new LevelFieldsInfo();
        if (canLogFields == null || canLogFields.size() == 0) {
            return levelFields;
        }
        IDataEntityType currentEntity;
        IDataEntityProperty property;
        // 获取原始单所有字段
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        for (String field : canLogFields) {
            // Field names that the main entity's metadata cannot resolve are ignored, as are
            // properties with no parent entity.
            if (StringUtils.isNotBlank(field) && mainEntityType.findProperty(field) != null) {
                property = mainEntityType.findProperty(field);
                // 获取字段属性实体
                currentEntity = property.getParent();
                // 判断是否在分录内
                if (currentEntity == null) {
                    continue;
                }
                // 对每一层分录进行遍历
                LevelFieldsInfo level = levelMap.computeIfAbsent(currentEntity.getName(), k -> new LevelFieldsInfo());

                if (level.getCurrentApKey() == null) {
                    level.setCurrentApKey(currentEntity.getName());
                }
                if (currentEntity.getParent() != null && level.getParentApKey() == null) {
                    level.setParentApKey(currentEntity.getParent().getName());
                }
                level.getFields().add(field);
                // 判断当前层级的父层级是否已经记录
                if (currentEntity.getParent() == null || levelMap.get(currentEntity.getParent().getName()) != null) {
                    continue;
                }
                // Climbs from the owning entity towards the root, creating a node for each
                // ancestor not yet recorded and stopping at the first recorded one. For a field on
                // subentry S under entry E under bill B, with nothing recorded, this creates E
                // (parent key B) and then B (no parent key).
                while (currentEntity.getParent() != null && levelMap.get(currentEntity.getParent().getName()) == null) {
                    currentEntity = currentEntity.getParent();
                    LevelFieldsInfo parentLevel = levelMap.computeIfAbsent(currentEntity.getName(), k -> new LevelFieldsInfo());
                    parentLevel.setCurrentApKey(currentEntity.getName());
                    if (currentEntity.getParent() != null && parentLevel.getParentApKey() == null) {
                        parentLevel.setParentApKey(currentEntity.getParent().getName());
                    }
                }
            }
        }
        // 给每个分录设置下级分录
        for (LevelFieldsInfo level : levelMap.values()) {
            String parentKey = level.getParentApKey();
            if (parentKey != null) {
                LevelFieldsInfo parentLevel = levelMap.get(parentKey);
                parentLevel.getNextLeves().add(level);
            }
        }
        // The root node is returned only when its entity name equals entityId. Otherwise the empty
        // default is returned.
        return levelMap.getOrDefault(entityId, levelFields);
    }

    /**
     * 获取日志中记录的分录行id对应的行序号
     *
     * @param bill
     * @return
     */
    public static Map<String, Integer> getEntryIdSeqMap(DynamicObject bill) {
        // A null bill returns null, whereas getEntryIdSeqMap4XBill returns an empty map in the
        // same case.
        if (bill == null) {
            return null;
        }
        // The bill is reloaded from the database by primary key and entity name, and only the
        // reloaded object is used from here on.
        bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDynamicObjectType().getName());
        // 获取动态实体
        String xlogEntityId = ChangeModelHelper.getXlogEntityId(bill.getDataEntityType().getName());
        // The fields logged across all versions decide which entries get walked. The row ids from
        // all log rows decide which rows receive a position.
        LinkedHashSet<String> allFields = getAllLogFields(bill.getPkValue(), xlogEntityId);
        // 获取层级字段
        LevelFieldsInfo levelFields = XlogHelper.getLevelFields(bill.getDataEntityType().getName(), allFields);
        // 初始化过滤条件
        QFilter q = new QFilter("srcbillid", "=", bill.getPkValue());
        Set<String> rowids = new HashSet<>(8);
        // 收集日志中记录的分录行id
        try (DataSet ds = QueryServiceHelper.queryDataSet(XlogHelper.class.getName(), xlogEntityId, "entryentity.rowid rowid", new QFilter[]{q}, "id desc")) {
            if (ds != null) {
                for (Row row : ds) {
                    if (StringUtils.isNotBlank(row.getString("rowid"))) {
                        rowids.add(row.getString("rowid"));
                    }
                }
            }
        }
        // Keys are row ids as strings. Values are 1-based positions within the row's own entry
        // collection.
        Map<String, Integer> IdSeqMap = new HashMap<>(8);
        // 遍历当前单据的信息为每行分录确定序号
        for (LevelFieldsInfo level : levelFields.getNextLeves()) {
            getIdSeqMap(bill, level, rowids, IdSeqMap);
        }
        return IdSeqMap;
    }

    /**
     * 逐条获取单据的日志版本信息
     *
     * @param pkId
     * @param entityId
     * @return
     */
    public static Map<String, Map<String, Object>> getChangeVersionInfo(Object pkId, String entityId) {
        String xlogEntityId = ChangeModelHelper.getXlogEntityId(entityId);
        Map<String, Map<String, Object>> versionMap = new LinkedHashMap<>(8);
        // 初始化过滤条件
        QFilter q = new QFilter("srcbillid", "=", pkId);
        // 按版本汇总变更人、变更时间和变更状态
        try (DataSet ds = QueryServiceHelper.queryDataSet(XlogHelper.class.getName(), xlogEntityId, "srcbillversion,creator,biztime,changestatus", new QFilter[]{q}, "id desc")) {
            if (ds != null) {
                for (Row row : ds) {
                    Integer srcbillversion = row.getInteger("srcbillversion");
                    Date changeDate = row.getDate("biztime");
                    Long changer = row.getLong("creator");
                    String changestatus = row.getString("changestatus");
                    // Versions are keyed as srcbillversion plus one, so a logged version 0 becomes
                    // "1". Rows arrive newest id first and later rows overwrite the same key, so
                    // the oldest log row of each version supplies the final biztime, creator and
                    // changestatus.
                    Map<String, Object> map = versionMap.computeIfAbsent(String.valueOf(srcbillversion + 1), k -> new HashMap<>(8));
                    map.put("biztime", changeDate);
                    map.put("creator", changer);
                    map.put("changestatus", changestatus);
                }
            }
        }
        return versionMap;
    }

    /**
     * Cuts the value to at most 2000 characters, so a 2500-character string keeps its first 2000.
     * Null and shorter values are returned unchanged.
     */
    public static String subStringValue(String value) {
        if (value != null && value.length() > 2000) {
            value = value.substring(0, 2000);
        }
        return value;
    }

    /**
     * For each row of the level's collection, records the row's position if its primary key is in
     * rowids, then recurses into each child level using that row as the parent. Sub-entry
     * positions therefore restart at 1 under every parent row. Unlogged rows still advance the
     * count, so a logged third row gets 3.
     */
    private static void getIdSeqMap(DynamicObject bill, LevelFieldsInfo level, Set<String> rowids, Map<String, Integer> idSeqMap) {
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(level.getCurrentApKey());
        String entryName = entrys.getDynamicObjectType().getName();
        int i = 1;
        List<LevelFieldsInfo> nextLeves = level.getNextLeves();
        for (DynamicObject entry : entrys) {
            if (rowids.contains(String.valueOf(entry.getPkValue()))) {
                idSeqMap.put(String.valueOf(entry.getPkValue()), i);
            }
            if (nextLeves != null) {
                for (LevelFieldsInfo nextLevel : nextLeves) {
                    getIdSeqMap(entry, nextLevel, rowids, idSeqMap);
                }
            }
            i++;
        }
    }

    /**
     * 获取所有字段名称
     * @param id
     * @param xlogEntityId
     * @return
     */
    public static LinkedHashSet<String> getAllLogFields4XBill(Object id, String xlogEntityId) {
        // 初始化过滤条件
        QFilter q;
        // Same collection as getAllLogFields, but filtered by xbillid, so only fields logged for
        // this change bill are gathered.
        q = new QFilter("xbillid", "=", id);
        LinkedHashSet<String> fields = new LinkedHashSet<>(8);
        // 收集日志中记录的字段key
        try (DataSet ds = QueryServiceHelper.queryDataSet(XlogHelper.class.getName(), xlogEntityId, "entryentity.fieldkey fieldkey", new QFilter[]{q}, "id desc")) {
            if (ds != null) {
                for (Row row : ds) {
                    if (StringUtils.isNotBlank(row.getString("fieldkey"))) {
                        fields.add(row.getString("fieldkey"));
                    }
                }
            }
        }
        return fields;
    }

    /**
     * 获取日志中记录的分录源行id对应的行序号
     *
     * @param bill
     * @param entryAndOp
     * @return
     */
    public static Map<String, Integer> getEntryIdSeqMap4XBill(DynamicObject bill, Map<String, Map<String, String>> entryAndOp) {
        // A null bill returns an empty map.
        Map<String, Integer> IdSeqMap = new HashMap<>(8);
        if (bill == null) {
            return IdSeqMap;
        }
        bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDynamicObjectType().getName());

        // The change model is found from the change bill's entity name, and the log entity is
        // derived from that model.
        DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(bill.getDynamicObjectType().getName());

        // 获取动态实体
        String xlogEntityId = ChangeModelHelper.getXlogEntityId(changeModel);
        LinkedHashSet<String> allFields = getAllLogFields4XBill(bill.getPkValue(), xlogEntityId);
        // 获取层级字段
        LevelFieldsInfo levelFields = XlogHelper.getLevelFields(bill.getDataEntityType().getName(), allFields);
        // 初始化过滤条件
        QFilter q = new QFilter("xbillid", "=", bill.getPkValue());
        Set<String> rowids = new HashSet<>(8);
        // 收集日志中记录的分录行id
        try (DataSet ds = QueryServiceHelper.queryDataSet(XlogHelper.class.getName(), xlogEntityId, "entryentity.rowid rowid", new QFilter[]{q}, "id desc")) {
            if (ds != null) {
                for (Row row : ds) {
                    if (StringUtils.isNotBlank(row.getString("rowid"))) {
                        rowids.add(row.getString("rowid"));
                    }
                }
            }
        }

        // A null entryAndOp returns an empty map, but only after the log queries above have
        // already run.
        if (entryAndOp == null) {
            return IdSeqMap;
        }

        // 遍历当前单据的信息为每行分录确定序号
        for (LevelFieldsInfo level : levelFields.getNextLeves()) {
            getIdSeqMap4XBill(bill, level, rowids, IdSeqMap, entryAndOp);
        }
        return IdSeqMap;
    }

    /**
     * Works like getIdSeqMap, except that rows are matched through the field named by
     * entryAndOp[entryName]["srcid"], which holds each row's source-row id, and that value is the
     * map key. entryAndOp must contain every walked entry name, or map is null and the get call
     * throws.
     */
    private static void getIdSeqMap4XBill(DynamicObject bill, LevelFieldsInfo level, Set<String> rowids, Map<String, Integer> idSeqMap, Map<String, Map<String, String>> entryAndOp) {
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(level.getCurrentApKey());
        String entryName = entrys.getDynamicObjectType().getName();
        // 获取原始单分录下的中间表字段信息
        Map<String, String> map = entryAndOp.get(entryName);
        String entrySrcIdField = map.get("srcid");
        int i = 1;
        List<LevelFieldsInfo> nextLeves = level.getNextLeves();
        for (DynamicObject entry : entrys) {
            if (rowids.contains(String.valueOf(entry.get(entrySrcIdField)))) {
                idSeqMap.put(String.valueOf(entry.get(entrySrcIdField)), i);
            }
            if (nextLeves != null) {
                for (LevelFieldsInfo nextLevel : nextLeves) {
                    getIdSeqMap4XBill(entry, nextLevel, rowids, idSeqMap, entryAndOp);
                }
            }
            i++;
        }
    }

    /**
     * Selects the log header's version plus each entryentity sub-row's fields. Each field is
     * aliased without its prefix so rows can be read by plain names.
     */
    private static String getXlogSelectFields() {
        return "srcbillversion,entryentity.rowid rowid,entryentity.parentid parentid," + "entryentity.entrykey entrykey,entryentity.fieldkey fieldkey,"
                + "entryentity.beforevalue beforevalue,entryentity.aftervalue aftervalue," + "entryentity.changetype changetype";
    }

}
