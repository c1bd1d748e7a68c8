/*
 * Records field differences between a source bill and its changed bill as LogEntryInfo items in
 * the inherited resultMap. The comparison recurses through LevelFieldsInfo. Main-entity fields are
 * compared directly, while entry rows follow a change-type property named in entryAndOp. Child
 * rows are matched by primary key on the source side, and on the change side by a source-id
 * property, or by the row's own key for added rows. At the main level a log is keyed by field key;
 * inside entries it is keyed by row id plus field key.
 */
package kd.mpscmm.msbd.changemodel.business.xlog.comparator;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.servicehelper.DBServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.XBillLogHelper;
import kd.mpscmm.msbd.changemodel.business.helper.XlogHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LevelFieldsInfo;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LogEntryInfo;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeTypeEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeTypeEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * 自定义单据变更日志对比
 */
public class ChangeBillComparator extends AbstractBillComparator {

    /**
     * Keyed by entry entity name; each inner map gives the property names stored under
     * "changetype" and "srcid".
     */
    private Map<String, Map<String, String>> entryAndOp;

    public ChangeBillComparator(DynamicObject srcBill, DynamicObject changeBill, Set<String> logFields,
            Map<String, Map<String, String>> entryAndOp) {
        this.logFields = logFields;
        this.srcBill = srcBill;
        this.changeBill = changeBill;
        this.entryAndOp = entryAndOp;
    }

    @Override
    protected boolean compareDiff(LevelFieldsInfo levelFields, DynamicObject srcDyn, DynamicObject changeDyn,
            Object parentId) {
        // No level info, no changed object or no entryAndOp means nothing is recorded and false is
        // returned; a source row with no matching changed row therefore logs nothing.
        if (CommonUtils.isNull(levelFields) || changeDyn == null || this.entryAndOp == null) {
            return false;
        }

        DynamicObjectType dynType = changeDyn.getDynamicObjectType();
        Map<String, LogEntryInfo> curDiffMap = new LinkedHashMap<>(8);
        // 非分录日志处理,一些对比主实体、子分录、孙分录不同处理
        if (!(changeDyn.getDataEntityType() instanceof EntryType)) {
            // 比较主实体
            for (String field : levelFields.getFields()) {
                // A log is written when compareField returns false, so a true result here means
                // the values are equal.
                boolean isdiff = XBillLogHelper.compareField(srcDyn.get(field), changeDyn.get(field));
                if (!isdiff) {
                    String oldValue = XBillLogHelper.displayFieldValue(srcDyn.get(field), dynType.getProperty(field));
                    String newValue = XBillLogHelper.displayFieldValue(changeDyn.get(field), dynType.getProperty(field));
                    // Display values are shortened by subStringValue before being stored.
                    oldValue = XlogHelper.subStringValue(oldValue);
                    newValue = XlogHelper.subStringValue(newValue);
                    // A main-entity log has an empty row id and entry key and is keyed by the
                    // field key alone.
                    LogEntryInfo oldLog = new LogEntryInfo("", parentId.toString(), "", field, oldValue, newValue,
                            ChangeTypeEnum.UPDATE.getValue());
                    curDiffMap.put(field, oldLog);
                }
            }
        } else {
            // 比较分录
            if (this.entryAndOp.size() > 0 && this.entryAndOp.get(changeDyn.getDataEntityType().getName()) != null) {
                String entryKey = changeDyn.getDataEntityType().getName();
                String entryChangeType = entryAndOp.get(changeDyn.getDataEntityType().getName()).get("changetype");
                if (StringUtils.isNotBlank(entryChangeType)) {
                    // An update compares field by field and keys each log by source row pk plus
                    // field; for example, row 1001 and field qty give "1001qty".
                    if (BizChangeTypeEnum.UPDATE.getValue().equals(changeDyn.getString(entryChangeType))
                            && srcDyn != null) {
                        String rowid = srcDyn.getPkValue().toString();
                        for (String field : levelFields.getFields()) {
                            boolean isdiff = XBillLogHelper.compareField(srcDyn.get(field), changeDyn.get(field));
                            if (!isdiff) {
                                String oldValue =
                                        XBillLogHelper.displayFieldValue(srcDyn.get(field), dynType.getProperty(field));
                                String newValue =
                                        XBillLogHelper.displayFieldValue(changeDyn.get(field), dynType.getProperty(field));
                                oldValue = XlogHelper.subStringValue(oldValue);
                                newValue = XlogHelper.subStringValue(newValue);
                                LogEntryInfo oldLog = new LogEntryInfo(rowid, parentId.toString(), entryKey, field,
                                        oldValue, newValue, ChangeTypeEnum.UPDATE.getValue());
                                curDiffMap.put(rowid + field, oldLog);
                            }
                        }
                    }

                    // A cancelled row logs every listed field's old value with a null new value.
                    if (BizChangeTypeEnum.CANCEL.getValue().equals(changeDyn.getString(entryChangeType))
                            && srcDyn != null) {
                        String rowid = srcDyn.getPkValue().toString();
                        for (String field : levelFields.getFields()) {
                            String oldValue =
                                    XBillLogHelper.displayFieldValue(srcDyn.get(field), dynType.getProperty(field));
                            oldValue = XlogHelper.subStringValue(oldValue);
                            LogEntryInfo oldLog = new LogEntryInfo(rowid, parentId.toString(), entryKey, field,
                                    oldValue, null, ChangeTypeEnum.CANCEL.getValue());
                            curDiffMap.put(rowid + field, oldLog);
                        }
                    }

                    // An added row has no source row, so it uses the changed row's own pk and logs
                    // only new values.
                    if (BizChangeTypeEnum.ADDNEW.getValue().equals(changeDyn.getString(entryChangeType))) {
                        String rowid = changeDyn.getPkValue().toString();
                        for (String field : levelFields.getFields()) {
                            String newValue =
                                    XBillLogHelper.displayFieldValue(changeDyn.get(field), dynType.getProperty(field));
                            newValue = XlogHelper.subStringValue(newValue);
                            // 新值为空或为0时不记录日志
                            if (StringUtils.isNotBlank(newValue) && !"0".equals(newValue)) {
                                LogEntryInfo newLog = new LogEntryInfo(rowid, parentId.toString(), entryKey, field,
                                        null, newValue, ChangeTypeEnum.ADDNEW.getValue());
                                curDiffMap.put(rowid + field, newLog);
                            }
                        }
                    }
                }
            }
        }

        // This level's logs are added before the children are visited, so parent entries precede
        // child entries in the map.
        if (curDiffMap.size() > 0) {
            resultMap.putAll(curDiffMap);
        }
        // 继续子分录
        boolean isHasSon = false;
        if (levelFields.getNextLeves() != null) {
            // 子分录处理
            for (LevelFieldsInfo level : levelFields.getNextLeves()) {
                // 子分录键
                String curEntryKey = level.getCurrentApKey();
                // Either side may be null when a row exists on only one side.
                DynamicObjectCollection srcEntry =
                        srcDyn == null ? null : srcDyn.getDynamicObjectCollection(curEntryKey);
                DynamicObjectCollection changeEntry =
                        changeDyn == null ? null : changeDyn.getDynamicObjectCollection(curEntryKey);

                // 源头子分录
                Map<Object, DynamicObject> srcPkMap = new LinkedHashMap<>(8);
                // 比较单据子分录
                Map<Object, DynamicObject> changePkMap = new LinkedHashMap<>(8);
                // Source child rows are keyed by pk; Collectors.toMap throws IllegalStateException
                // if two rows share a pk.
                if (srcEntry != null && srcEntry.size() > 0) {
                    srcPkMap =
                            srcEntry.stream().collect(Collectors.toMap(DataEntityBase::getPkValue, k -> k));

                }
                if (changeEntry != null && changeEntry.size() > 0) {
                    Map<String, String> entryOpMap =
                            this.entryAndOp.get(changeEntry.getDynamicObjectType().getName());
                    // 子分录没有操作字段，没有业务关联关系也不多写
                    if (entryOpMap == null) {
                        continue;
                    }
                    String entrySrcId = entryOpMap.get("srcid");
                    String entryChangeType = entryOpMap.get("changetype");
                    for (DynamicObject entry : changeEntry) {
                        // A blank change-type property name skips every row of this entry.
                        if (StringUtils.isBlank(entryChangeType)) {
                            continue;
                        }
                        String changeType = (String) entry.get(entryChangeType);
                        if (ChangeTypeEnum.ADDNEW.getValue().equals(changeType)) {
                            // A new row with no pk (null or 0L) gets a fresh global id written to
                            // "id", so it can be keyed and its logs carry a row id.
                            if (entry.getPkValue() == null || entry.getPkValue().equals(0L)) {
                                // 新增行需要生成行标识
                                long id = DBServiceHelper.genGlobalLongId();
                                entry.set("id", id);
                                changePkMap.put(id, entry);
                            } else {
                                changePkMap.put(entry.getPkValue(), entry);
                            }
                        } else {
                            // A non-added row is keyed by its source-id value, which pairs it with
                            // the source row of that pk.
                            changePkMap.put(entry.get(entrySrcId), entry);
                        }
                    }
                }

                // Union of both key sets, source keys first; each key is compared once, with null
                // on whichever side lacks it.
                Set<Object> pks = new LinkedHashSet<>(8);
                pks.addAll(srcPkMap.keySet());
                pks.addAll(changePkMap.keySet());
                // 父源头id
                Object ptId = srcDyn != null ? srcDyn.getPkValue() : changeDyn.getPkValue();
                for (Object id : pks) {
                    // The loop does not stop at the first difference; every row is compared so all
                    // logs are gathered.
                    boolean isDiff = compareDiff(level, srcPkMap.get(id), changePkMap.get(id), ptId);
                    if (isDiff) {
                        isHasSon = true;
                    }
                }
            }
            // A source entry row with no field difference of its own but a changed child gets a
            // marker log with a blank field key, keyed by its pk, so that the row still counts as
            // changed.
            if (curDiffMap.size() == 0 && isHasSon && srcDyn != null
                    && srcDyn.getDataEntityType() instanceof EntryType) {
                LogEntryInfo orderEntrysSeq = new LogEntryInfo(srcDyn.getPkValue().toString(), parentId.toString(),
                        srcDyn.getDataEntityType().getName(), "", "", "", ChangeTypeEnum.UPDATE.getValue());
                resultMap.put(srcDyn.getPkValue().toString(), orderEntrysSeq);

            }
        }

        // True when this level or any descendant produced a log, which lets the caller add its own
        // marker.
        if (curDiffMap.size() > 0 || isHasSon) {
            return true;
        }

        return false;
    }

}
