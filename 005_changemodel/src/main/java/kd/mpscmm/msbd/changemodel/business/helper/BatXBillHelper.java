package kd.mpscmm.msbd.changemodel.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.XlogDirector;
import kd.mpscmm.msbd.changemodel.business.xlog.builder.BatchXlogBuilder;
import kd.mpscmm.msbd.changemodel.business.xlog.comparator.AbstractBillComparator;
import kd.mpscmm.msbd.changemodel.business.xlog.comparator.ReviseBillComparator;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;

public class BatXBillHelper {

    /**
     * Target fields whose mapping has canenable false, never including xsbillno. Returns an empty
     * array for a blank type or when no change model is found.
     */
    public static String[] getUnEnableProps(String entityType) {

        List<String> unEnableProps = new ArrayList<String>(8);

        if (StringUtils.isBlank(entityType)) {
            return unEnableProps.toArray(new String[0]);
        }

        DynamicObject changeModel = ChangeModelHelper.getChangeModel4BatchXBill(entityType);

        if (changeModel != null) {
            DynamicObjectCollection mappingEntrys = changeModel.getDynamicObjectCollection("mappingentity");
            if (mappingEntrys != null && mappingEntrys.size() > 0) {

                for (DynamicObject entry : mappingEntrys) {
                    Boolean canEnable = entry.getBoolean("canenable");
                    if (Boolean.FALSE.equals(canEnable)) {
                        String targetField = entry.getString("targetfield");
                        if (StringUtils.isNotBlank(targetField) && !"xsbillno".equals(targetField)) {
                            unEnableProps.add(targetField);
                        }
                    }
                }
            }
        }

        return unEnableProps.toArray(new String[0]);
    }

    /**
     * Distinct source fields, comma-joined in no fixed order, or "" for a null model.
     */
    public static String getSrcFieldsByChangeModel(DynamicObject changeModel) {
        if (changeModel == null) {
            return "";
        }
        Set<String> srcFields = new HashSet<String>(8);
        // 取表体字段映射信息、检查源字段
        DynamicObjectCollection mappingEntrys = changeModel.getDynamicObjectCollection("mappingentity");
        if (mappingEntrys != null && mappingEntrys.size() > 0) {
            for (DynamicObject entry : mappingEntrys) {
                String srcField = entry.getString("sourcefield");
                if (StringUtils.isNotBlank(srcField)) {
                    srcFields.add(srcField);
                }
            }
        }
        return String.join(",", srcFields);
    }

    /**
     * The change model is looked up from the first source bill's type, so all srcBills are taken
     * as one type. A source bill with no change bill of the same pk gets no log.
     */
    public static void recChangeLog(List<DynamicObject> srcBills, List<DynamicObject> changeBills, DynamicObject batchBill) {

        if ((srcBills == null) || srcBills.isEmpty() || (changeBills == null)) {
            return;
        }

        //获取源单对应变更模型
        DynamicObject changeModel = ChangeModelHelper.getChangeModel4BatchSrcBill(srcBills.get(0).getDataEntityType().getName());
        if (changeModel == null) {
            return;
        }

        // 创建变更日志时，只取表格中canlog=true的字段进行比较
        Set<String> needLogFields = getNeedLogFields(changeModel);

        // 获取变更日志实体标识
        String xLogEntity = ChangeModelHelper.getXlogEntityId(changeModel);

        Map<Long, DynamicObject> changeBillMap = new HashMap<Long, DynamicObject>(changeBills.size());
        for (DynamicObject changeBill : changeBills) {
            // The pk is cast to Long, so a change bill with another pk type throws
            // ClassCastException.
            changeBillMap.put((Long) changeBill.getPkValue(), changeBill);
        }

        // 批量查询变更单据对应日志最大版本号
        List ids = new ArrayList<Long>(srcBills.size());
        for (DynamicObject bill : srcBills) {
            ids.add(bill.getPkValue());
        }
        Map<Long, Integer> latestVersions = XlogHelper.getLatestVersions(ids, xLogEntity);

        List<DynamicObject> xLogs = new ArrayList<DynamicObject>();
        for (DynamicObject bill : srcBills) {
            // 获取源单实体变更单
            DynamicObject changeBill = changeBillMap.get(bill.getPkValue());
            if (changeBill == null) {
                continue;
            }

            // 计算变更日志版本号
            Integer version = latestVersions.get(bill.getPkValue());
            if (version == null) {
                version = 1;
            } else {
                version = version + 1;
            }
            BatchXlogBuilder builder = new BatchXlogBuilder(bill, changeBill, xLogEntity, BizChangeStatusEnum.CHANGED.getValue(), needLogFields, version);
            if (batchBill != null) {
                builder.setBatChangeBill(batchBill);
            }
            // 变更单与源单进行比较
            AbstractBillComparator comparator = new ReviseBillComparator(bill, changeBill, needLogFields);
            XlogDirector director = new XlogDirector(builder, comparator);
            // 构建变更日志
            director.constructXlog();
            if (director.getFirstVerXlog() != null) {
                xLogs.add(director.getFirstVerXlog());
            }
            if (director.getCurVerXlog() != null) {
                xLogs.add(director.getCurVerXlog());
            }

        }
        // All logs from every bill are saved in one call after the loop.
        SaveServiceHelper.save(xLogs.toArray(new DynamicObject[0]));
    }

    /**
     * LinkedHashSet keeps mapping order and drops duplicate fields.
     */
    public static Set<String> getNeedLogFields(DynamicObject changeModel) {
        // 取canlog=true的字段进行比较
        Set<String> fields = new LinkedHashSet<String>(8);
        if (changeModel == null) {
            return fields;
        }

        DynamicObjectCollection entrys = changeModel.getDynamicObjectCollection("mappingentity");
        if (entrys != null) {
            for (DynamicObject entry : entrys) {
                String field = entry.getString("sourcefield");
                Boolean canLog = entry.getBoolean("canlog");
                if (StringUtils.isNotBlank(field) && Boolean.TRUE.equals(canLog)) {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * Fills the change bill's entryentity grid from rows picked in a source-bill list, using the
     * change model's field mapping. Throws when the model or its srcbill is missing.
     */
    public static void addEntrysByReturnData(IDataModel model, ListSelectedRowCollection returnData) {
        if (returnData == null || returnData.isEmpty()) {
            return;
        }
        DynamicObject bill = model.getDataEntity(true);

        DynamicObject changeModel = ChangeModelHelper.getChangeModel4BatchXBill(bill.getDynamicObjectType().getName());
        if (changeModel == null) {
            throw new KDBizException(ResManager.loadKDString("变更方案维护不正确，请检查。", "BatXBillHelper_0",
                    "mpscmm-msbd-changemodel", new Object[0]));
        }

        DynamicObject srcBill = changeModel.getDynamicObject("srcbill");
        if (srcBill == null) {
            throw new KDBizException(ResManager.loadKDString("变更方案维护不正确，请检查。", "BatXBillHelper_0",
                    "mpscmm-msbd-changemodel", new Object[0]));
        }
        // 源单据单据体标识
        String entryEntityKey = "";
        // The entry key comes from the first selected row only, so all rows are taken as belonging
        // to the same entry.
        if (StringUtils.isNotBlank(returnData.get(0).getEntryEntityKey())) {
            entryEntityKey = returnData.get(0).getEntryEntityKey();
        }
        // 选中数据的主键
        Set<Object> pks = new HashSet<Object>(8);
        // 选中数据的单据体内码
        Set<Object> entrypks = new HashSet<Object>(8);
        for (ListSelectedRow row : returnData) {
            pks.add(row.getPrimaryKeyValue());
            entrypks.add(row.getEntryPrimaryKeyValue());
        }

        String srcBillEntityKey = (String) srcBill.getPkValue();
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(srcBillEntityKey);

        DynamicObjectCollection mappingEntrys = changeModel.getDynamicObjectCollection("mappingentity");

        Set<String> queryProps = new HashSet<String>(8);
        for (DynamicObject entry : mappingEntrys) {
            String srcField = entry.getString("sourcefield");
            if (StringUtils.isNotBlank(srcField)) {
                IDataEntityProperty property = dataEntityType.findProperty(srcField);
                if (property == null) {
                    continue;
                }
                // 表头字段
                if (srcBillEntityKey.equals(property.getParent().getName())) {
                    queryProps.add(srcField);
                }
                // 表格字段
                else if (entryEntityKey.equals(property.getParent().getName())) {
                    // Entry fields are queried by their last segment with that segment as alias.
                    // For example, "billentry.qty" becomes "billentry.qty qty". The entry id is
                    // aliased "entryid" to keep it apart from the bill's own id.
                    String[] split = srcField.split("\\.");
                    srcField = split[split.length - 1];
                    if ("id".equals(srcField)) {
                        // 表体取主键，自定义别名
                        queryProps.add(entryEntityKey + "." + srcField + " entryid");
                    } else {
                        // 表体取其他字段，自定义别名
                        queryProps.add(entryEntityKey + "." + srcField + " " + srcField);
                    }
                }
            }
        }
        // Nothing is queried or filled unless there are selected bills, entry ids and at least one
        // mapped field found on the source entity.
        if (pks.size() > 0 && queryProps.size() > 0 && entrypks.size() > 0) {
            QFilter q1 = new QFilter("id", "in", pks);
            QFilter q2 = new QFilter(entryEntityKey + ".id", "in", entrypks);
            q1.and(q2);
            //变更单获取当前行
            int row = model.getEntryCurrentRowIndex("entryentity");
            //源单据表格是过滤后的，保持顺序
            DynamicObjectCollection query = QueryServiceHelper.query(srcBillEntityKey, String.join(",", queryProps), new QFilter[] { q1 }, entryEntityKey + ".id asc");
            if (query != null) {
                Long supplierId = null;
                // Purchase orders only: every row carrying a supplier must share one. Otherwise
                // this throws before the grid is touched.
                if (srcBillEntityKey.equals("pm_purorderbill")) {
                    // 检查是否选中的是同一供应商
                    for (int i = 0; i < query.size(); i++) {
                        DynamicObject srcData = (DynamicObject) query.get(i);
                        if (srcData.getDynamicObjectType().getProperty("supplier") == null) {
                            continue;
                        }
                        Long curSupplier = srcData.getLong("supplier");
                        if (supplierId == null) {
                            supplierId = curSupplier;
                        } else {
                            if (!supplierId.equals(curSupplier)) {
                                throw new KDBizException(ResManager.loadKDString("一张批量变更单只能变更同一订货供应商的订单，请修改。", "BatXBillHelper_2",
                                        "mpscmm-msbd-changemodel", new Object[0]));
                            }
                        }
                    }
                }
                model.beginInit();
                for (int i = 0; i < query.size(); i++) {
                    // 从第二行数据开始插入行
                    if (i != 0) {
                        // row moves to the returned index. If none is returned, the same row is
                        // written again.
                        int[] rows = model.appendEntryRow("entryentity", row, 1);
                        if (rows != null && rows.length > 0) {
                            row = rows[0];
                        }
                    }

                    DynamicObject srcData = (DynamicObject) query.get(i);
                    if (srcData != null) {
                        for (DynamicObject mappingentry : mappingEntrys) {
                            String srcField = mappingentry.getString("sourcefield");
                            String tarField = mappingentry.getString("targetfield");
                            // 表体主键
                            if (srcField.equals(entryEntityKey + ".id")) {
                                model.setValue(tarField, srcData.get("entryid"), row);
                                continue;
                            }
                            String[] split = srcField.split("\\.");
                            srcField = split[split.length - 1];
                            if (StringUtils.isNotBlank(srcField) && StringUtils.isNotBlank(tarField)) {
                                // Mapped fields absent from the query result are skipped rather
                                // than set.
                                if (srcData.getDynamicObjectType().getProperty(srcField) == null) {
                                    continue;
                                }
                                model.setValue(tarField, srcData.get(srcField), row);
                            }
                        }
                    }

                }
                model.endInit();
            }
        }
    }

    /**
     * Parses the "selectRows" variable as comma-separated longs. For example, "101,,102" gives
     * {101, 102}. A missing variable gives an empty set, and a non-numeric item throws
     * NumberFormatException.
     */
    public static Set<Long> getSelectRows(OperateOption option) {
        Map<String, String> variables = option.getVariables();
        String selectRows = "";
        if (variables != null) {
            if (variables.containsKey("selectRows") == true) {
                selectRows = option.getVariableValue("selectRows");
            }

        }
        String[] rowStrings = selectRows.split(",");
        Set<Long> entryPks = new HashSet<Long>(rowStrings.length);
        for (String rowString : rowStrings) {
            if (StringUtils.isNotBlank(rowString)) {
                entryPks.add(Long.valueOf(rowString));
            }
        }
        return entryPks;

    }
}
