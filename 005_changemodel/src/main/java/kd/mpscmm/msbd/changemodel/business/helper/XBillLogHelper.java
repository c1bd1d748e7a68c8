/*
 * Builds Markdown change reports for a bill version change. compareSrcBillNXBill compares a source
 * bill with its change bill field by field, and createMdLogByLogFields replays stored change-log
 * rows instead. Both write a header block and a three-column table for main-entity fields, then
 * add one section per child entry. Each section is stored under the entry's name, and a running
 * full text is kept under "mdText". The genMDFormatString overloads render entry rows: a change
 * shows as "old >> **new**" (decimals get an up or down arrow), an added row is italic and a
 * cancelled row is struck through. compareField decides whether a value changed, and the
 * property-aware displayFieldValue passes its text through getTransString so that pipes cannot
 * split table cells.
 */
package kd.mpscmm.msbd.changemodel.business.helper;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LevelFieldsInfo;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeTypeEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * 版本变更单日志辅助类
 */
public class XBillLogHelper {

    /**
     * 版本变更单与原始单据对比生成MD格式文本
     * 
     * @param srcBill 原始单据对象
     * @param xBill 变更单对象
     * @param xBillEntryAndField 各分录的源分录ID字段和变更类型字段
     * @return md 对比部分格式化文本
     */
    public static Map<String, String> compareSrcBillNXBill(DynamicObject srcBill, DynamicObject xBill, Map<String, Map<String, String>> xBillEntryAndField) {

        // A missing bill on either side gives null rather than an empty map, so callers must test
        // for null before reading entries.
        if (srcBill == null || xBill == null) {
            return null;
        }
        Map<String, String> rs = new HashMap<>();
        // 主实体字段对比文本
        // 取变更和原单都存在的有效字段
        String[] billfields = ChangeModelHelper.getCanLogProperty(xBill.getDynamicObjectType());
        StringBuilder billMD = new StringBuilder();

        // Modifier, change date, version and reason all come from the change bill. Version and
        // reason are appended as raw objects, so a null value prints as the text "null".
        billMD.append("### ").append(srcBill.getDataEntityType().getDisplayName()).append('【').append(srcBill.getString("billno")).append('】').append(ResManager.loadKDString("变更情况", "XBillLogHelper_0", "mpscmm-msbd-changemodel", new Object[0])).append(" ### \n --- \n")
            .append("> ").append(ResManager.loadKDString("变更人：", "XBillLogHelper_1", "mpscmm-msbd-changemodel", new Object[0])).append(displayFieldValue(xBill.get("modifier"))).append("  \n")

            .append("> ").append(ResManager.loadKDString("变更单日期：", "XBillLogHelper_2", "mpscmm-msbd-changemodel", new Object[0])).append(displayFieldValue(xBill.get("changebizdate"))).append("  \n")

            .append("> ").append(ResManager.loadKDString("变更版本：", "XBillLogHelper_3", "mpscmm-msbd-changemodel", new Object[0])).append(xBill.get("version")).append("  \n")
            .append("> ").append(ResManager.loadKDString("变更原因：", "XBillLogHelper_4", "mpscmm-msbd-changemodel", new Object[0])).append(xBill.get("changereason")).append("   \n")
            .append("#### ").append(ResManager.loadKDString("变更内容", "XBillLogHelper_13", "mpscmm-msbd-changemodel", new Object[0]))
            .append(" ####\n").append('|').append(ResManager.loadKDString("字段名称", "XBillLogHelper_6", "mpscmm-msbd-changemodel", new Object[0])).append('|').append(ResManager.loadKDString("原值", "XBillLogHelper_7", "mpscmm-msbd-changemodel", new Object[0])).append('|').append(ResManager.loadKDString("变更值", "XBillLogHelper_8", "mpscmm-msbd-changemodel", new Object[0]))
            .append("|\n|-|-|-|\n");

        // With no loggable main fields, the table keeps only its header and separator rows.
        if (!CommonUtils.isNull(billfields)) {
            String s1, s2, s3;
            Object srcField, newField;
            DynamicProperty srcdp;
            // Every loggable field gets a row whether or not it changed. Both sides are formatted
            // with the source bill's property, so the change value is shown through the source
            // type's metadata.
            for (int fi = 0; fi < billfields.length; fi++) {
                // Any exception while reading or formatting one field drops only that row, and the
                // loop goes on to the next field.
                try {
                    srcField = srcBill.get(billfields[fi]);
                    newField = xBill.get(billfields[fi]);
                    s1 = MetaDataHelper.getPropertyAlias(srcBill.getDataEntityType(), billfields[fi]);
                    srcdp = srcBill.getDynamicObjectType().getProperty(billfields[fi]);
                    s2 = displayFieldValue(srcField, srcdp);
                    s3 = displayFieldValue(newField, srcdp);
                    billMD.append('|').append(s1).append(' ').append('|').append(s2).append(' ').append('|').append(s3).append(
                        "|\n");
                } catch (Exception e) {
                    // 无法读取的字段不记录
                }
            }
        }
        // The main-entity text is stored under the change bill's entity name and also seeds
        // "mdText", which each entry section is later appended to.
        rs.put(xBill.getDataEntityType().getName(), billMD.toString());
        rs.put("mdText", billMD.toString());

        // 子分录对比文本
        List<EntityType> entryEntities = ChangeModelHelper.getChildEntities(xBill.getDataEntityType());

        // Entries come from the change bill's type. An entry the caller gave no srcid/changetype
        // mapping for is skipped, because both keys are read from that mapping below.
        for (EntityType entryEntity : entryEntities) {
            if (xBillEntryAndField.get(entryEntity.getName()) == null) {
                continue;
            }
            // 原始单据上不存在的分录也不允许处理
            try {
                // Used only as a probe: if reading this entry from the source bill throws, the
                // entry is skipped without output.
                srcBill.getDynamicObjectCollection((entryEntity.getName()));
            } catch (Exception e) {
                continue;
            }
            // The entry field list is read from the change bill's type. The same entry name is
            // then passed as both the source and the change entry key to genMDFormatString.
            String[] canLogProperty = ChangeModelHelper.getCanLogProperty(xBill.getDataEntityType(),
                    entryEntity.getName());
            if (CommonUtils.isNull(canLogProperty)) {
                continue;
            }
            String billEntryMD = "\n#### "
                    + String.format(ResManager.loadKDString("%s变更内容", "XBillLogHelper_5", "mpscmm-msbd-changemodel", new Object[0]),
                            entryEntity.getDisplayName())
                    + " ####\n";

            // 分录对比文本
            billEntryMD += genMDFormatString(srcBill, xBill, entryEntity.getName(), entryEntity.getName(),
                    canLogProperty,
                    xBillEntryAndField.get(entryEntity.getName()).get("srcid"),
                    xBillEntryAndField.get(entryEntity.getName()).get("changetype"));
            // The entry key maps only to this section's text, while "mdText" grows in the order
            // that getChildEntities returns.
            rs.put(entryEntity.getName(), billEntryMD);
            rs.put("mdText", rs.get("mdText") + billEntryMD);
        }

        return rs;
    }

    /**
     * 版本变更日志根据要记录的字段生成MD格式文本
     * 
     * @param bill 最新业务单据
     * @param curVerXlog 当前版本变更日志
     * @param needLogFields 需要记录日志的字段
     * @return md 对比部分格式化文本
     */
    public static Map<String, String> createMdLogByLogFields(DynamicObject bill, DynamicObject curVerXlog, Set<String> needLogFields) {
        // Passes a null change bill, so the change date shown always falls back to the log's
        // "biztime".
        return createMdLogByLogFields(bill, curVerXlog, needLogFields, null);
    }

    /**
     * 版本变更日志根据要记录的字段生成MD格式文本
     * 
     * @param bill 最新业务单据
     * @param curVerXlog 当前版本变更日志
     * @param needLogFields 需要记录日志的字段
     * @param xbill 当前变更单
     * @return md 对比部分格式化文本
     */
    public static Map<String, String> createMdLogByLogFields(DynamicObject bill, DynamicObject curVerXlog, Set<String> needLogFields, DynamicObject xbill) {
        // Only a null bill yields null. curVerXlog must be non-null, since its entry collection is
        // read directly.
        if (bill == null) {
            return null;
        }
        Map<String, String> rs = new HashMap<>();
        DynamicObjectCollection logEntrys = curVerXlog.getDynamicObjectCollection("entryentity");
        // With no log rows the result is an empty map, with no header at all.
        if (logEntrys == null || logEntrys.size() == 0) {
            return rs;
        }
        // Log rows are split three ways. Rows with a blank entrykey are head fields. Cancelled
        // entry rows are grouped per row. Other entry changes are keyed by rowid plus fieldkey.
        Set<DynamicObject> headFields = new HashSet<>(8);
        Map<String, Map<String, DynamicObject>> entryLogs = new HashMap<>(8);
        Map<String, List<Map<String, DynamicObject>>> cancelEntryLogs = new HashMap<>(8);// 取消的分录
        Map<String, Map<String, DynamicObject>> cancelRowLogs = new HashMap<>(8);// 取消的分录行

        for (DynamicObject entry : logEntrys) {
            // Head rows are kept without checking fieldkey, and they are not filtered by
            // needLogFields later.
            if (StringUtils.isBlank(entry.getString("entrykey"))) {
                headFields.add(entry);
                continue;
            }
            // Entry rows with a blank fieldkey are dropped, because they cannot be placed in a
            // column.
            if (StringUtils.isNotBlank(entry.getString("fieldkey"))) {
                if (ChangeTypeEnum.CANCEL.getValue().equals(entry.getString("changetype"))) {
                    List<Map<String, DynamicObject>> list = cancelEntryLogs.computeIfAbsent(entry.getString("entrykey"),
                            k -> new ArrayList<>());
                    // The map is keyed "entrykey|rowid". Its creator also appends the new row map
                    // to the entry's list, so both structures share the same map objects and the
                    // list holds one map per cancelled row in first-seen order. For example, rows
                    // (e1,r7,qty), (e1,r7,price) and (e1,r9,qty) give a list of two maps, {qty,
                    // price} and {qty}.
                    Map<String, DynamicObject> map = cancelRowLogs.computeIfAbsent(
                            entry.getString("entrykey") + "|" + entry.getString("rowid"), k -> {
                                Map<String, DynamicObject> rowMap = new HashMap<>();
                                list.add(rowMap);
                                return rowMap;
                            });
                    // If the same row has a duplicate fieldkey, the later log row overwrites the
                    // earlier one.
                    map.put(entry.getString("fieldkey"), entry);
                } else {
                    Map<String, DynamicObject> map = entryLogs.computeIfAbsent(entry.getString("entrykey"), k -> new HashMap<>());
                    // The key is rowid joined to fieldkey with no separator. genMDFormatString
                    // looks it up as pkValue + field name, so row 1001 with field qty meets at
                    // "1001qty".
                    map.put(entry.getString("rowid") + entry.getString("fieldkey"), entry);
                }
            }
        }
        // Log rows are grouped before this check, but a null result still returns the empty map
        // before any header is built.
        LevelFieldsInfo levelFields = XlogHelper.getLevelFields(bill.getDataEntityType().getName(), needLogFields);
        // 没有需要记录的差异，直接返回
        if (levelFields == null) {
            return rs;
        }
        // Casts the type to BillEntityType to read the bill-number property from metadata rather
        // than using a fixed key.
        String billNoId = ((BillEntityType) bill.getDataEntityType()).getBillNo();
        // 变更日期字段
        Date changBillDate = null;
        // The change bill's changedate is used only when the change bill is given and declares
        // that property. Otherwise the log's biztime is used.
        if ((xbill != null) && (xbill.getDynamicObjectType().getProperty("changedate") != null)) {
            changBillDate = xbill.getDate("changedate");
        } else {
            changBillDate = curVerXlog.getDate("biztime");
        }

        // 主实体字段对比文本
        StringBuilder billMD = new StringBuilder();

        // The version shown is the log's srcbillversion plus one, so srcbillversion 3 displays as
        // 4. Reason and creator come from the log record.
        billMD.append("### ").append(bill.getDataEntityType().getDisplayName()).append('【').append(bill.getString(billNoId)).append('】').append(ResManager.loadKDString("变更情况", "XBillLogHelper_0", "mpscmm-msbd-changemodel", new Object[0])).append(" ### \n --- \n")
            .append("> ").append(ResManager.loadKDString("变更人：", "XBillLogHelper_1", "mpscmm-msbd-changemodel", new Object[0])).append(displayFieldValue(curVerXlog.get("creator"))).append("  \n")
            .append("> ").append(ResManager.loadKDString("变更单日期：", "XBillLogHelper_2", "mpscmm-msbd-changemodel", new Object[0])).append(displayFieldValue(changBillDate)).append("  \n")
            .append("> ").append(ResManager.loadKDString("变更状态：", "XBillLogHelper_12", "mpscmm-msbd-changemodel", new Object[0])).append(BizChangeStatusEnum.getName(curVerXlog.getString("changestatus"))).append("  \n")
            .append("> ").append(ResManager.loadKDString("变更版本：", "XBillLogHelper_3", "mpscmm-msbd-changemodel", new Object[0])).append(curVerXlog.getInt("srcbillversion") + 1).append("  \n")
            .append("> ").append(ResManager.loadKDString("变更原因：", "XBillLogHelper_4", "mpscmm-msbd-changemodel", new Object[0])).append(curVerXlog.get("xreason")).append("   \n")
            .append("#### ").append(ResManager.loadKDString("变更内容", "XBillLogHelper_13", "mpscmm-msbd-changemodel", new Object[0])).append(" ####\n")
            .append('|').append(ResManager.loadKDString("字段名称", "XBillLogHelper_6", "mpscmm-msbd-changemodel", new Object[0])).append('|')
            .append(ResManager.loadKDString("原值", "XBillLogHelper_7", "mpscmm-msbd-changemodel", new Object[0])).append('|')
            .append(ResManager.loadKDString("变更值", "XBillLogHelper_8", "mpscmm-msbd-changemodel", new Object[0])).append("|\n|-|-|-|\n");

        // Head rows print the stored before and after strings as they are, with no formatting or
        // pipe escaping. Their order follows HashSet iteration, not log order.
        for (DynamicObject entry : headFields) {
            String field = entry.getString("fieldkey");
            String s1 = MetaDataHelper.getPropertyAlias(bill.getDataEntityType(), field);
            billMD.append('|').append(s1).append(' ').append('|').append(entry.getString("beforevalue")).append(' ')
                .append('|').append(entry.getString("aftervalue")).append("|\n");
        }
        rs.put(bill.getDataEntityType().getName(), billMD.toString());
        rs.put("mdText", billMD.toString());

        // Maps each entry key to its loggable fields, taken from the next level of levelFields.
        Map<String, List<String>> entryFields = new HashMap<>(8);
        for (LevelFieldsInfo level : levelFields.getNextLeves()) {
            entryFields.put(level.getCurrentApKey(), level.getFields());
        }

        // 子分录对比文本
        List<EntityType> entryEntities = ChangeModelHelper.getChildEntities(bill.getDataEntityType());
        for (EntityType entryEntity : entryEntities) {
            // Only entries that levelFields lists get a section. An entry that is listed but has
            // no logs still gets a heading-only section.
            if (!entryFields.containsKey(entryEntity.getName())) {
                continue;
            }
            String[] canLogProperty = entryFields.get(entryEntity.getName()).toArray(new String[0]);
            if (CommonUtils.isNull(canLogProperty)) {
                continue;
            }
            String billEntryMD = "\n#### "
                    + String.format(ResManager.loadKDString("%s变更内容", "XBillLogHelper_5", "mpscmm-msbd-changemodel", new Object[0]),
                            entryEntity.getDisplayName())
                    + " ####\n";
            // 分录对比文本
            Map<String, DynamicObject> logs = entryLogs.get(entryEntity.getName());
            // Changed rows render first, then cancelled rows. Each call writes its own header and
            // separator, so one section can hold two tables back to back.
            if (logs != null && logs.size() > 0) {
                billEntryMD += genMDFormatString(bill, entryEntity.getName(), canLogProperty, logs);
            }
            List<Map<String, DynamicObject>> cancelLogs = cancelEntryLogs.get(entryEntity.getName());
            if (cancelLogs != null && cancelLogs.size() > 0) {
                billEntryMD += genMDFormatString4Cancel(bill, entryEntity.getName(), canLogProperty, cancelLogs);
            }

            rs.put(entryEntity.getName(), billEntryMD);
            rs.put("mdText", rs.get("mdText") + billEntryMD);
        }

        return rs;
    }

    /**
     * 根据取消行的日志生成分录MD格式文本
     * 
     * @param bill 业务单据
     * @param entryName 分录标识
     * @param billEntryFields 需要记录的分录字段
     * @param cancelLogs 取消行的日志
     * @return md 格式化文本
     */
    private static String genMDFormatString4Cancel(DynamicObject bill, String entryName, String[] billEntryFields, List<Map<String, DynamicObject>> cancelLogs) {
        // Starting with "\n|" puts the table on a fresh line, and each header alias is closed with
        // '|'.
        StringBuilder billEntryMD = new StringBuilder("\n|");
        IDataEntityType srcBilldt = bill.getDataEntityType();
        for (int fi = 0; fi < billEntryFields.length; fi++) {
            billEntryMD.append(MetaDataHelper.getEntryPropertyAlias(srcBilldt, entryName, billEntryFields[fi]));
            billEntryMD.append('|');
        }

        // 分录分割行
        billEntryMD.append("\n|");
        // Adds one centered ":-:" column per field, so the column count matches the header.
        for (int fi = 0; fi < billEntryFields.length; fi++) {
            billEntryMD.append(":-:|");
        }
        DynamicObject log;
        // Each map is one cancelled row. It is keyed by fieldkey alone, since the row part was
        // used only for grouping.
        for (Map<String, DynamicObject> logs : cancelLogs) {
            billEntryMD.append("\n|");
            for (int i = 0; i < billEntryFields.length; i++) {
                // Values come only from the log's beforevalue, so the bill's current rows are not
                // read here. Fields with no log entry give empty cells.
                log = logs.get(billEntryFields[i]);
                if (log != null) {
                    // The ~~ markers strike the old value through. The value is not escaped for
                    // pipes.
                    billEntryMD.append("~~");
                    billEntryMD.append(log.getString("beforevalue"));
                    billEntryMD.append("~~|");
                } else {
                    billEntryMD.append('|');
                }
            }
        }
        return billEntryMD.toString();
    }

    /**
     * 根据分录变更日志生成分录MD格式文本
     * 
     * @param bill 业务单据
     * @param entryName 分录标识
     * @param billEntryFields 需要记录的分录字段
     * @param entryLogs 分录变更日志，键为行主键加字段标识
     * @return md 格式化文本
     */
    public static String genMDFormatString(DynamicObject bill, String entryName, String[] billEntryFields, Map<String, DynamicObject> entryLogs) {
        // Only current bill rows with at least one logged change for the listed fields are
        // emitted. Logged cells show "before >> **after**", and the other cells show the row's
        // current value.
        StringBuilder billEntryMD = new StringBuilder("\n|");
        IDataEntityType srcBilldt = bill.getDataEntityType();
        for (int fi = 0; fi < billEntryFields.length; fi++) {
            billEntryMD.append(MetaDataHelper.getEntryPropertyAlias(srcBilldt, entryName, billEntryFields[fi]));
            billEntryMD.append('|');
        }

        DynamicObjectCollection billEntrys = bill.getDynamicObjectCollection(entryName);

        // 分录分割行
        billEntryMD.append("\n|");
        for (int fi = 0; fi < billEntryFields.length; fi++) {
            billEntryMD.append(":-:|");
        }

        if (!CommonUtils.isNull(billEntrys)) {
            DynamicObject entry;
            DynamicObject entryLog;
            StringBuilder rowMD;
            Object newValue;
            DynamicProperty newdp;
            boolean isChange;
            for (int i = 0; i < billEntrys.size(); i++) {
                entry = (DynamicObject) billEntrys.get(i);
                rowMD = new StringBuilder("\n|");
                isChange = false;
                for (int fi = 0; fi < billEntryFields.length; fi++) {
                    newValue = entry.get(billEntryFields[fi]);
                    newdp = entry.getDynamicObjectType().getProperty(billEntryFields[fi]);
                    // The lookup key is pkValue followed by the field name, matching the
                    // rowid+fieldkey keys that createMdLogByLogFields builds. For example, pk 1001
                    // and qty give "1001qty".
                    entryLog = entryLogs.get(entry.getPkValue() + billEntryFields[fi]);
                    if (entryLog != null) {
                        // For decimal properties, blank strings count as zero and the parsed
                        // values pick the arrow: before "5", after "8" gives "5 >> **8**&uarr;".
                        // Equal values fall into the down-arrow branch. Text that does not parse
                        // as a number makes new BigDecimal throw.
                        if ((Object) newdp instanceof DecimalProp) {
                            BigDecimal beforeValue = StringUtils.isBlank(entryLog.getString("beforevalue"))
                                    ? BigDecimal.ZERO
                                    : new BigDecimal(entryLog.getString("beforevalue"));
                            BigDecimal afterValue = StringUtils.isBlank(entryLog.getString("aftervalue")) ? BigDecimal.ZERO
                                    : new BigDecimal(entryLog.getString("aftervalue"));
                            if (beforeValue.compareTo(afterValue) < 0) {
                                rowMD.append(entryLog.getString("beforevalue")).append(" >> **")
                                    .append(entryLog.getString("aftervalue")).append("**&uarr;");
                            } else {
                                rowMD.append(entryLog.getString("beforevalue")).append(" >> **")
                                    .append(entryLog.getString("aftervalue")).append("**&darr;");
                            }
                        } else if (StringUtils.isEmpty(entryLog.getString("aftervalue"))) {
                            rowMD.append(entryLog.getString("beforevalue")).append(" >> ");
                        } else {
                            rowMD.append(entryLog.getString("beforevalue")).append(" >> **")
                                .append(entryLog.getString("aftervalue")).append("**");
                        }

                        rowMD = rowMD.append('|');
                        isChange = true;
                    }
                    // 其他字段，只显示变更值，
                    else {
                        // Unlogged cells in a changed row show the current value through the
                        // property-aware formatter, so that the row stays readable.
                        rowMD = rowMD.append(XBillLogHelper.displayFieldValue(newValue, newdp));
                        rowMD = rowMD.append('|');
                    }
                }
                // Rows with no logged field are left out entirely.
                if (isChange) {
                    billEntryMD.append(rowMD);
                }
            }
        }
        return billEntryMD.toString();
    }

    /**
     * @param srcBill 原始单据
     * @param xBill 新变更单据
     * @param entryName 原始单据分录属性名
     * @param xEntryName 新变更单据分录属性名
     * @param billEntryFields 分录中某字段进行比较
     * @param SrcBillEntryID 变更单分录上源分录ID的字段标识
     * @param EntryChangeType 变更单分录上变更类型的字段标识
     * @return md 格式化文本
     */
    public static String genMDFormatString(DynamicObject srcBill, DynamicObject xBill, String entryName, String xEntryName, String[] billEntryFields, String SrcBillEntryID, String EntryChangeType) {

        // Makes three passes over the change bill's rows: UPDATE rows compared to their source
        // rows, then ADDNEW rows, then CANCEL rows. Within the section, updates always precede
        // additions, which precede cancellations, whatever the row order.
        StringBuilder billEntryMD = new StringBuilder("\n|");
        IDataEntityType srcBilldt = srcBill.getDataEntityType();
        for (int fi = 0; fi < billEntryFields.length; fi++) {
            billEntryMD.append(MetaDataHelper.getEntryPropertyAlias(srcBilldt, entryName, billEntryFields[fi]));
            billEntryMD.append('|');
        }

        // The source collection is read with the same entry name. The update pass iterates it
        // directly.
        DynamicObjectCollection srcBillEntrys = srcBill.getDynamicObjectCollection(entryName);
        DynamicObjectCollection xBillEntrys = xBill.getDynamicObjectCollection(xEntryName);

        // 分录分割行
        billEntryMD.append("\n|");
        for (int fi = 0; fi < billEntryFields.length; fi++) {
            billEntryMD.append(":-:|");
        }

        if (!CommonUtils.isNull(xBillEntrys)) {
            DynamicObject xBillEntry;
            DynamicObject srcBillEntry;
            StringBuilder rowMD;
            Object srcField, newField;
            DynamicProperty srcdp, newdp;
            boolean isChange;
            // 比较有关联原始明细的变更行
            for (int i = 0; i < xBillEntrys.size(); i++) {
                xBillEntry = (DynamicObject) xBillEntrys.get(i);
                // Reads the source entry id that this change row points at. It is compared against
                // source row primary keys below.
                Long srcBillEntryID = xBillEntry.getLong(SrcBillEntryID);
                // The stored change type is matched by equals against the enum value. Rows of
                // other types are handled by the later passes or not at all.
                if (ChangeTypeEnum.UPDATE.getValue().equals(xBillEntry.get(EntryChangeType))) { // 只处理Update的单据
                    // Linear search of the source rows for each update row. An update row whose
                    // srcid matches no source row produces no output.
                    for (int j = 0; j < srcBillEntrys.size(); j++) {
                        srcBillEntry = (DynamicObject) srcBillEntrys.get(j);
                        // The source entry primary key is cast to Long, so these entries must use
                        // long keys.
                        Long xBillEntryID = (Long) srcBillEntry.getPkValue();
                        if (srcBillEntryID.longValue() == xBillEntryID.longValue()) {
                            rowMD = new StringBuilder("\n|");
                            isChange = false;
                            for (int fi = 0; fi < billEntryFields.length; fi++) {
                                srcField = srcBillEntry.get(billEntryFields[fi]);
                                srcdp = srcBillEntry.getDynamicObjectType().getProperty(billEntryFields[fi]);
                                newField = xBillEntry.get(billEntryFields[fi]);
                                newdp = xBillEntry.getDynamicObjectType().getProperty(billEntryFields[fi]);
                                // When compareField says unchanged, the cell shows the new value.
                                // Otherwise displayCompareFieldValue renders "old >> new" and the
                                // row is marked changed.
                                if (compareField(srcField, newField)) {
                                    rowMD = rowMD.append(XBillLogHelper.displayFieldValue(newField, newdp));
                                    rowMD = rowMD.append('|');
                                } else {
                                    rowMD = rowMD.append(
                                            XBillLogHelper.displayCompareFieldValue(srcField, srcdp, newField, newdp));
                                    rowMD = rowMD.append('|');
                                    isChange = true;
                                }
                            }
                            // An update row whose listed fields are all unchanged is omitted.
                            if (isChange) {
                                billEntryMD.append(rowMD);
                            }
                        }
                    }
                }
            }

            // 再比较新增行
            for (int i = 0; i < xBillEntrys.size(); i++) {
                xBillEntry = (DynamicObject) xBillEntrys.get(i);
                if (ChangeTypeEnum.ADDNEW.getValue().equals(xBillEntry.get(EntryChangeType))) {
                    // Every added row is output, even one whose listed fields are all blank.
                    billEntryMD.append("\n|");
                    for (int n = 0; n < billEntryFields.length; n++) {
                        newField = xBillEntry.get(billEntryFields[n]);
                        newdp = xBillEntry.getDynamicObjectType().getProperty(billEntryFields[n]);
                        String displayFieldValue = XBillLogHelper.displayFieldValue(newField, newdp);
                        // Blank values are left as empty cells instead of wrapping "" in
                        // asterisks, which would leave a bare "**" in the Markdown.
                        if (displayFieldValue.trim().isEmpty()) {
                            billEntryMD.append('|');
                        } else {
                            billEntryMD.append('*');
                            billEntryMD.append(displayFieldValue);
                            billEntryMD.append("*|");
                        }
                    }
                }
            }

            // 最后比较取消行 只比较取消的行
            for (int i = 0; i < xBillEntrys.size(); i++) {
                xBillEntry = (DynamicObject) xBillEntrys.get(i); // 取消行的行
                // Cancelled-row values are read from the change bill row itself. Every cell is
                // wrapped in ~~, so an empty value still prints as "~~~~".
                if (ChangeTypeEnum.CANCEL.getValue().equals(xBillEntry.get(EntryChangeType))) { // 处理取消行
                    billEntryMD.append("\n|");
                    for (int c = 0; c < billEntryFields.length; c++) { // 输出取消行的每个字段
                        newField = xBillEntry.get(billEntryFields[c]); // 取消的的那些行的值
                        newdp = xBillEntry.getDynamicObjectType().getProperty(billEntryFields[c]);

                        billEntryMD.append("~~"); // 加上删除线的标记
                        billEntryMD.append(XBillLogHelper.displayFieldValue(newField, newdp)); // 保持原始行的值不变
                        billEntryMD.append("~~|");
                    }
                }
            }
        }

        return billEntryMD.toString();
    }

    /**
     * 判断源字段值和新字段值是否相同
     * 
     * @param srcField
     * @param newField
     * @return 结果
     */
    public static boolean compareField(Object srcField, Object newField) {

        // Returns true when the two values count as equal. The checks run from type-specific cases
        // down to a plain string comparison.
        if (srcField == null && newField == null) {
            return true;
        }
        // Two empty locale values count as equal even if the objects differ.
        if (srcField instanceof OrmLocaleValue && ((OrmLocaleValue) srcField).isEmpty()
                && newField instanceof OrmLocaleValue && ((OrmLocaleValue) newField).isEmpty()) {
            return true;
        }
        // compareTo ignores scale, so 1.0 and 1.00 are equal here, whereas BigDecimal.equals would
        // say they differ.
        if (srcField instanceof BigDecimal && newField instanceof BigDecimal) {
            if (((BigDecimal) srcField).compareTo((BigDecimal) newField) == 0) {
                return true;
            }
        }
        // Reference values are equal when their primary keys are equal, whatever their loaded
        // contents.
        if (srcField instanceof DynamicObject && newField instanceof DynamicObject) {
            if (((DynamicObject) srcField).getPkValue().equals(((DynamicObject) newField).getPkValue())) {
                return true;
            }
        }
        // Multi-reference values are compared as sets of the fbasedataid primary keys. Order and
        // duplicates are ignored, and rows without a reference are skipped: [A,B,A] against [B,A]
        // is equal. This applies only when the new side is a MulBasedataDynamicObjectCollection.
        if (srcField instanceof DynamicObjectCollection && newField instanceof MulBasedataDynamicObjectCollection) {
            DynamicObjectCollection srcCollection = (DynamicObjectCollection) srcField;
            DynamicObjectCollection newCollection = (DynamicObjectCollection) newField;
            Set<Object> srcPKSet = new HashSet<>(16);
            Set<Object> newPKSet = new HashSet<>(16);
            for (DynamicObject row : srcCollection) {
                DynamicObject value = row.getDynamicObject("fbasedataid");
                if (value != null) {
                    srcPKSet.add(value.getPkValue());
                }
            }
            for (DynamicObject row : newCollection) {
                DynamicObject value = row.getDynamicObject("fbasedataid");
                if (value != null) {
                    newPKSet.add(value.getPkValue());
                }
            }
            if (newPKSet.size() == srcPKSet.size() && newPKSet.containsAll(srcPKSet)
                    && srcPKSet.containsAll(newPKSet)) {
                return true;
            }
        }
        // equals is tried in both directions, because either side may be null or of a type whose
        // equals differs from the other's.
        if (newField != null && newField.equals(srcField)) {
            return true;
        }
        if (srcField != null && srcField.equals(newField)) {
            return true;
        }
        if (srcField != null && newField != null) {
            // As a last resort, values of different types with the same text match: Long 5 and
            // Integer 5 both give "5".
            String srcFieldStr = srcField.toString();
            String newFieldStr = newField.toString();
            if (srcFieldStr == null && newFieldStr == null) {
                return true;
            }
            if (srcFieldStr != null && srcFieldStr.equals(newFieldStr)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 展示显示对比字段信息
     * 
     * @param srcField 原始字段值
     * @param srcdp 原始字段值描述
     * @param newField 新字段值
     * @param newdp 新字段值描述
     * @return string
     */
    public static String displayCompareFieldValue(Object srcField, DynamicProperty srcdp, Object newField,
        DynamicProperty newdp) {

        // Returns "" when the equality checks find no change. Otherwise it returns "old >>
        // **new**" using each side's own property.
        if (srcField == null && newField == null) {
            return "";
        } else if (srcField instanceof OrmLocaleValue && ((OrmLocaleValue) srcField).isEmpty()
                && newField instanceof OrmLocaleValue && ((OrmLocaleValue) newField).isEmpty()) {
            return "";
        } else if (newField != null && newField.equals(srcField)) {
            return "";
        } else if (srcField != null && srcField.equals(newField)) {
            return "";
        } else if (srcField instanceof BigDecimal && newField instanceof BigDecimal) {
            if (((BigDecimal) srcField).compareTo((BigDecimal) newField) == 0) {
                return "";
            } else {
                if (((BigDecimal) srcField).compareTo((BigDecimal) newField) < 0) {
                    return XBillLogHelper.displayFieldValue(srcField, srcdp) + " >> **"
                            + XBillLogHelper.displayFieldValue(newField, newdp) + "**&uarr;";
                } else if (((BigDecimal) srcField).compareTo((BigDecimal) newField) > 0) {
                    return XBillLogHelper.displayFieldValue(srcField, srcdp) + " >> **"
                            + XBillLogHelper.displayFieldValue(newField, newdp) + "**&darr;";
                }
            }
        }
        // Any pair not settled above lands here. If the new value displays as empty, only "old >>
        // " is returned, without empty bold markers.
        if (StringUtils.isEmpty(XBillLogHelper.displayFieldValue(newField, newdp))) {
            return XBillLogHelper.displayFieldValue(srcField, srcdp) + " >> ";
        }
        return XBillLogHelper.displayFieldValue(srcField, srcdp) + " >> **"
                + XBillLogHelper.displayFieldValue(newField, newdp) + "**";
    }

    /**
     * 字段原始值转化显示
     * 
     * @param newField 字段值
     * @return 显示文本
     */
    public static String displayFieldValue(Object newField) {
        // Formatter used for header values, without property metadata. Dates use a fixed
        // yyyy-MM-dd pattern, booleans print as "Yes" or "No", and the result is not escaped for
        // pipes.
        if (newField == null) {
            return "";
        } else if (newField instanceof BigDecimal) {
            BigDecimal b = (BigDecimal) newField;
            // stripTrailingZeros followed by toPlainString turns 1.500 into "1.5" and 1E+3 into
            // "1000".
            return b.stripTrailingZeros().toPlainString();// 科学计数法转化为普通计数法
        } else if (newField instanceof Date) {
            Date d = (Date) newField;
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            return df.format(d);
        } else if (newField instanceof Boolean) {
            // 判断字段为复选框
            Boolean b = (Boolean) newField;
            return b ? "Yes" : "No";
        } else if (newField instanceof DynamicObject) {

            DynamicObject dyo = (DynamicObject) newField;

            // Some basedata types are named through a nested object or a specific field. Other
            // basedata uses the type's declared name property, falling back to "name".
            if (dyo.getDataEntityType() instanceof BasedataEntityType) {
                if ("bd_materialsalinfo".equals(dyo.getDataEntityType().getName())
                        || "bd_materialpurchaseinfo".equals(dyo.getDataEntityType().getName())) {
                    return dyo.getDynamicObject("masterid").getString("name");
                } else if ("bd_operator".equals(dyo.getDataEntityType().getName())) {
                    return dyo.getDynamicObject("operatorid").getString("name");
                } else if ("bd_supplierlinkman".equals(dyo.getDataEntityType().getName())) {
                    return dyo.getString("contactperson");
                }

                String nameProp = ((BasedataEntityType) dyo.getDataEntityType()).getNameProperty();
                if (StringUtils.isNotBlank(nameProp)) {
                    return dyo.getString(nameProp);
                }

                return dyo.getString("name");
            }

            // A non-basedata object prints through its own toString.
            return dyo.toString();

        } else {
            return newField.toString();

        }
    }

    /**
     * Table-cell formatter. It uses the property to choose the display text, and most paths pass
     * through getTransString so that pipes are escaped.
     */
    public static String displayFieldValue(Object newField, DynamicProperty newdp) {
        if (newField == null) {
            return "";
        } else if (newField instanceof BigDecimal) {
            BigDecimal b = (BigDecimal) newField;
            return b.stripTrailingZeros().toPlainString();// 科学计数法转化为普通计数法
        } else if (newField instanceof Date) {
            Date d = (Date) newField;
            // The date pattern comes from the current user's format settings, looked up on every
            // call.
            String format = InteServiceHelper.getUserFormat(UserServiceHelper.getCurrentUserId()).getDateFormat()
                    .getDateFormat();
            SimpleDateFormat df = new SimpleDateFormat(format);
            return df.format(d);
        } else if (newField instanceof Boolean) {
            // 判断字段为复选框
            Boolean b = (Boolean) newField;
            // Booleans print as localized yes and no strings, unlike the English text in the
            // one-argument overload.
            return b ? ResManager.loadKDString("是", "XBillLogHelper_9", "mpscmm-msbd-changemodel", new Object[0])
                    : ResManager.loadKDString("否", "XBillLogHelper_10", "mpscmm-msbd-changemodel", new Object[0]);
        } else if (newField instanceof DynamicObject) {
            DynamicObject dyo = (DynamicObject) newField;
            // 动态对象下有多种属性，case 有新字段类型再处理
            if ((Object) newdp instanceof BasedataProp) {
                if ((Object) newdp instanceof FlexProp) {
                    return getTransString(dyo.toString());
                }

                BasedataProp bdProp = (BasedataProp) (Object) newdp;
                return getTransString(bdProp.getDisplayValue(newField));
            } else if ((Object) newdp instanceof RefBillProp) {

                RefBillProp bdProp = (RefBillProp) (Object) newdp;
                return getTransString(bdProp.getDisplayValue(newField));
            }

        } else {
            if (newField instanceof DynamicObjectCollection) {
                DynamicObjectCollection dyoCol = (DynamicObjectCollection) newField;
                // An empty collection shows as "" before any property checks run.
                if (dyoCol.isEmpty()) {
                    return "";
                }

                // Attachment properties are tested inside the MulBasedataProp branch and use their
                // own display value. Collections under other properties fall back to toString.
                if ((Object) newdp instanceof MulBasedataProp) {
                    if ((Object) newdp instanceof AttachmentProp) {
                        AttachmentProp panel = (AttachmentProp) (Object) newdp;
                        return getTransString(panel.getDisplayValue(newField));
                    }

                    MulBasedataProp mulbdPro = (MulBasedataProp) (Object) newdp;
                    return getTransString(mulbdPro.getDisplayValue(newField));
                }
                return getTransString(newField.toString());
            }

            // MulComboProp is tested before ComboProp. The raw value is cast to String and
            // resolved to item names by the property.
            if ((Object) newdp instanceof MulComboProp) {
                MulComboProp cbPros = (MulComboProp) (Object) newdp;
                return getTransString(cbPros.getItemByName((String) newField));
            }
            if ((Object) newdp instanceof ComboProp) {
                ComboProp cbPro = (ComboProp) (Object) newdp;
                List<ValueMapItem> cbItems = cbPro.getComboItems();
                ValueMapItem cbitem;

                // Finds the combo item whose value equals the stored value, skipping null items.
                // If no item matches, the raw value falls through to toString below.
                for (int i = 0; i < cbItems.size(); i++) {
                    if (cbItems.get(i) == null) {
                        continue;
                    }
                    cbitem = cbItems.get(i);
                    if (newField.equals(cbitem.getValue())) {
                        return getTransString(cbitem.getName().toString());
                    }
                }
            } else if (newField instanceof OrmLocaleValue) {
                // A locale value with no text for the current locale shows as "" instead of its
                // toString form.
                String str = ((OrmLocaleValue) newField).getLocaleValue();
                if (str == null) {
                    return "";
                }
            }
        }
        // Values of every other type, and reference values under other property types, are shown
        // by their escaped toString.
        return getTransString(newField.toString());

    }

    /**
     * 转义文本中的竖线，避免破坏MD表格
     * 
     * @param str 原始文本
     * @return String
     */
    public static String getTransString(String str) {
        // Null or empty input becomes "". Each pipe is replaced with the HTML entity &#124;, so
        // "a|b" stays in one cell as "a&#124;b".
        if (StringUtils.isNotEmpty(str)) {
            if (str.contains("|")) {
                // The pipe is escaped because replaceAll takes a regular expression, in which a
                // bare pipe means alternation.
                str = str.replaceAll("\\|", "&#124;");
            }
        } else {
            str = "";
        }

        return str;
    }
}
