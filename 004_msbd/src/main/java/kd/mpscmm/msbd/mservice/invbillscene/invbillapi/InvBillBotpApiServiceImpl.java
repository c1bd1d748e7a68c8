/*
 * Turns queued API tasks into invoicing bills by pushing rows of an existing upstream bill through
 * a BOTP conversion rule, then overlaying values from each task's JSON. beforeBuildBill parses
 * each task's param_tag into a BotpParamInfo kept in taskIdToParamInfoMap, and takes the source
 * and target bill types and the match keys into instance fields from the first task that supplies
 * them. rebuildBotpParamInfo then queries the upstream bills, replaces upstream-system entry ids
 * with upstream entry ids and builds the rows to push. buildBill pushes each task, writes head
 * fields, splits each pushed entry row into one row per matching input line and recalculates
 * quantities. doBizOperation saves, submits and audits in separate new transactions, each stage
 * working only on ids that passed the stage before, and records failures per task id instead of
 * throwing.
 */
package kd.mpscmm.msbd.mservice.invbillscene.invbillapi;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.mpscmm.msbd.mservice.invbillscene.InvBillApiServiceImpl;
import kd.mpscmm.msbd.mservice.invbillscene.algorithm.TaxAlgorithmForBotp;
import kd.mpscmm.msbd.mservice.invbillscene.enums.PrecisionAccountEnum;
import kd.mpscmm.msbd.mservice.invbillscene.invbillconsts.BigDecimalConstants;
import kd.mpscmm.msbd.mservice.invbillscene.pojo.BotpParamInfo;
import kd.mpscmm.msbd.mservice.invbillscene.util.ApiResultUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 利用BOTP下推生成开票单
 */
public class InvBillBotpApiServiceImpl extends InvBillApiServiceImpl {

    /**
     * Parsed push parameters keyed by task primary key. beforeBuildBill fills it,
     * rebuildBotpParamInfo rewrites its entry-id keys and push rows, and doBuildBill reads it for
     * each task that survived parsing.
     */
    private Map<Object, BotpParamInfo> taskIdToParamInfoMap = new HashMap<>(64);

    /**
     * Metadata of the target bill type, loaded together with tarBillType. Its name is the entity
     * number passed to save, submit, audit and delete, and its properties drive the head overlay.
     */
    private MainEntityType entityType = null;
    /**
     * The bill types and the three keys below are taken from the first task that carries them and
     * kept for the life of the instance. Later tasks' values do not replace them.
     */
    private String srcBillType = null;
    private String tarBillType = null;
    /**
     * Upstream field whose value equals the upstream-system entry id sent as relationentryid.
     * rebuildBotpParamInfo reads it from each queried row to build the id mapping.
     */
    private String entryIdMatchKey = null;
    /**
     * Upstream field name that is added to the selected fields of the upstream query.
     */
    private String billIdMatchKey = null;
    /**
     * Entry entity key of the upstream bill. It is used as the entry key of the push rows and,
     * with ".id" appended, as the entry id column of the query.
     */
    private String entryKey = null;

    /**
     * 按单位换算获取目标单位数量
     *
     * @param material 物料
     * @param srcUnit  来源单位
     * @param srcQty   来源单位数量
     * @param desUnit  目标单位
     * @return 目标单位数量
     */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        // Comparing primary keys skips both the conversion lookup and the target unit's rounding.
        if (srcUnit.getPkValue().equals(desUnit.getPkValue())) {// 单位相同直接返回原数量
            return srcQty;
        }
        // The primary keys are cast to Long, so the material and unit keys must hold Long values.
        DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long) material.getPkValue(), (Long) srcUnit.getPkValue(), (Long) desUnit.getPkValue());
        // A missing conversion or a zero numerator falls through to the zero result at the end.
        if (muConv != null && muConv.getInt("numerator") != 0) {
            int precision = desUnit.getInt("precision");
            String precisionAccount = desUnit.getString("precisionaccount");

            // With a blank precisionaccount no rounding mode is known, so the method returns zero
            // here as well.
            if (StringUtils.isNotEmpty(precisionAccount)) {
                // The quantity is multiplied by the numerator, then divided by the denominator at
                // the target unit's precision, using the rounding mode mapped from
                // precisionaccount. For example, 24 with numerator 1, denominator 12 and precision
                // 2 gives 2.00.
                return srcQty.multiply(new BigDecimal(muConv.getInt("numerator"))).
                        divide(new BigDecimal(muConv.getInt("denominator")), precision, PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccount)));

            }
        }
        // Zero means no usable conversion. reCalQty treats a zero base quantity as a reason to
        // leave the auxiliary quantity alone.
        return BigDecimal.ZERO;
    }

    /**
     * 将入参解析为下推参数
     *
     * @param tasks    任务组
     * @param resultMap 操作结果
     */
    @Override
    protected void beforeBuildBill(List<DynamicObject> tasks, Map<Long, ApiResult> resultMap) {
        // With nothing to parse, neither the parameter map nor the upstream query is touched.
        if (tasks == null || tasks.isEmpty()) {
            return;
        }
        // Collects the upstream bill ids of all tasks, so that a single query in
        // rebuildBotpParamInfo serves the whole batch.
        Set<Object> dirSrcBillIds = new HashSet<>(tasks.size());
        Set<DynamicObject> failedTasks = new HashSet<>(16);
        for (DynamicObject task : tasks) {
            ApiResult result = null;
            try {
                BotpParamInfo paramInfo = parseParam(task, dirSrcBillIds);
                taskIdToParamInfoMap.put(task.getPkValue(), paramInfo);
            } catch (KDBizException bizException) {
                result = ApiResultUtils.createFailResult(bizException.getErrorCode().getMessage());
            } catch (Exception exception) {
                result = ApiResultUtils.createFailResult(ResManager.loadKDString("调用服务异常：{0}", "InvBillApiServiceImpl_1",
                        "mpscmm-msbd-scmcapi", ExceptionUtils.getExceptionStackTraceMessage(exception)));
            }

            // A failed task gets its result keyed by task id and is collected for removal, so
            // later stages see only tasks with parsed parameters.
            if (result != null) {
                resultMap.put((Long) task.getPkValue(), result);
                failedTasks.add(task);
            }
        }
        // Removes the failed tasks from the list passed in by the caller.
        tasks.removeAll(failedTasks);

        // This runs after every task is parsed because the entry-id mapping needs all upstream
        // bill ids at once.
        rebuildBotpParamInfo(dirSrcBillIds);
    }

    /**
     * 组装开票单
     *
     * @param tasks    任务组
     * @param resultMap 操作结果
     * @return 任务组与开票单对应
     */
    @Override
    protected Map<Long, List<DynamicObject>> buildBill(List<DynamicObject> tasks, Map<Long, ApiResult> resultMap) {
        // Only tasks whose push returned at least one bill get an entry. A task with an empty push
        // result gets neither a bill list nor a result here.
        Map<Long, List<DynamicObject>> taskIdToBillMap = new HashMap<>(tasks.size());
        for (DynamicObject task : tasks) {
            ApiResult result = null;
            Long taskId = (Long) task.getPkValue();
            List<DynamicObject> bill = null;
            try {
                // One task may yield several bills, and all of them are collected under the same
                // task id.
                bill = doBuildBill(task);
                if (bill != null && !bill.isEmpty()) {
                    taskIdToBillMap.computeIfAbsent(taskId, k -> new ArrayList<>()).addAll(bill);
                }
            } catch (KDBizException bizException) {
                result = ApiResultUtils.createFailResult(bizException.getErrorCode().getMessage());
            } catch (Exception exception) {
                result = ApiResultUtils.createFailResult(ResManager.loadKDString("调用服务异常：{0}", "InvBillApiServiceImpl_1",
                        "mpscmm-msbd-scmcapi", ExceptionUtils.getExceptionStackTraceMessage(exception)));
            }

            if (result != null) {
                resultMap.put(taskId, result);
            }
        }

        return taskIdToBillMap;
    }

    /**
     * 单据转换，组装数据
     *
     * @param task 调度任务
     * @return 开票单
     */
    public List<DynamicObject> doBuildBill(DynamicObject task) {
        // The parameters come from beforeBuildBill, with their entry-id keys already remapped to
        // upstream entry ids by rebuildBotpParamInfo.
        BotpParamInfo paramInfo = taskIdToParamInfoMap.get(task.getPkValue());
        List<DynamicObject> bills = pushBill(paramInfo);
        // Every pushed bill gets the same head overlay and the same entry groups. Entry rows are
        // matched to groups by their srcbillentryid.
        for (DynamicObject bill : bills) {
            handleBillHead(bill, paramInfo.getBillHeadInfo());
            handleBillEntry(bill, paramInfo.getSrcSysEntryIdGroupRowsMap());
        }

        return bills;
    }

    /**
     * 单据头数据组装
     *
     * @param bill         开票单
     * @param billHeadInfo 单据头集合
     */
    private void handleBillHead(DynamicObject bill, Map<String, Object> billHeadInfo) {
        // Only keys that exist among the target type's head properties are written. billentry was
        // already removed from billHeadInfo by getBillHeadInfo.
        setValueByParam(bill, billHeadInfo, entityType.getProperties());
    }

    /**
     * 单据体数据组装
     *
     * @param bill                    开票单
     * @param relationEntryIdGroupMap 上游单据体id与其对应上游业务行列表
     */
    private void handleBillEntry(DynamicObject bill, Map<Object, List<Map<String, Object>>> relationEntryIdGroupMap) {
        DataEntityPropertyCollection properties = bill.getDataEntityType().getProperties();
        EntryProp iDataEntityProperty = (EntryProp) properties.get("billentry");
        DataEntityPropertyCollection entryProp = iDataEntityProperty.getItemType().getProperties();
        DynamicObjectCollection entryCollection = bill.getDynamicObjectCollection("billentry");

        // 按上游单据体id对应的业务行拆分开票单据体行
        DynamicObjectCollection newRows = new DynamicObjectCollection();
        for (DynamicObject entry : entryCollection) {
            Object srcBillEntryId = entry.get("srcbillentryid");
            // After rebuildBotpParamInfo, the group keys are upstream entry ids, so a pushed row's
            // srcbillentryid selects the input lines meant for it.
            List<Map<String, Object>> entryInfos = relationEntryIdGroupMap.get(srcBillEntryId);

            newRows.addAll(splitRow(bill, entry, entryInfos, entryProp));
        }
        // Appended rows end up after all pushed rows, not next to the row they were split from.
        entryCollection.addAll(newRows);

        // 重算税额等字段
        TaxAlgorithmForBotp algorithm = new TaxAlgorithmForBotp(bill);
        algorithm.reCalFields();
    }

    /**
     * Splits one pushed row into as many rows as its group has input lines. For a group of three,
     * the first line fills the pushed row and two clones carry the others. Only the added rows are
     * returned.
     */
    private DynamicObjectCollection splitRow(DynamicObject bill, DynamicObject entry, List<Map<String, Object>> entryInfos, DataEntityPropertyCollection entryProp) {
        DynamicObjectCollection newRows = new DynamicObjectCollection();
        // An empty group adds nothing and leaves the pushed row as the conversion produced it.
        if (entryInfos.isEmpty()) {
            return newRows;
        }

        for (int i = 0; i < entryInfos.size(); i++) {
            Map<String, Object> entryInfo = entryInfos.get(i);
            if (i == 0) {
                // 第一行直接给当前单据体赋值
                setValueByParam(entry, entryInfo, entryProp);
                reCalQty(entry, entryInfo);
            } else {
                // The clone is taken after the first line was written to the row. Fields that a
                // later line leaves out therefore keep the first line's values, not the pushed
                // values.
                DynamicObject newRow = (DynamicObject) OrmUtils.clone(entry, true, true);
                setValueByParam(newRow, entryInfo, entryProp);
                reCalQty(newRow, entryInfo);
                // The clone is attached to the bill before handleBillEntry appends it to the
                // bill's entry collection.
                newRow.setParent(bill);
                newRows.add(newRow);
            }
        }

        return newRows;
    }

    /**
     * 根据入参指定的数量字段重新计算基本数量及辅助数量
     *
     * @param entry     开票单据体行
     * @param entryInfo 当前开票单据体行的入参信息
     */
    private void reCalQty(DynamicObject entry, Map<String, Object> entryInfo) {
        // Recalculation is opt-in: only lines whose multitenant_extra names a quantity field
        // through recalqtykey are touched.
        if (entryInfo.isEmpty()) {
            return;
        }
        Object extraInfo = entryInfo.get("multitenant_extra");
        if (ObjectUtils.isEmpty(extraInfo)) {
            return;
        }
        Map<String, Object> extraInfoMap = (Map<String, Object>) extraInfo;
        Object reCalQtyKey = extraInfoMap.get("recalqtykey");
        if (ObjectUtils.isEmpty(reCalQtyKey)) {
            return;
        }

        DynamicObject materialInvInfo = entry.getDynamicObject("material");
        DynamicObject unit = entry.getDynamicObject("unit");
        DynamicObject baseUnit = entry.getDynamicObject("baseunit");
        // recalqtykey is a field name on the entry row. Its value is read from the row after the
        // overlay, not from the input map.
        BigDecimal reCalQty = entry.getBigDecimal(reCalQtyKey.toString());
        if (materialInvInfo == null || unit == null || baseUnit == null || reCalQty == null) {
            return;
        }
        // The conversion is looked up for the masterid of the row's material, not for the material
        // field's own value.
        DynamicObject material = materialInvInfo.getDynamicObject("masterid");
        // A zero quantity leaves baseqty and qtyunit2nd as they are.
        if (material == null || reCalQty.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }
        // 计算基本数量
        BigDecimal desQtyConv = getDesQtyConv(material, unit, reCalQty, baseUnit);
        // A base quantity above MAX_BIGDECIMAL_VALUE is not written, and the auxiliary quantity is
        // then left untouched too.
        if (desQtyConv.compareTo(BigDecimalConstants.MAX_BIGDECIMAL_VALUE) > 0) {
            return;
        }
        entry.set("baseqty", desQtyConv);
        // 计算辅助单位数量
        DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
        // If the material has no auxiliary unit, only the base quantity is updated.
        if (auxptyUnit == null) {
            return;
        }
        String unitConvertDir = material.getString("unitconvertdir");
        // Only unitconvertdir codes A and C get an auxiliary quantity. Any other code, or a zero
        // base quantity, leaves qtyunit2nd unchanged.
        boolean isConvert = "A".equals(unitConvertDir) || "C".equals(unitConvertDir);
        if (!isConvert || BigDecimal.ZERO.compareTo(desQtyConv) == 0) {
            return;
        }

        // The auxiliary quantity is converted from the new base quantity, not from the
        // recalculated field.
        BigDecimal qtyUnit2nd = getDesQtyConv(material, baseUnit, desQtyConv, auxptyUnit);
        // Unlike the base quantity, an oversized auxiliary quantity is written as zero rather than
        // skipped.
        if (qtyUnit2nd.compareTo(BigDecimalConstants.MAX_BIGDECIMAL_VALUE) > 0) {
            entry.set("qtyunit2nd", BigDecimal.ZERO);
            return;
        }
        entry.set("qtyunit2nd", qtyUnit2nd);
    }

    /**
     * 将入参中的上游系统单据体id映射为上游单据体id，并组建下推的选中行参数
     *
     * @param dirSrcBillIds 上游单据id集合
     */
    private void rebuildBotpParamInfo(Set<Object> dirSrcBillIds) {
        // Without upstream bill ids no parameter info is rewritten, so no push rows are set.
        if (dirSrcBillIds.isEmpty()) {
            return;
        }
        // 查询上游单据体id及匹配字段值
        String entryIdKey = entryKey + ".id";
        String selectFields = "id," + entryIdKey + "," + billIdMatchKey + "," + entryIdMatchKey;
        // One query covers the upstream bills of every task in the batch.
        DataSet dirSrcBillDataSet = QueryServiceHelper.queryDataSet(InvBillBotpApiServiceImpl.class.getName(),
                srcBillType, selectFields, new QFilter("id", "in", dirSrcBillIds).toArray(), null);
        // The data set is closed on both the empty and the non-empty path, so its resources are
        // always released.
        if (dirSrcBillDataSet.isEmpty()) {
            dirSrcBillDataSet.close();
            return;
        }

        // srcSysEntryIdToDirSrcEntryId 上游系统单据体id和上游ERP单据体id的映射关系
        Map<Object, Object> srcSysEntryIdToDirSrcEntryId = new HashMap<>(64);
        for (Row row : dirSrcBillDataSet) {
            Object dirSrcEntryId = row.get(entryIdKey);
            Object srcSysEntryId = row.get(entryIdMatchKey);
            // Keys are stored as strings, and the lookup below uses toString, so a numeric match
            // value still finds an id that was parsed from JSON as text, and the reverse.
            srcSysEntryIdToDirSrcEntryId.put(String.valueOf(srcSysEntryId), dirSrcEntryId);
        }
        dirSrcBillDataSet.close();

        // Every task's groups are looked up in the same batch-wide mapping.
        for (BotpParamInfo paramInfo : taskIdToParamInfoMap.values()) {
            Map<Object, List<Map<String, Object>>> relationEntryIdGroupMap = paramInfo.getSrcSysEntryIdGroupRowsMap();
            Set<Object> realSrcSysEntryIds = new HashSet<>(relationEntryIdGroupMap.size());
            // 先把key复制到新集合，再修改map的key
            realSrcSysEntryIds.addAll(relationEntryIdGroupMap.keySet());
            for (Object realSrcSysEntryId : realSrcSysEntryIds) {
                // 将上游系统单据体id替换为上游ERP单据体id作为下推参数
                Object needPushDownDirEntryId = srcSysEntryIdToDirSrcEntryId.get(realSrcSysEntryId.toString());
                // An id with no mapping keeps its original key, so an input that already sends
                // upstream entry ids is pushed as sent.
                if (needPushDownDirEntryId == null || needPushDownDirEntryId.equals(realSrcSysEntryId)) {
                    // 上游系统单据体id = 上游ERP单据体id
                    continue;
                }
                // For example, input id 1001 whose upstream entry has match value 1001 and entry
                // id 5555 is rekeyed from 1001 to 5555, and its lines move with it.
                List<Map<String, Object>> entryInfos = relationEntryIdGroupMap.remove(realSrcSysEntryId);
                relationEntryIdGroupMap.put(needPushDownDirEntryId, entryInfos);
            }
            paramInfo.setSrcSysEntryIdGroupRowsMap(relationEntryIdGroupMap);

            // One selected row is built per remaining key: the task's upstream bill id plus an
            // upstream entry id under entryKey, so only the entries named in the input are pushed.
            List<ListSelectedRow> pushDownRows = new ArrayList<>(relationEntryIdGroupMap.size());
            Object dirSrcBillId = paramInfo.getDirSrcBillId();
            for (Object dirSrcBillEntryId : relationEntryIdGroupMap.keySet()) {
                ListSelectedRow currentRow = new ListSelectedRow();
                currentRow.setPrimaryKeyValue(dirSrcBillId);
                currentRow.setEntryEntityKey(entryKey);
                currentRow.setEntryPrimaryKeyValue(dirSrcBillEntryId);
                pushDownRows.add(currentRow);
            }
            paramInfo.setPushDownRows(pushDownRows);
        }
    }

    /**
     * 根据入参设置字段值
     *
     * @param bill       开票单
     * @param billInfo   单据头/单据体信息
     * @param properties 单据(体)下字段集合
     */
    private void setValueByParam(DynamicObject bill, Map<String, Object> billInfo, DataEntityPropertyCollection properties) {
        // Plain fields are written through setValue. billentry and afterentity values are lists of
        // maps that are applied recursively, row by row, to the existing entry collection.
        for (Map.Entry<String, Object> info : billInfo.entrySet()) {
            String key = info.getKey();
            Object value = info.getValue();
            // Null values and keys unknown to the entity are skipped without error.
            if (value == null) {
                continue;
            }
            IDataEntityProperty property = (IDataEntityProperty) properties.get(key);
            if (property == null) {
                continue;
            }
            if (!"billentry".equals(key) && !"afterentity".equals(key)) {
                setValue(bill, property, key, value);
                continue;
            }
            List<Map<String, Object>> entryList = (List<Map<String, Object>>) value;
            DynamicObjectCollection entryCollection = bill.getDynamicObjectCollection(key);

            EntryProp iDataEntityProperty = (EntryProp) property;
            DataEntityPropertyCollection entryProp = iDataEntityProperty.getItemType().getProperties();
            // Rows are paired by position, and only up to the shorter list. Three input maps
            // against two rows apply the first two maps and ignore the third, and no rows are
            // added.
            int loopSize = Math.min(entryList.size(), entryCollection.size());
            for (int i = 0; i < loopSize; i++) {
                DynamicObject entryDym = entryCollection.get(i);
                Map<String, Object> entryInfoMap = entryList.get(i);
                setValueByParam(entryDym, entryInfoMap, entryProp);
            }
        }
    }

    private void setValue(DynamicObject bill, IDataEntityProperty property, String key, Object value) {
        // Basedata and item-class fields are never set from the input and keep what the conversion
        // produced.
        if ((property instanceof ItemClassProp) || (property instanceof BasedataProp)) {
            return;
        }
        if (property instanceof DateTimeProp) {
            try {
                // Only yyyy-MM-dd strings are accepted. A value of any other type fails the cast
                // and is reported with the same date-format message.
                Date date = new SimpleDateFormat("yyyy-MM-dd").parse((String) value);
                property.setValueFast(bill, date);
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("日期必须符合 yyyy-MM-dd格式。", "InvBillBotpApiServiceImpl_1", "mpscmm-msbd-scmcapi"));
            }
            return;
        }
        // Any other value is written as given through setValueFast, with no type conversion in
        // this method.
        property.setValueFast(bill, value);
    }

    /**
     * 数据下推到开票单
     *
     * @param paramInfo 上游单据体以及入参信息
     * @return 成功下推的开票单
     */
    private List<DynamicObject> pushBill(BotpParamInfo paramInfo) {
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcBillType);
        pushArgs.setTargetEntityNumber(tarBillType);
        pushArgs.setHasRight(true);
        // A blank rule id leaves the choice of rule to the conversion service. parseParam already
        // rejects an empty botpid.
        if (!StringUtils.isBlank(paramInfo.getRuleId())) {
            pushArgs.setRuleId(paramInfo.getRuleId());
        }
        // The conversion report is requested so that getConvertErrorMsg has bill reports to
        // include on failure.
        pushArgs.setBuildConvReport(true);
        pushArgs.setShowReport(true);
        pushArgs.setSelectedRows(paramInfo.getPushDownRows());
        ConvertOperationResult operationResult = ConvertServiceHelper.push(pushArgs);
        // A failed push throws, and buildBill turns that into a failure result for this task only.
        if (!operationResult.isSuccess()) {
            throw new KDBizException(ResManager.loadKDString("单据转换失败：{0}", "InvBillBotpApiServiceImpl_2", "mpscmm-msbd-scmcapi", getConvertErrorMsg(operationResult)));
        }
        MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(tarBillType);
        // The target bills are loaded with BusinessDataReader::loadRefence against the target
        // type's metadata, ready for the overlays and the later save.
        return operationResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
    }

    private String getConvertErrorMsg(ConvertOperationResult result) {
        // Joins the result message and the bill reports' toString, each followed by a newline.
        // With neither present, it returns an empty string.
        StringBuilder errorMsgBuilder = new StringBuilder();
        if (!StringUtils.isEmpty(result.getMessage())) {
            errorMsgBuilder.append(result.getMessage()).append("\n");
        }
        if (result.getBillReports() != null && !result.getBillReports().isEmpty()) {
            errorMsgBuilder.append(result.getBillReports().toString()).append("\n");
        }
        return errorMsgBuilder.toString();
    }

    /**
     * 解析任务中的入参json，并校验入参是否有值
     *
     * @param task           开票接收API调度任务
     * @param dirSrcBillIds directSrcBillID容器
     *
     * @return 任务解析后实体
     */
    @SuppressWarnings("unchecked")
    private BotpParamInfo parseParam(DynamicObject task, Set<Object> dirSrcBillIds) {
        // The order of the checks decides which key is reported: the first missing one in this
        // order throws a KDBizException naming it.
        Object param = task.get("param_tag");
        if (param == null) {
            throw new KDBizException(ResManager.loadKDString("执行入参：{0}不能为空。", "InvBillBotpApiServiceImpl_0",
                    "mpscmm-msbd-scmcapi", "param_tag"));
        }

        Map<String, Object> params = JSON.parseObject(param.toString(), Map.class);
        // Bill types and match keys are read only while their fields are still null, so the first
        // task that passes these checks fixes them for all later tasks.
        if (srcBillType == null) {
            if (ObjectUtils.isEmpty(params.get("srcbilltype"))) {
                throw new KDBizException(ResManager.loadKDString("执行入参：{0}不能为空。", "InvBillBotpApiServiceImpl_0",
                        "mpscmm-msbd-scmcapi", "srcbilltype"));
            }
            srcBillType = params.get("srcbilltype").toString();
        }

        if (tarBillType == null) {
            if (ObjectUtils.isEmpty(params.get("tarbilltype"))) {
                throw new KDBizException(ResManager.loadKDString("执行入参：{0}不能为空。", "InvBillBotpApiServiceImpl_0",
                        "mpscmm-msbd-scmcapi", "tarbilltype"));
            }
            tarBillType = params.get("tarbilltype").toString();
            // The target metadata is loaded once, together with tarBillType.
            entityType = EntityMetadataCache.getDataEntityType(tarBillType);
        }

        // data and botpid are required on every task, unlike the type-wide keys above.
        if (ObjectUtils.isEmpty(params.get("data"))) {
            throw new KDBizException(ResManager.loadKDString("执行入参：{0}不能为空。", "InvBillBotpApiServiceImpl_0",
                    "mpscmm-msbd-scmcapi", "data"));
        }

        Object ruleId = params.get("botpid");
        if (ObjectUtils.isEmpty(ruleId)) {
            throw new KDBizException(ResManager.loadKDString("执行入参：{0}不能为空。", "InvBillBotpApiServiceImpl_0",
                    "mpscmm-msbd-scmcapi", "botpid"));
        }

        if (billIdMatchKey == null) {
            Object billMatchKey = params.get("billidmatchkey");
            if (ObjectUtils.isEmpty(billMatchKey)) {
                throw new KDBizException(ResManager.loadKDString("执行入参：{0}不能为空。", "InvBillBotpApiServiceImpl_0",
                        "mpscmm-msbd-scmcapi", "billidmatchkey"));
            }
            billIdMatchKey = billMatchKey.toString();
        }

        // entryidmatchkey is required on every task and stored on that task's parameters, while
        // the shared field keeps the first task's value.
        Object entryMatchKey = params.get("entryidmatchkey");
        if (ObjectUtils.isEmpty(entryMatchKey)) {
            throw new KDBizException(ResManager.loadKDString("执行入参：{0}不能为空。", "InvBillBotpApiServiceImpl_0",
                    "mpscmm-msbd-scmcapi", "entrymatchkey"));
        }
        if (entryIdMatchKey == null) {
            entryIdMatchKey = entryMatchKey.toString();
        }

        if (entryKey == null) {
            if (ObjectUtils.isEmpty(params.get("entryidkey"))) {
                throw new KDBizException(ResManager.loadKDString("执行入参：{0}不能为空。", "InvBillBotpApiServiceImpl_0",
                        "mpscmm-msbd-scmcapi", "entryidkey"));
            }
            entryKey = params.get("entryidkey").toString();
        }

        Map<Object, Object> bizData = (Map<Object, Object>) params.get("data");
        Object srcSysBillId = bizData.get("srcsysbillid");
        if (ObjectUtils.isEmpty(srcSysBillId)) {
            throw new KDBizException(ResManager.loadKDString("执行入参：{0}不能为空。", "InvBillBotpApiServiceImpl_0",
                    "mpscmm-msbd-scmcapi", "srcsysbillid"));
        }

        Object dirSrcBillId = bizData.get("dirsrcbillid");
        if (ObjectUtils.isEmpty(dirSrcBillId)) {
            throw new KDBizException(ResManager.loadKDString("执行入参：{0}不能为空。", "InvBillBotpApiServiceImpl_0",
                    "mpscmm-msbd-scmcapi", "dirsrcbillid"));
        }
        // 收集directSrcBillID
        dirSrcBillIds.add(dirSrcBillId);

        // The upstream id was already added above, so a task that fails this check still has its
        // id in the batch query.
        if (ObjectUtils.isEmpty(bizData.get("billinfo"))) {
            throw new KDBizException(ResManager.loadKDString("执行入参：{0}不能为空。", "InvBillBotpApiServiceImpl_0",
                    "mpscmm-msbd-scmcapi", "billinfo"));
        }

        BotpParamInfo botpParamInfo = new BotpParamInfo();
        botpParamInfo.setRuleId(ruleId.toString());
        botpParamInfo.setDirSrcBillId(dirSrcBillId);
        botpParamInfo.setSrcSysBillId(srcSysBillId);
        botpParamInfo.setEntryIdMatchKey(entryMatchKey.toString());

        Map<String, Object> billInfo = (Map<String, Object>) bizData.get("billinfo");
        // 将开票单数据根据单据头和单据体分组
        Map<String, Object> billHeadInfo = getBillHeadInfo(billInfo);
        botpParamInfo.setBillHeadInfo(billHeadInfo);
        // Input lines are grouped by relationentryid, and rebuildBotpParamInfo later rekeys these
        // groups.
        Map<Object, List<Map<String, Object>>> relationEntryIdCountMap = getRelationEntryIdGroupMap(billInfo);
        botpParamInfo.setSrcSysEntryIdGroupRowsMap(relationEntryIdCountMap);

        return botpParamInfo;
    }

    /**
     * 获取开票单单据头信息
     *
     * @param billInfo 开票单报文信息
     * @return 单字段头集合
     */
    private Map<String, Object> getBillHeadInfo(Map<String, Object> billInfo) {
        // Every key except billentry goes to the head, including afterentity and keys that are not
        // fields, which setValueByParam later skips if unknown.
        Map<String, Object> billHeadInfo = new HashMap<>(billInfo.size());
        for (Map.Entry<String, Object> info : billInfo.entrySet()) {
            String key = info.getKey();
            Object value = info.getValue();
            if ("billentry".equals(key)) {
                continue;
            }
            billHeadInfo.put(key, value);
        }
        return billHeadInfo;
    }

    /**
     * 获取开票单上游单据体以及对应上游多单据体列表
     *
     * @param billInfo 解析后的入参
     * @return 单据体对应一组上游业务行
     */
    @SuppressWarnings("unchecked")
    private Map<Object, List<Map<String, Object>>> getRelationEntryIdGroupMap(Map<String, Object> billInfo) {
        // Lines without multitenant_extra or without relationentryid are dropped and never reach a
        // bill row.
        Map<Object, List<Map<String, Object>>> relationEntryIdGroupMap = new HashMap<>(4);

        Object billEntry = billInfo.get("billentry");
        if (ObjectUtils.isEmpty(billEntry)) {
            return relationEntryIdGroupMap;
        }
        List<Map<String, Object>> billEntryList = (List<Map<String, Object>>) billEntry;
        for (Map<String, Object> entryInfo : billEntryList) {
            Object extraInfo = entryInfo.get("multitenant_extra");
            if (ObjectUtils.isEmpty(extraInfo)) {
                continue;
            }
            Map<String, Object> extraInfoMap = (Map<String, Object>) extraInfo;
            if (ObjectUtils.isEmpty(extraInfoMap.get("relationentryid"))) {
                continue;
            }

            Object relationEntryId = extraInfoMap.get("relationentryid");
            // Lines with the same relationentryid share one group. For example, two lines with id
            // 1001 later split one pushed row into two rows.
            List<Map<String, Object>> curEntryParam = relationEntryIdGroupMap.computeIfAbsent(relationEntryId, k -> new ArrayList<>(4));
            curEntryParam.add(entryInfo);
        }
        return relationEntryIdGroupMap;
    }

    /**
     * 开票单保存-提交-审核
     *
     * @param taskIdToBillMap 调用服务的任务ID-开票单集合
     * @return 操作结果（任务ID-api处理结果）
     */
    @Override
    protected Map<Long, ApiResult> doBizOperation(Map<Long, List<DynamicObject>> taskIdToBillMap) {
        Map<Long, ApiResult> bizOpResult = new HashMap<>(taskIdToBillMap.size());
        // 开票单为空时直接返回
        if (taskIdToBillMap.isEmpty()) {
            return bizOpResult;
        }
        // This map is built before saving so that per-bill results can be attributed to task ids.
        Map<Object, Long> billIdToTaskIdMap = getBillIdToTaskIdMap(taskIdToBillMap);
        OperateOption option = OperateOption.create();
        // The same options are passed to every operation, including the rollback unsubmit and
        // delete calls.
        option.setVariableValue("ignoreinteraction", String.valueOf(true));
        option.setVariableValue("ignorewarn", String.valueOf(true));
        option.setVariableValue("WF", String.valueOf(false));

        // Each stage gets only the ids the previous stage succeeded on, and the chain stops once a
        // stage leaves none.
        List<Object> succeedIdList = doSaveBill(taskIdToBillMap, billIdToTaskIdMap, bizOpResult, option);
        if (succeedIdList == null || succeedIdList.isEmpty()) {
            return bizOpResult;
        }
        succeedIdList = doSubmitBill(taskIdToBillMap, billIdToTaskIdMap, bizOpResult, option, succeedIdList);

        if (succeedIdList == null || succeedIdList.isEmpty()) {
            return bizOpResult;
        }

        doAuditBill(taskIdToBillMap, billIdToTaskIdMap, bizOpResult, option, succeedIdList);
        return bizOpResult;
    }

    /**
     * 审核开票单
     *
     * @param taskIdToBillMap 任务id与开票单
     * @param billIdToTaskIdMap 开票单id与任务id
     * @param bizOpResult 操作结果
     * @param option 操作配置选项
     * @param succeedIdList 待审核id集合
     */
    private void doAuditBill(Map<Long, List<DynamicObject>> taskIdToBillMap, Map<Object, Long> billIdToTaskIdMap,
                             Map<Long, ApiResult> bizOpResult, OperateOption option, List<Object> succeedIdList) {
        String dt = entityType.getName();
        // The copy is taken before succeedIdList changes, so a rollback cleans up every bill that
        // was sent to audit.
        List<Object> rollBackList = new ArrayList<>(succeedIdList);
        boolean rollBack = false;
        // Audit runs in its own new transaction. Cleanup after an exception uses another one, so
        // it still takes effect after this one is rolled back.
        try (TXHandle txHandle = TX.requiresNew()) {
            OperationResult opResult = null;
            try {
                opResult = OperationServiceHelper.executeOperate("audit", dt, succeedIdList.toArray(), option);
                List<Object> auditIds = opResult.getSuccessPkIds();
                if (!opResult.isSuccess()) {
                    ApiResultUtils.buildApiResult(opResult, billIdToTaskIdMap, bizOpResult);
                    // The ids left after removing the audited ones are the bills that failed
                    // audit. For example, sending [1, 2] with only 1 audited unsubmits and deletes
                    // 2.
                    succeedIdList.removeAll(auditIds);
                    OperationServiceHelper.executeOperate("unsubmit", dt, succeedIdList.toArray(), option);
                    OperationServiceHelper.executeOperate("delete", dt, succeedIdList.toArray(), option);
                }
                // 记录审核成功的结果
                ApiResultUtils.buildSucceedApiResult(auditIds, billIdToTaskIdMap, bizOpResult);
            } catch (Exception e) {
                // Any exception, including one from the cleanup calls, marks the transaction for
                // rollback and gives every task in the batch a failure result.
                txHandle.markRollback();
                rollBack = true;
                ApiResultUtils.buildExceptionApiResult(taskIdToBillMap.keySet(), bizOpResult, e);
            }
        }
        if (rollBack) {
            try (TXHandle txHandle = TX.requiresNew()) {
                OperationServiceHelper.executeOperate("unsubmit", dt, rollBackList.toArray(), option);
                OperationServiceHelper.executeOperate("delete", dt, rollBackList.toArray(), option);
            }
        }
    }

    /**
     * 提交开票单
     *
     * @param taskIdToBillMap 任务id与开票单
     * @param billIdToTaskIdMap 开票单id与任务id
     * @param bizOpResult 操作结果
     * @param option 操作配置选项
     * @param succeedIdList 保存通过id集
     * @return 提交通过id集
     */
    private List<Object> doSubmitBill(Map<Long, List<DynamicObject>> taskIdToBillMap, Map<Object, Long> billIdToTaskIdMap,
                                      Map<Long, ApiResult> bizOpResult, OperateOption option, List<Object> succeedIdList) {
        String dt = entityType.getName();
        // The copy of all saved ids is taken before any change, so a rollback deletes every bill
        // that reached this stage.
        List<Object> rollBackList = new ArrayList<>(succeedIdList);
        boolean rollBack = false;
        try (TXHandle txHandle = TX.requiresNew()) {
            OperationResult opResult = null;
            try {
                opResult = OperationServiceHelper.executeOperate("submit", dt, succeedIdList.toArray(), option);
                List<Object> submittedIds = opResult.getSuccessPkIds();
                if (!opResult.isSuccess()) {
                    ApiResultUtils.buildApiResult(opResult, billIdToTaskIdMap, bizOpResult);
                    // For example, saving [1, 2, 3] with only 1 and 2 submitted deletes 3 here and
                    // passes [1, 2] on to audit.
                    succeedIdList.removeAll(submittedIds);
                    OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", dt, succeedIdList.toArray(), option);
                    // A failed delete is turned into an exception, so the catch below rolls back
                    // and removes all saved bills.
                    if (!deleteResult.isSuccess()) {
                        throw new KDBizException("doSubmitBill delete fail.");
                    }
                }
                succeedIdList = submittedIds;
            } catch (Exception e) {
                txHandle.markRollback();
                rollBack = true;
                // Clears the list the caller passed in, so doBizOperation sees it as empty and
                // skips audit.
                succeedIdList.clear();
                ApiResultUtils.buildExceptionApiResult(taskIdToBillMap.keySet(), bizOpResult, e);
            }
        }
        if (rollBack) {
            try (TXHandle txHandle = TX.requiresNew()) {
                // Deletes in a fresh transaction, after the failed one has been rolled back.
                OperationServiceHelper.executeOperate("delete", dt, rollBackList.toArray(), option);
            }
        }
        return succeedIdList;
    }

    /**
     * 保存开票单
     * @param taskIdToBillMap 任务id与开票单
     * @param billIdToTaskIdMap 开票单id与任务id
     * @param bizOpResult 操作结果
     * @param option 操作配置选项
     * @return 保存通过id集
     */
    private List<Object> doSaveBill(Map<Long, List<DynamicObject>> taskIdToBillMap, Map<Object, Long> billIdToTaskIdMap,
                                    Map<Long, ApiResult> bizOpResult, OperateOption option) {
        List<DynamicObject> bills = new ArrayList<>(16);
        // All tasks' bills are saved in a single call, so results are sorted back to tasks only
        // through billIdToTaskIdMap.
        taskIdToBillMap.values().forEach(bills::addAll);

        OperationResult opResult = null;
        String dt = entityType.getName();
        List<Object> succeedIdList;
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                opResult = OperationServiceHelper.executeOperate("save", dt, bills.toArray(new DynamicObject[0]), option);
                // On a partial failure the ids that did save are still returned and go on to
                // submit.
                if (!opResult.isSuccess()) {
                    ApiResultUtils.buildApiResult(opResult, billIdToTaskIdMap, bizOpResult);
                }
                succeedIdList = opResult.getSuccessPkIds();
            } catch (Exception e) {
                // On an exception the save is rolled back, every task gets the exception result,
                // and an empty list ends the chain.
                txHandle.markRollback();
                ApiResultUtils.buildExceptionApiResult(taskIdToBillMap.keySet(), bizOpResult, e);
                return Collections.emptyList();
            }
        }
        return succeedIdList;
    }

    private Map<Object, Long> getBillIdToTaskIdMap(Map<Long, List<DynamicObject>> taskIdToBillMap) {
        Map<Object, Long> billIdToTaskIdMap = new HashMap<>(taskIdToBillMap.size());
        for (Map.Entry<Long, List<DynamicObject>> entry : taskIdToBillMap.entrySet()) {
            Long taskId = entry.getKey();
            // Entries with a null task id are skipped, so their bills have no task to report to.
            if (taskId == null) {
                continue;
            }
            List<DynamicObject> billList = entry.getValue();
            for (DynamicObject bill : billList) {
                Object billId = bill.getPkValue();
                billIdToTaskIdMap.put(billId, taskId);
            }
        }
        return billIdToTaskIdMap;
    }
}
