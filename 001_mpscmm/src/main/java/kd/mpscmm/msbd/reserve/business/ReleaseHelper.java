/*
 * Releases reserved stock, either from given reserve records or from whole demand bills. The
 * record path checks amounts against stored values, deletes the records, writes release logs,
 * reduces balances for non-predicted records and saves release records. The bill path runs in its
 * own transaction and has several steps. It clears or checks earlier release records, then filters
 * the bills by release configuration and drops bills marked for material replacement. It checks
 * that the bill-to-balance mapping has a base quantity, assigns bills to enabled release rules by
 * filter formula, and then hands the matched records to ReserveRecordHandler to release
 * quantities.
 */
package kd.mpscmm.msbd.reserve.business;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.business.helper.ReserveOpLogHelper;
import kd.mpscmm.msbd.reserve.business.record.BalanceHelper;
import kd.mpscmm.msbd.reserve.business.record.RecordReleaseModle;
import kd.mpscmm.msbd.reserve.business.record.ReleaseRecordHelper;
import kd.mpscmm.msbd.reserve.business.record.ReserveRecordHelper;
import kd.mpscmm.msbd.reserve.business.strategy.engine.parser.FilterParser;
import kd.mpscmm.msbd.reserve.mservice.ReserveService;

/**
 * @description 预留释放相关操作
 */
public class ReleaseHelper {

    private static final Log logger = LogFactory.getLog(ReleaseHelper.class);

    private ReleaseHelper() {
    }

    /**
     * 根据预留记录解除预留：删除预留记录，创建释放日志，非预测记录反向减少可用量，并保存释放记录
     */
    public static void removeReserveByReserveRecord(List<DynamicObject> reserveRecordList) {
        // 校验是否超额度解除
        checkOverRemove(reserveRecordList);
        // 1-更新预留信息
        // 1.1 删除预留记录
        ReserveRecordHelper.removeReserveRecord(reserveRecordList);
        // 1.2 非预测的预留记录，需要减少可用量
        List<DynamicObject> balReserveRecords = new ArrayList<>();
        // Only records whose ispredict flag is false go into the balance update, while every
        // record still gets a log entry and a release record.
        for (DynamicObject record : reserveRecordList) {
            if (!record.getBoolean("ispredict")) {
                balReserveRecords.add(record);
            }
        }
        // 1.3 更新预留日志 创建释放日志
        ReserveOpLogHelper.createNewLogByRecord(reserveRecordList, true);


        // 2-更新可用量
        BalanceHelper.removeReservedBalance(balReserveRecords);

        // 3-保存释放预留记录
        ReleaseRecordHelper.createByReserveRecord(reserveRecordList, false);

    }

    /**
     * 校验是否超额度解除预留记录，如果超额度提示不能超额度解除，否则会产生负数。
     * @param reserveRecordList
     */
    private static void checkOverRemove(List<DynamicObject> reserveRecordList) {
        // 查询当前预留记录的剩余数量
        Object[] ids = new Object[reserveRecordList.size()];
        // Gathers the primary keys so the current stored quantities of all records can be fetched
        // in one cached query.
        for (int i = 0; i < reserveRecordList.size(); i++) {
            ids[i] = reserveRecordList.get(i).getPkValue();
        }
        QFilter filter = new QFilter("id", "in", ids);
        String selectProperties = "base_qty, qty, qty2nd";
        Map<Object, DynamicObject> values =
            BusinessDataServiceHelper.loadFromCache("msmod_reserve_record", selectProperties,
                filter.toArray());
        // A record with no stored counterpart is skipped. The first over-release found throws, so
        // nothing has been deleted yet when this fails.
        reserveRecordList.forEach(recordForRemove -> {
            DynamicObject recordInDB = values.get(recordForRemove.getPkValue());
            // 判断是否超额度解除
            if (recordInDB != null && isOverRemove(recordInDB, recordForRemove)) {
                throw new KDBizException(
                    ResManager.loadKDString("不能超额度解除预留，否则会产生负数。", "ReleaseHelper_0", "mpscmm-mscommon-reserve", new Object[0]));
            }
        });

    }

    /**
     * Returns true if any of the three stored quantities is smaller than the amount being removed.
     * For example, a stored base_qty of 5 and a requested base_qty of 8 compare as -1, so the
     * method returns true and the removal is refused.
     */
    private static boolean isOverRemove(final DynamicObject recordInDB, final DynamicObject recordForRemove) {
        // record中的当前剩余数量，小于传入的预留记录中的数量，则出错
        int baseQty = recordInDB.getBigDecimal("base_qty")
            .compareTo(recordForRemove.getBigDecimal("base_qty"));
        if (baseQty < 0) {
            return true;
        }
        int qty = recordInDB.getBigDecimal("qty")
            .compareTo(recordForRemove.getBigDecimal("qty"));
        if (qty < 0) {
            return true;
        }
        int qty2end = recordInDB.getBigDecimal("qty2nd")
            .compareTo(recordForRemove.getBigDecimal("qty2nd"));
        if (qty2end < 0) {
            return true;
        }
        return false;
    }

    /**
     * ids and entryIds are JSON arrays of longs. Errors inside the transaction are caught and
     * turned into a failed result with a combined message, and the transaction is rolled back.
     */
    public static OperationResult reserveReleaseByBill(String billName, String ids, String releaseType,
        String releaseReserved, String opName, boolean canRepeatable, String entryIds) {
        OperationResult result = new OperationResult();
        // An empty ids string means no bill was selected, so the method fails before any
        // transaction is opened.
        if (ids.length() < 1) {
            result.setSuccess(false);
            result.setMessage(
                ResManager.loadKDString("预留释放操作失败：没有选择单据。", "ReserveService_3", "mpscmm-mscommon-reserve",
                    new Object[0]));
            return result;
        }
        // The transaction is a new one, so a rollback here undoes only this release and never an
        // outer transaction.
        try (TXHandle tx = TX.requiresNew("MpsReserveService-release")) {
            try {
                Long[] idArr = JSON.parseObject(ids, Long[].class);
                Long[] entryArr = null;
                List<Object> entryIdList = null;
                if (entryIds != null) {
                    entryArr = JSON.parseObject(entryIds, Long[].class);
                    entryIdList = Arrays.asList(entryArr);
                }
                // step1:是否可重复释放
                // 1.1- 如果可重复，先删除该单据对应的释放记录
                QFilter releaseFilter = new QFilter("billid", "in", idArr);
                releaseFilter = releaseFilter.and("deletestatus", "!=", "1");
                // In repeatable mode, earlier release records for these bills are deleted, or only
                // those for the given entries if entry ids were passed, so the release can be
                // recorded again.
                if (canRepeatable) {
                    if (entryIdList != null) {
                        releaseFilter = releaseFilter.and("entryid", "in", entryIdList);
                    }
                    DeleteServiceHelper.delete("msmod_release_record", releaseFilter.toArray());
                } else {
                    // 1.2- 如果不可重复释放，先判断是否已经释放过
                    boolean exists = QueryServiceHelper.exists("msmod_release_record", releaseFilter.toArray());
                    // In non-repeatable mode, a bill that already has a non-deleted release record
                    // stops the whole call. The result is returned without being marked failed,
                    // and nothing has been written.
                    if (exists) {
                        return result;
                    }
                }
                // step 2 校验可释放单据
                List<DynamicObject> realReleaseBillList = getValidateReleaseBillList(billName, releaseReserved, opName,
                    idArr, canRepeatable);
                // No bill passed the filters, so there is nothing to release and the result is
                // returned as it is.
                if (realReleaseBillList.size() == 0) {
                    return result;
                }
                // step 3 校验释放配置[单据-可用量映射]
                if (!checkReleaseCfg(billName, result)) {
                    // Rolling back here also undoes the deletion of release records done in
                    // repeatable mode, since that deletion ran in the same transaction.
                    tx.markRollback();
                    return result;
                }
                List<DynamicObject> matchReleaseRecord = new ArrayList<>(8);
                logger.info("reserveReleaseByBill===开始查询预留释放规则");
                // 查询配置的释放规则
                QFilter fs = new QFilter("release_bill", "=", billName);
                fs.and("enable", "=", "1");
                Map<Object, DynamicObject> releaseRuleMap =
                    BusinessDataServiceHelper.loadFromCache("msmod_release_rule", fs.toArray());
                // Without any enabled rule for this bill type, all valid bills are matched
                // together and no rule-entry data is passed on.
                if (releaseRuleMap == null || releaseRuleMap.size() == 0) { // 不按规则过滤单据
                    List<Object> realIdList = new ArrayList<>(realReleaseBillList.size());
                    // 获取真正能够释放的单据id集合
                    for (DynamicObject releaseBill : realReleaseBillList) {
                        realIdList.add(releaseBill.getPkValue());
                    }
                    // 查找单据上的可释放量
                    matchReleaseRecord = matchReleaseRecord(billName, releaseType, entryIdList, null, realIdList);
                } else { // 按规则过滤单据
                    // Each bill is assigned to at most one rule, and matching runs once per rule
                    // with that rule's bill ids. Bills that match no rule are left out.
                    Map<Object, List<Object>> ruleBillListMap = getValidateReleaseIdListMap(realReleaseBillList,
                        releaseRuleMap);
                    for (Map.Entry<Object, List<Object>> entry : ruleBillListMap.entrySet()) {
                        Object ruleId = entry.getKey();
                        matchReleaseRecord.addAll(
                            matchReleaseRecord(billName, releaseType, entryIdList, releaseRuleMap.get(ruleId),
                                entry.getValue()));
                    }

                }
                if (matchReleaseRecord.size() != 0) {
                    // Stores the operation type in the thread cache before the release runs, so
                    // code later in this thread can tell that this is a release.
                    ThreadCache.put("ReserveOpType", "release"); // 预留传入参数的置入缓存
                    // 释放
                    ReserveRecordHandler.reserveReleaseQty(matchReleaseRecord);
                } else {
                    logger.info("reserveReleaseByBill===没有匹配到可释放的预留记录");
                }
            } catch (Exception e) {
                tx.markRollback();
                result.setSuccess(false);
                result.setMessage(getMsgReleaseServiceFailOp() + e.getMessage() + getMsgGetCheckRuleConfig());
                logger.error(e);
            }
        }
        return result;
    }

    /**
     * 查找匹配的预留记录并且设置可释放量
     *
     * @param billName
     * @param releaseType
     * @param entryIdList
     * @param releaseRule
     * @param realIdList
     * @return
     */
    private static List<DynamicObject> matchReleaseRecord(String billName, String releaseType, List<Object> entryIdList,
        DynamicObject releaseRule, List<Object> realIdList) {
        // Loads the rule's entries (release type and priority) only when a rule is given, then
        // lets RecordReleaseModle pick the matching reserve records. A releaseType of "trans" uses
        // the transfer matching, and any other value uses normal matching.
        List<DynamicObject> matchReleaseRecord = new ArrayList<>(8);
        DataSet releaseRuleDataSet = null;
        // 查询释放规则分录
        if (releaseRule != null) {
            Object pkValue = releaseRule.getPkValue();
            QFilter qFilter = new QFilter("id", "=", pkValue);
            // 获取分录内容：释放类型、优先级
            releaseRuleDataSet = QueryServiceHelper.queryDataSet(ReserveService.class.getName(),
                "msmod_release_rule",
                "entryentity.releasetype as releasetype,entryentity.priority as priority",
                qFilter.toArray(), null);
        }
        RecordReleaseModle releaseModel = RecordReleaseModle.getInstance(billName, realIdList, releaseRule, entryIdList);
        if ("trans".equals(releaseType)) {
            matchReleaseRecord = releaseModel.matchTransReleaseRecord(releaseRuleDataSet);
        } else {
            matchReleaseRecord = releaseModel.matchReleaseRecord(releaseRuleDataSet);
        }
        return matchReleaseRecord;
    }

    /**
     * 获取可释放的单据对象
     *
     * @param billName
     * @param releaseReserved
     * @param opName
     * @param idArr
     * @param canRepeatable
     * @return
     */
    private static List<DynamicObject> getValidateReleaseBillList(String billName, String releaseReserved, String opName,
        Long[] idArr, boolean canRepeatable) {
        // Builds a select list of all header properties, skipping entry collections, so the bills
        // load without their entry rows.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billName);
        StringBuilder selFieldSb = new StringBuilder();
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        for (IDataEntityProperty po : properties) {
            if (po instanceof EntryProp) {
                continue; // 仅加载属性
            }
            if (selFieldSb.length() > 0) {
                selFieldSb.append(",");
            }
            selFieldSb.append(po.getName());
        }
        QFilter qFilter = new QFilter("id", "in", idArr);
        DynamicObject[] releaseBillArray =
            BusinessDataServiceHelper.load(billName, selFieldSb.toString(), qFilter.toArray());
        // 不可重复释放且指定了操作时，按释放配置过滤可释放的单据
        DynamicObject[] validateReleaseBillArray = null;
        // The release configuration filter for releaseReserved and opName is applied only when
        // repeats are not allowed and an operation name is given. Otherwise all loaded bills
        // remain candidates.
        if (!canRepeatable && opName != null) {
            validateReleaseBillArray =
                ReserveServiceCfgFilterHelper.canReserveBillIdDynamic(releaseReserved, billName, releaseBillArray,
                    opName);
        } else {
            validateReleaseBillArray = releaseBillArray;
        }
        // An empty filtered array ends the method early with an empty list.
        if (validateReleaseBillArray != null && validateReleaseBillArray.length == 0) {
            return new ArrayList<>(0);
        }
        // 排除物料替代配置中的替代单据
        List<DynamicObject> realReleaseBillList = new ArrayList<>(8);
        // Bills that pass the "ReserveReplace" configuration filter are removed by id. For
        // example, if bills 1, 2 and 3 are valid and the replacement filter returns bill 2, the
        // method returns bills 1 and 3.
        DynamicObject[] validateTransBillArray =
            ReserveServiceCfgFilterHelper.canReserveBillIdDynamic("ReserveReplace", billName, validateReleaseBillArray,
                opName);
        if (validateReleaseBillArray == null) {
            return new ArrayList<>(0);
        }
        if (validateTransBillArray.length > 0) {
            for (DynamicObject release : validateReleaseBillArray) {
                boolean isFind = false;
                for (DynamicObject trans : validateTransBillArray) {
                    if (release.getLong("id") == trans.getLong("id")) {
                        isFind = true;
                        break;
                    }
                }
                if (!isFind) {
                    realReleaseBillList.add(release);
                }
            }
        } else {
            for (DynamicObject release : validateReleaseBillArray) {
                realReleaseBillList.add(release);
            }
        }
        return realReleaseBillList;
    }

    /**
     * 获取待释放的需求单据id的集合
     *
     * @param reserveBill 预留单据
     * @param releaseRule 释放规则配置
     * @return
     */
    public static List<Object> getValidateReleaseIdList(List<DynamicObject> reserveBill, DynamicObject releaseRule) {
        // With no rule, every bill's id is returned. With a rule, each bill is tested against the
        // rule's filter formula, and a bill whose formula throws is still included, with the error
        // text logged.
        List<Object> realIdList = new ArrayList<>(reserveBill.size());
        if (releaseRule == null) {
            // 获取真正能够释放的单据id集合
            for (DynamicObject releaseBill : reserveBill) {
                realIdList.add(releaseBill.getPkValue());
            }
        } else {
            // 执行释放过滤规则
            StringBuilder errSb = new StringBuilder();
            String schemeFilterStr = releaseRule.getString("filter_value_tag");
            for (DynamicObject releaseBill : reserveBill) {
                try {
                    // 解析释放过滤方案的Excel公式，如果解析报错，默认生效
                    final boolean isMatch = FilterParser.execExcelFormula(schemeFilterStr, releaseBill);
                    if (isMatch) {
                        realIdList.add(releaseBill.getPkValue());
                    }
                } catch (Exception e) {
                    realIdList.add(releaseBill.getPkValue());
                    errSb.append(e.getMessage()).append(",");
                }
            }
            if (errSb.length() > 0) {
                logger.info(errSb.toString());
            }
        }
        return realIdList;
    }

    /**
     * 获取待释放的需求单据id的集合
     *
     * @param reserveBill   预留单据
     * @param releaseRuleMap 释放规则配置
     * @return
     */
    public static Map<Object, List<Object>> getValidateReleaseIdListMap(List<DynamicObject> reserveBill,
        Map<Object, DynamicObject> releaseRuleMap) {
        // For each bill, the rules are tried in the map's iteration order, and the first match
        // claims the bill because of the break. isMatch starts as true, so a formula error counts
        // as a match for the rule being tried. For example, if bill 7 fails rule A and rule B
        // throws, bill 7 is listed under B.
        Map<Object, List<Object>> ruleBillListMap = new HashMap<>(8);
        StringBuilder errSb = new StringBuilder();
        for (DynamicObject releaseBill : reserveBill) {
            for (Map.Entry<Object, DynamicObject> entry : releaseRuleMap.entrySet()) {
                Object ruleId = entry.getKey();
                String schemeFilterStr = entry.getValue().getString("filter_value_tag");
                boolean isMatch = true;
                try {
                    // 解析释放过滤方案的Excel公式，如果解析报错，默认生效
                    isMatch = FilterParser.execExcelFormula(schemeFilterStr, releaseBill);
                } catch (Exception e) {
                    errSb.append(e.getMessage()).append(",");
                }
                if (isMatch) {
                    List<Object> realIdList = ruleBillListMap.get(ruleId);
                    if (realIdList == null) {
                        realIdList = new ArrayList<>(8);
                        ruleBillListMap.put(ruleId, realIdList);
                    }
                    realIdList.add(releaseBill.getPkValue());
                    break;
                }
            }
        }
        if (errSb.length() > 0) {
            logger.info(errSb.toString());
        }
        return ruleBillListMap;
    }

    /**
     * 校验预留释放配置
     *
     * @param billName
     * @param result
     * @return
     */
    private static boolean checkReleaseCfg(String billName, OperationResult result) {
        // Checks that the bill's balance column mapping has an entry for each required field, here
        // only entryentity.baseqty. Missing names are joined with commas and the trailing comma is
        // removed before the message is set.
        ColsMap releaseBillColMap = ColsMapHelper.findReleaseBillColMap(billName);
        Map<String, String> balColMap = releaseBillColMap.getBalColMap();
        List<String> mustSetFieldList = Collections
            .singletonList("entryentity.baseqty");
        StringBuilder sb = new StringBuilder();
        for (String field : mustSetFieldList) {
            if (balColMap.get(field) == null) {
                sb.append(field).append(',');
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
            result.setSuccess(false);
            result.setMessage(String.format(
                ResManager.loadKDString("预留释放映射配置必须包含以下字段：%1$s", "ReserveService_7",
                    "mpscmm-mscommon-reserve", new Object[0]), sb));
            return false;
        }
        return true;
    }

    /**
     * The failure message for the release operation is placed before the exception text.
     */
    private static String getMsgReleaseServiceFailOp() {
        return ResManager.loadKDString("预留释放操作失败。", "MpsReserveService_0", "mpscmm-mscommon-reserve",
            new Object[0]);
    }
    /**
     * The hint to check the mapping configuration and release rules is placed after the exception
     * text.
     */
    private static String getMsgGetCheckRuleConfig() {
        return ResManager.loadKDString("请检查预留映射配置（预留释放模型）或预留释放规则。", "MpsReserveService_2",
            "mpscmm-mscommon-reserve", new Object[0]);
    }

}
