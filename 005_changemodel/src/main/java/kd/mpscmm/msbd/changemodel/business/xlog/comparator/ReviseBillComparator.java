/*
 * Diffs a bill against its revised copy of the same entity, level by level. It follows a
 * LevelFieldsInfo tree from the header down through entries and sub-entries and collects
 * LogEntryInfo items into the inherited resultMap. compareDiff handles one row pair, then recurses
 * into each child level, matching child rows by primary key across both sides. Its return value
 * tells the parent whether anything changed at or below that row, so the parent can add a marker
 * row. toPkMap also assigns ids to rows that have none, which writes into the bills being
 * compared.
 */
package kd.mpscmm.msbd.changemodel.business.xlog.comparator;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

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
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * 修订（批量变更）日志对比：修改后的单据与原单据是同一实体，分录行按主键对应。
 * 原单有、新单没有的行为删除，新单有、原单没有的行为新增，两边都有的行逐字段比较。
 */
public class ReviseBillComparator extends AbstractBillComparator {

    /**
     * compareDiff takes the fields to compare from the LevelFieldsInfo it is given, not from
     * logFields.
     */
    public ReviseBillComparator(DynamicObject bill, DynamicObject changedBill, Set<String> logFields) {
        this.srcBill = bill;
        this.changeBill = changedBill;
        this.logFields = logFields;
    }

    @Override
    protected boolean compareDiff(LevelFieldsInfo levelFields, DynamicObject srcDyn, DynamicObject changeDyn,
            Object parentId) {
        // Returns false with no effect when there is no level info or when neither side has a row.
        // parentId must be non-null whenever a row exists, since every log entry calls toString on
        // it.
        if (CommonUtils.isNull(levelFields) || (srcDyn == null && changeDyn == null)) {
            return false;
        }
        // The changed row is preferred for type and id, because for a deleted row only the source
        // exists. A header row is not an EntryType, so its entryKey is empty.
        DynamicObject curDyn = changeDyn != null ? changeDyn : srcDyn;
        DynamicObjectType dynType = curDyn.getDynamicObjectType();
        boolean isEntry = curDyn.getDataEntityType() instanceof EntryType;
        String entryKey = isEntry ? dynType.getName() : "";
        Map<String, LogEntryInfo> curDiffMap = new LinkedHashMap<>(8);
        if (srcDyn != null && changeDyn != null) {
            // 两边都有：逐字段比较
            String rowid = isEntry ? String.valueOf(srcDyn.getPkValue()) : "";
            for (String field : levelFields.getFields()) {
                boolean isSame = XBillLogHelper.compareField(srcDyn.get(field), changeDyn.get(field));
                if (!isSame) {
                    String oldValue = XBillLogHelper.displayFieldValue(srcDyn.get(field), dynType.getProperty(field));
                    String newValue = XBillLogHelper.displayFieldValue(changeDyn.get(field), dynType.getProperty(field));
                    LogEntryInfo log = new LogEntryInfo(rowid, parentId.toString(), entryKey, field,
                            XlogHelper.subStringValue(oldValue), XlogHelper.subStringValue(newValue),
                            ChangeTypeEnum.UPDATE.getValue());
                    // Keys are rowid plus field. A header field qty gets the key qty, and entry
                    // row 12 field qty gets 12qty. A later put with the same key overwrites the
                    // earlier one.
                    curDiffMap.put(rowid + field, log);
                }
            }
        } else if (srcDyn != null) {
            // 删除的行：记下原值
            String rowid = String.valueOf(srcDyn.getPkValue());
            for (String field : levelFields.getFields()) {
                String oldValue = XBillLogHelper.displayFieldValue(srcDyn.get(field), dynType.getProperty(field));
                LogEntryInfo log = new LogEntryInfo(rowid, parentId.toString(), entryKey, field,
                        XlogHelper.subStringValue(oldValue), null, ChangeTypeEnum.CANCEL.getValue());
                curDiffMap.put(rowid + field, log);
            }
        } else {
            // 新增的行：记下非空新值
            String rowid = String.valueOf(changeDyn.getPkValue());
            for (String field : levelFields.getFields()) {
                String newValue = XBillLogHelper.displayFieldValue(changeDyn.get(field), dynType.getProperty(field));
                newValue = XlogHelper.subStringValue(newValue);
                // Blank values and the literal "0" are skipped. A new row with qty 0 and an empty
                // note logs neither field, and a new row with only such values logs nothing for
                // itself.
                if (StringUtils.isNotBlank(newValue) && !"0".equals(newValue)) {
                    LogEntryInfo log = new LogEntryInfo(rowid, parentId.toString(), entryKey, field, null, newValue,
                            ChangeTypeEnum.ADDNEW.getValue());
                    curDiffMap.put(rowid + field, log);
                }
            }
        }
        // resultMap is shared by the whole recursion and receives this row's entries before its
        // children are visited.
        if (!curDiffMap.isEmpty()) {
            resultMap.putAll(curDiffMap);
        }

        // 下级分录：按行主键对应
        boolean isHasSon = false;
        // Each child level is compared independently, and any changed child row marks this row as
        // having changed descendants.
        for (LevelFieldsInfo level : levelFields.getNextLeves()) {
            String curEntryKey = level.getCurrentApKey();
            Map<Object, DynamicObject> srcPkMap = toPkMap(srcDyn, curEntryKey);
            Map<Object, DynamicObject> changePkMap = toPkMap(changeDyn, curEntryKey);
            // The key union keeps source rows first, then rows found only in the changed bill. A
            // key present on one side only becomes a deletion or an addition in the recursive
            // call.
            Set<Object> pks = new LinkedHashSet<>(srcPkMap.keySet());
            pks.addAll(changePkMap.keySet());
            // Children record this row's id as their parentid. For a deleted row that is the
            // source row id.
            Object ptId = curDyn.getPkValue();
            for (Object pk : pks) {
                if (compareDiff(level, srcPkMap.get(pk), changePkMap.get(pk), ptId)) {
                    isHasSon = true;
                }
            }
        }
        // A marker row with an empty field and empty values is added only for entry rows whose own
        // fields are unchanged but whose descendants changed. It is keyed by the bare row id.
        if (curDiffMap.isEmpty() && isHasSon && isEntry) {
            // 本行无变化但下级有变化：记一条行标记，按行展示下级变化
            String rowid = String.valueOf(curDyn.getPkValue());
            resultMap.put(rowid, new LogEntryInfo(rowid, parentId.toString(), entryKey, "", "", "",
                    ChangeTypeEnum.UPDATE.getValue()));
        }
        // True tells the caller that this row or something beneath it changed, which drives the
        // caller's own marker row.
        return !curDiffMap.isEmpty() || isHasSon;
    }

    /**
     * 分录行按主键归集；新单上的新增行没有主键时生成一个
     */
    private static Map<Object, DynamicObject> toPkMap(DynamicObject parent, String entryKey) {
        // Returns an empty map for a null parent or a missing collection, so every row on the
        // other side is unmatched.
        Map<Object, DynamicObject> pkMap = new LinkedHashMap<>(8);
        if (parent == null) {
            return pkMap;
        }
        DynamicObjectCollection rows = parent.getDynamicObjectCollection(entryKey);
        if (rows == null) {
            return pkMap;
        }
        for (DynamicObject row : rows) {
            Object pk = row.getPkValue();
            // A row whose id is null or a Long zero gets a fresh global id written back into the
            // row, and that id becomes its map key. The same row then carries the id in both the
            // log and the bill object.
            if (pk == null || Long.valueOf(0L).equals(pk)) {
                long id = DBServiceHelper.genGlobalLongId();
                row.set("id", id);
                pk = id;
            }
            pkMap.put(pk, row);
        }
        return pkMap;
    }
}
