/*
 * Builds the change-log text that records how a changed bill (xBill) differs from its source bill
 * (srcBill). getBilljson compares the header fields. getBillEntryjson walks each entry collection
 * and hands it to genFormatString, which recurses into nested entries and marks each row as added,
 * updated, cancelled or unchanged. Values are compared with compareField, rendered as text by
 * displayFieldValue, given an up or down arrow by compareSizes and escaped by getTransString
 * before ChangeResumeLogInfo serialises them. ChangeModelHelper decides which fields each entity
 * logs, and a caller-supplied map tells each entry which of its fields hold the source row id, the
 * change type and the display fields.
 */
package kd.mpscmm.msbd.changemodel.business.helper;

import java.math.BigDecimal;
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
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeTypeEnum;
import kd.mpscmm.msbd.changemodel.common.pojo.ChangeResumeLogFieldInfo;
import kd.mpscmm.msbd.changemodel.common.pojo.ChangeResumeLogInfo;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * Stateless helper: every member is static, and the only shared state is the four flag constants.
 */
public class ChangeResumeLogHelper {
    
    /**
     * Flag for a field whose value differs, and for a header or row holding at least one such
     * field.
     */
    private static final String KEY_UPDATE = "*";
    /**
     * Flag for the fields and the row of an entry row whose change type is ADDNEW; those fields
     * carry no old value.
     */
    private static final String KEY_ADD = "+";
    /**
     * Row flag for a CANCEL row; it replaces any "*" that the field comparison set on that row.
     */
    private static final String KEY_DELETE = "-";
    /**
     * Flag for an unchanged field; also the starting flag of each header and row, kept when no
     * field differs.
     */
    private static final String KEY_EQUAL = "=";
    //主表
    public static String getBilljson(DynamicObject srcBill,DynamicObject xBill) {
        // Returns null when either bill is missing; otherwise one JSON object for the header,
        // keyed by the source bill's primary key and carrying no line number.
        if(srcBill != null && xBill != null) {
            ChangeResumeLogInfo cifo = new ChangeResumeLogInfo();
            cifo.setKeyId(String.valueOf(srcBill.getPkValue()));
            cifo.setKeyName(ResManager.loadKDString("单据信息", "ChangeLogHelper_0", "mpscmm-msbd-changemodel", new Object[0]));
            cifo.setKeyLine(null);
            // The header flag starts as "=" and is raised to "*" by the first field that differs;
            // it is never lowered again, so a single change marks the whole header.
            String eq = KEY_EQUAL;
            // The loggable field list comes from the changed bill's type, so each name is checked
            // against the source type below and skipped if the source has no such property.
            String[] billfields = ChangeModelHelper.getCanLogProperty(xBill.getDynamicObjectType());

            DynamicPropertyCollection srcEntitys = srcBill.getDataEntityType().getProperties();
            if (!CommonUtils.isNull(billfields)) {
                for (String billfield : billfields) {
                    if(srcEntitys.get(billfield)!= null) {
                        Object srcField = srcBill.get(billfield) ;
                        Object newField = xBill.get(billfield) ;
                        String caption = MetaDataHelper.getPropertyAlias(srcBill.getDataEntityType(), billfield);
                        // The source property drives the display of both the old and the new
                        // value, so both sides are rendered with the same combo items and basedata
                        // format.
                        DynamicProperty srcdp = srcBill.getDynamicObjectType().getProperty(billfield);
                        String oField = displayFieldValue(srcField, srcdp);
                        String nField = displayFieldValue(newField, srcdp);
                        // The raw values are compared, not the display strings built just above.
                        boolean equal = compareField(srcField, newField);
                        ChangeResumeLogFieldInfo logFieldInfo = new ChangeResumeLogFieldInfo();
                        if(equal){
                            logFieldInfo.setIsequals(KEY_EQUAL);
                        }else {
                            eq =  KEY_UPDATE;
                            logFieldInfo.setIsequals(KEY_UPDATE);
                           // Only changed numbers get an arrow: both values BigDecimal, or an
                           // IntegerProp field. For an IntegerProp whose values are not both
                           // Integer, compareSizes returns "" and nothing is added. Example: 10 →
                           // 12 is logged with the new value "12↑".
                           if(((srcField instanceof BigDecimal) && (newField instanceof BigDecimal)) || (srcdp instanceof IntegerProp)) {
                               nField += compareSizes(srcField, newField);
                            }
                        }

                        logFieldInfo.setFieldname(caption);
                        logFieldInfo.setOldValue(oField);
                        logFieldInfo.setNewValue(nField);
                        // Entries are stored per field name, so each loggable field appears once
                        // in the header object.
                        cifo.setLogFieldInfo(billfield, logFieldInfo);
                    }                 
                }
            }
            cifo.setKeyFlag(eq);
            return cifo.formatJson();
        }
        return null;
    }

    /**
     * Returns "" rather than null when a bill is missing, when no entity has loggable fields, or
     * when no entry produced output. Otherwise it returns the entry fragments joined by commas
     * inside one pair of braces.
     */
    public static String getBillEntryjson(DynamicObject srcBill,DynamicObject xBill,Map<String,Map<String,String>> xbillEntryAndField) {
        if(srcBill != null && xBill != null) {
            // Holds the loggable fields for entries at every depth, so nested genFormatString
            // calls can look up their own entity names in this same map.
            Map<String, String[]> allChangeLogProperty = getAllChangeLogPropertyMap(xBill);
            if(allChangeLogProperty.size() == 0) {
                return "";
            }
            // Only top-level entries are iterated here; deeper levels are reached through the
            // recursion inside genFormatString.
            List<EntityType> entryEntities = getChildEntities(xBill.getDataEntityType());
            StringBuilder billEntrys = new StringBuilder();
            for(EntityType entryEntity : entryEntities) {
                String name = entryEntity.getName();
                // An entry with no registration in the caller's map is not logged at all.
                if(xbillEntryAndField.get(name) == null) {
                    continue;
                }
                // Reading the collection serves as an existence probe. If the source bill's type
                // lacks this entry, the call throws and only this entry is skipped, instead of the
                // whole log failing.
                try {
                    srcBill.getDynamicObjectCollection(name);
                } catch (Exception e) {
                    //此分录实体不存在
                    continue;
                }
                String[] canLogProperty = allChangeLogProperty.get(name);
                if(CommonUtils.isNull(canLogProperty)) {
                    continue;
                }
                String billEntry = genFormatString(srcBill, xBill, xbillEntryAndField, entryEntity, allChangeLogProperty);
                if(!CommonUtils.isNull(billEntry)) {
                    billEntrys.append(billEntry).append(',');
                }
            }
            // Drops the trailing comma left by the loop; for example, fragments A and B become
            // "{A,B}".
            if(billEntrys.length() > 0) {
                return "{"+ billEntrys.substring(0, billEntrys.length()-1) + "}";
            }else{
                return "";
            }
        }else{
            return "";
        }
    }
    /**
     * Builds the JSON for one entry collection of xBill: one object per row, with child-entry JSON
     * nested inside each row object, all wrapped by ChangeResumeLogInfo under the entry name.
     * srcBill may be null, and then only ADDNEW rows produce output. Returns "" when the entry is
     * unregistered, has no loggable fields or has no rows.
     */
    public static String genFormatString(DynamicObject srcBill,DynamicObject xBill,Map<String,Map<String,String>> xBillEntryAndField,
            EntityType entryEntity, Map<String, String[]> allCanLogProperty) {
        // srcBill is not checked here, because the recursion for added rows passes null as the
        // source.
        if(xBill == null || entryEntity == null || CommonUtils.isNull(xBillEntryAndField) || CommonUtils.isNull(allCanLogProperty)) {
            return "";
        }
        //单据实体分录
        String entryName = entryEntity.getName();
        //当前实体分录字段关联信息
        Map<String, String> entryRegisterField = xBillEntryAndField.get(entryName);
        if(CommonUtils.isNull(entryRegisterField)) {
            //没有关联信息,则此分录实体不需要记录日志
            return "";
        }
        // "srcid" and "changetype" hold field names, not values. Each row is read through them to
        // get the id of its matching source row and its change type.
        String registerEntryID = entryRegisterField.get("srcid");
        String registerChangeType = entryRegisterField.get("changetype");
        //单据实体分录对象值
        DynamicObjectCollection xBillEntrys = xBill.getDynamicObjectCollection(entryName);
        // Every call made within this class first checks this entry's array with
        // CommonUtils.isNull, so it is not null when reached from there.
        String[] billEntryFields  = allCanLogProperty.get(entryName);
        if(billEntryFields.length <= 0) {
            return "";
        }
        if(CommonUtils.isNull(xBillEntrys)) {
            //没有数据,无需记录
            return "";
        }
        StringBuilder fieldJson = new StringBuilder();
        ChangeResumeLogInfo fieldinfo = new ChangeResumeLogInfo();
        fieldinfo.setKey_caption(entryName);
        //拼接entryField字段json
        int rows = 1;
        for (DynamicObject xBillEntry : xBillEntrys) {
            // The row's identity in the log is the source row id read from the registered field,
            // not the changed row's own key. The same id is matched against source row primary
            // keys further down.
            Long xBillID = xBillEntry.getLong(registerEntryID);
            String eq = KEY_EQUAL;
            ChangeResumeLogInfo cifo = new ChangeResumeLogInfo();
            cifo.setKeyId(String.valueOf(xBillID));
            cifo.setKeyName(String.valueOf(entryEntity.getDisplayName()));
            cifo.setKeyLine(String.valueOf(rows));
            // A "_"-joined text of the row's display fields, used to help locate the row in the
            // source bill.
            String displayFieldName = getDisplayFieldName(entryRegisterField, xBillEntry);
            cifo.setKeyDisplayFieldName(displayFieldName);
            rows++;
            //子实体
            List<EntityType> childEntities = getChildEntities(xBillEntry.getDataEntityType());
            //拼接每一行
            StringBuilder childField = new StringBuilder();
            // String.valueOf turns a missing value into "null", which matches no change type. Such
            // a row is therefore logged with no fields and the flag "=".
            String changetype = String.valueOf(xBillEntry.get(registerChangeType));
            // ADDNEW rows have no source row, so each field with a non-empty value is logged as
            // "+" with a null old value.
            if(ChangeTypeEnum.ADDNEW.getValue().equals(changetype)) {
                //新增数据,原始没有数据,比较后全为新增
                for(String billEntryField:billEntryFields) {
                    Object newField = xBillEntry.get(billEntryField);
                    DynamicProperty newdp = xBillEntry.getDynamicObjectType().getProperty(billEntryField);
                    String caption = MetaDataHelper.getEntryPropertyAlias(xBill.getDataEntityType(), entryName, billEntryField);
                    String nField = displayFieldValue(newField, newdp);
                    if(newField == null) {
                        //明细没有值,那就不用记录日志了
                        continue;
                    }
                    // Non-zero numbers in a new row get "↑", as growth from nothing; for example,
                    // 5 is logged as "5↑".
                    if((newField instanceof BigDecimal) ) {
                        BigDecimal newBig = (BigDecimal)newField;
                        if(newBig.compareTo(BigDecimal.valueOf(0L))!=0) {
                            nField += "↑";
                        }
                    }else if((newField instanceof Integer) ) {
                        Integer newBig = (Integer)newField;
                        if(newBig.compareTo(0)!=0) {
                            nField += "↑";
                        }
                    }
                    // Zero numbers (BigDecimal, Integer, Long) and empty strings are skipped too,
                    // so a new row logs only fields that carry a value; Boolean false is still
                    // logged.
                    boolean isNewValueNull = isNewValueNull(newField);
                    if(isNewValueNull) {
                        continue;
                    }
                    ChangeResumeLogFieldInfo logFieldInfo = new ChangeResumeLogFieldInfo();
                    logFieldInfo.setOldValue(null);
                    logFieldInfo.setNewValue(nField);
                    logFieldInfo.setIsequals(KEY_ADD);
                    logFieldInfo.setFieldname(caption);
                    cifo.setLogFieldInfo(billEntryField, logFieldInfo);
                }
                // The row is flagged "+" even if every field was skipped as empty.
                eq = KEY_ADD;
                //递归子实体
                if(childEntities.size() > 0) {
                    for(EntityType childEntity : childEntities) {
                        String childEnName = childEntity.getName();
                        String[] canLogProperty = allCanLogProperty.get(childEnName);
                        if(CommonUtils.isNull(canLogProperty)) {
                            continue;
                        }
                        //对于新增数据,因为原单为空,所以直接递归原单为空
                        String childJson = genFormatString(null, xBillEntry, xBillEntryAndField, childEntity, allCanLogProperty);
                        if(!CommonUtils.isNull(childJson)) {
                            childField.append(childJson).append(',');
                        }
                    }
                }
            } else if(ChangeTypeEnum.UPDATE.getValue().equals(changetype) || ChangeTypeEnum.CANCEL.getValue().equals(changetype)){
                //修改数据和作废数据,原始分录是有数据,要根据主键比较
                if(srcBill == null) {
                   // Skips the whole row: nothing for it is appended to the output.
                   continue;
                }
                DynamicObjectCollection srcBillEntrys = srcBill.getDynamicObjectCollection(entryName);
                
                for(DynamicObject srcBillEntry:srcBillEntrys) {
                    // Primary keys are cast to Long, so this entry's source rows must use Long
                    // keys.
                    Long srcBillID = (Long)srcBillEntry.getPkValue();
                    if(xBillID.longValue() != srcBillID.longValue()) {
                        continue;
                    }
                    for(String billEntryField:billEntryFields) {
                        Object srcField = srcBillEntry.get(billEntryField);
                        DynamicProperty srcdp = srcBillEntry.getDynamicObjectType().getProperty(billEntryField);
                        Object newField = xBillEntry.get(billEntryField);
                        DynamicProperty newdp = xBillEntry.getDynamicObjectType().getProperty(billEntryField);

                        String caption = MetaDataHelper.getEntryPropertyAlias(xBill.getDataEntityType(), entryName, billEntryField);
                        String nField = displayFieldValue(newField, newdp);
                        String oField = displayFieldValue(srcField, srcdp);
                        boolean equal = compareField(srcField, newField);
                        ChangeResumeLogFieldInfo logFieldInfo = new ChangeResumeLogFieldInfo();
                        if(equal){
                            logFieldInfo.setIsequals(KEY_EQUAL);
                        }else {
                            eq = KEY_UPDATE;
                            logFieldInfo.setIsequals(KEY_UPDATE);
                            // Unlike the header, both properties must be IntegerProp here.
                            // Example: 3 → 1 is logged with the new value "1↓".
                            if(((srcField instanceof BigDecimal) && (newField instanceof BigDecimal)) || (srcdp instanceof IntegerProp && newdp instanceof IntegerProp)) {
                                nField += compareSizes(srcField, newField);
                            }
                        }
                        logFieldInfo.setOldValue(oField);
                        logFieldInfo.setNewValue(nField);
                        logFieldInfo.setFieldname(caption);
                        cifo.setLogFieldInfo(billEntryField, logFieldInfo);
                    }
                        
                        //子实体
                        if(childEntities.size() > 0) {
                            for(EntityType childEntity : childEntities) {
                                String childEnName = childEntity.getName();
                                String[] canLogProperty = allCanLogProperty.get(childEnName);
                                if(CommonUtils.isNull(canLogProperty)) {
                                    continue;
                                }
                                //对于更新的数据,要根据主键分别查出子实体的原始值和新值,然后对进行genFormatString处理
                                String childJson = genFormatString(srcBillEntry, xBillEntry, xBillEntryAndField, childEntity, allCanLogProperty);
                                if(!CommonUtils.isNull(childJson)) {
                                    childField.append(childJson).append(',');
                                }
                            }
                        }
                    }
            }

            // CANCEL rows are still compared field by field above, but the row flag is forced to
            // "-" whatever the fields show.
            if (ChangeTypeEnum.CANCEL.getValue().equals(changetype)){
                eq = KEY_DELETE;
            }
            cifo.setKeyFlag(eq);
            if(childField.length() > 0) {
                //拼接字段过一遍把多余的","去掉
                childField.deleteCharAt(childField.length() -1);
            }
            String formatJson = cifo.formatJson();
            // The row object and its children are merged into one object: the row JSON's closing
            // brace is removed and ",children}" is appended. For example, {fields} with child
            // fragment C becomes {fields,C}. If formatJson returns empty, the child fragments are
            // appended on their own.
            if(formatJson.length() > 0) {
                //把前面cifo的json返回的"}"去掉,然后拼接","
                StringBuilder cifoStrBuilder = new StringBuilder(formatJson);
                if(childField.length() > 0) {
                    cifoStrBuilder.deleteCharAt(cifoStrBuilder.length()-1);
                    childField = cifoStrBuilder.append(',').append(childField).append('}');
                }else {
                    childField = cifoStrBuilder;
                }

            }
            //返回当前实体所有数据的json字符串
            fieldJson.append(childField).append(',');
        }

        // Removes the last separator; the rows are then wrapped under the entry name by the
        // formatJson overload that takes a body string.
        if(fieldJson.length() > 0) {
            fieldJson = new StringBuilder(fieldJson.substring(0, fieldJson.length()-1));
        }
        return fieldinfo.formatJson(fieldJson.toString());
    }
    
    //比较两者是否一致
    public static boolean compareField(Object srcField, Object newField) {
        // Checks run from the most specific to the most general. Each check returns true only on a
        // match, so a pair that fails one check falls through to the next. The result is false
        // only when exactly one side is null or the final string comparison fails.
        if (srcField == null && newField == null) {
            return true;
        }
        // Two empty multilingual values count as equal whatever their instances.
        if ((srcField instanceof OrmLocaleValue)
            && ((OrmLocaleValue)srcField).isEmpty() && (newField instanceof OrmLocaleValue) &&
            ((OrmLocaleValue)newField).isEmpty()) {
            return true;
        } 
        // BigDecimal.equals also compares scale, so 1.0 and 1.00 fail here and also fail the
        // string check below, because they print as "1.0" and "1.00".
        if ((srcField instanceof BigDecimal) && (newField instanceof BigDecimal)
            && srcField.equals(newField)) {
            return true;
        }
        // Basedata references are equal when they point to the same primary key, even when they
        // were loaded separately.
        if ((srcField instanceof DynamicObject) && (newField instanceof DynamicObject)
            && ((DynamicObject)srcField).getPkValue().equals(((DynamicObject)newField).getPkValue())) {
            return true;
        }
        // Multi-basedata values are compared as sets of the primary keys referenced by each row's
        // "fbasedataid", ignoring order and rows with no reference. This applies only when the new
        // value is a MulBasedataDynamicObjectCollection.
        if ((srcField instanceof DynamicObjectCollection) && (newField instanceof MulBasedataDynamicObjectCollection)) {
            DynamicObjectCollection srcCollection = (DynamicObjectCollection)srcField;
            DynamicObjectCollection newCollection = (DynamicObjectCollection)newField;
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
            // Sets collapse duplicates, so [A,A,B] and [B,A] count as equal, while [A] and [A,B]
            // do not.
            if (newPKSet.size() == srcPKSet.size()) {
                if ((newPKSet.containsAll(srcPKSet)) && (srcPKSet.containsAll(newPKSet))) {
                    return true;
                }
            }
        }
        // equals is tried from both sides, since either class may define it differently.
        if ((newField != null) && (newField.equals(srcField))) {
            return true;
        }
        if ((srcField != null) && srcField.equals(newField)) {
            return true;
        }
        // Last resort: values of different types are equal when they print the same text.
        if ((srcField != null) && (newField != null)) {
            String srcFieldStr = srcField.toString();
            String newFieldStr = newField.toString();
            if ((srcFieldStr == null) && (newFieldStr == null)) {
                return true;
            }
            return (srcFieldStr != null) && (srcFieldStr.equals(newFieldStr));
          }
        return false;
    }

    //比较数值大小,返回增减箭头
    public static String compareSizes(Object srcField, Object newField) {
        // Returns "↑" when the new value is larger, "↓" when it is smaller, and "" when they are
        // equal or are not both BigDecimal or both Integer. compareTo ignores scale, so 2.50 → 2.5
        // yields "".
        if (srcField instanceof BigDecimal && newField instanceof BigDecimal) {
            BigDecimal oldBig = (BigDecimal)srcField;
            BigDecimal newBig = (BigDecimal)newField;
            if (CommonUtils.isNull(oldBig) || CommonUtils.isNull(newBig)) {
                return "";
            }
            if (oldBig.compareTo(newBig) < 0) {
                return "↑";
            } else if (oldBig.compareTo(newBig) > 0) {
                return "↓";
            }
        }else if (srcField instanceof Integer && newField instanceof Integer) {
            Integer oldBig = (Integer)srcField;
            Integer newBig = (Integer)newField;
            if (CommonUtils.isNull(oldBig) || CommonUtils.isNull(newBig)) {
                return "";
            }
            if (oldBig.compareTo(newBig) < 0) {
                return "↑";
            } else if (oldBig.compareTo(newBig) > 0) {
                return "↓";
            }
        }
        return "";
    }

    //获取字段值的显示文本
    public static String displayFieldValue(Object newField , DynamicProperty newdp) {
        // Renders a value for the log according to its runtime type and, for references, combos
        // and localised text, its property; non-empty results pass through getTransString. Null
        // and empty collections give "".
        if (newField == null) {
            return "";
        }else if (newField instanceof BigDecimal) {
            BigDecimal b = (BigDecimal) newField;
            // stripTrailingZeros with toPlainString turns 12.500 into "12.5" and 1E+2 into "100".
            return b.stripTrailingZeros().toPlainString();
        } else if (newField instanceof Date) {
            Date d = (Date) newField;
            // Dates use the current user's date format, so the same value may read differently for
            // different users.
            String format = InteServiceHelper.getUserFormat(UserServiceHelper.getCurrentUserId()).getDateFormat().getDateFormat();
            SimpleDateFormat df = new SimpleDateFormat(format);
            return getTransString(df.format(d));
        } else if(newField instanceof Boolean) {
            Boolean b = (Boolean) newField;
            // Booleans are shown as the localised yes or no text.
            return b.booleanValue() ? ResManager.loadKDString("是", "ChangeLogHelper_1", "mpscmm-msbd-changemodel", new Object[0]) : ResManager.loadKDString("否", "ChangeLogHelper_2", "mpscmm-msbd-changemodel", new Object[0]);
        } else if (newField instanceof DynamicObject) {
                DynamicObject dyo = (DynamicObject) newField;
                // Flex properties are shown with toString and other basedata with the property's
                // display value. A DynamicObject under any other property also falls back to
                // toString.
                if(newdp instanceof BasedataProp) {
                    if(newdp instanceof FlexProp) {
                        return getTransString(dyo.toString());
                    }else {
                        BasedataProp bdProp = (BasedataProp)newdp;
                        return getTransString(bdProp.getDisplayValue(newField));
                    }
                } else {
                    return getTransString(dyo.toString());
                }
        } else if (newField instanceof DynamicObjectCollection) {
                DynamicObjectCollection dyoCol = (DynamicObjectCollection) newField;
                if (dyoCol.isEmpty()) {
                    return "";
                }
                // A non-empty collection under a property that is not MulBasedataProp falls
                // through to toString at the end.
                if(newdp instanceof MulBasedataProp) {
                    if(newdp instanceof AttachmentProp) {
                        AttachmentProp panel = (AttachmentProp)newdp;
                        return getTransString(panel.getDisplayValue(newField));
                    }else {
                        MulBasedataProp mulbdPro = (MulBasedataProp)newdp;
                        return getTransString(mulbdPro.getDisplayValue(newField));
                    }
                }
        } else {
            // The multi-select combo is tested first; its value is cast to String and resolved
            // through getItemByName.
            if( newdp instanceof MulComboProp) {
                MulComboProp cbPros= (MulComboProp)newdp;
                return getTransString(cbPros.getItemByName((String)newField));
            } else if( newdp instanceof ComboProp) {
                    ComboProp cbPro = (ComboProp)newdp;
                    List<ValueMapItem> cbItems = cbPro.getComboItems();
                    // A single combo value is matched against each item's value and shown by that
                    // item's name; with no match it falls through to toString.
                    for(ValueMapItem cbItem : cbItems) {
                        if(cbItem != null && newField.equals(cbItem.getValue())) {
                            return getTransString(cbItem.getName().toString());
                        }
                    }
                } else {
                    // Multilingual values show the current locale's text, or "" when that locale
                    // has none.
                    if(newField instanceof OrmLocaleValue) {
                        String str = ((OrmLocaleValue)newField).getLocaleValue();
                        if(str == null) {
                            return "";
                        }else {
                            return getTransString (str);
                        }
                    }else {
                        if(newdp instanceof AssistantProp) {
                            AssistantProp assistantPropdp = (AssistantProp)newdp;
                            return getTransString(assistantPropdp.getDisplayValue(newField));
                        }
                    }
                } 
        }
        // Reached by every type not handled above, including combo values without a matching item.
        return getTransString(newField.toString());
    }

    //对日志json格式化中不能正确显示的字符转化
    public static String getTransString(String str) {
        // Replaces characters that would break the JSON text: each backslash becomes "&#123;" and
        // each double quote "&#124;". replaceAll takes a regex, hence the doubled escaping of the
        // backslash. Null or empty input becomes "".
        if(StringUtils.isNotEmpty(str)) {
            if(str.contains("\\")) {
                str = str.replaceAll("\\\\", "&#123;");
            }
            if(str.contains("\"")) {
                str = str.replaceAll("\"", "&#124;");
            }
        }else {
            str = "";
        }
        return str;
    }
  //返回xbill的所有实体,包括其子实体可记录日志的所有字段
    public static Map<String,String[]> getAllChangeLogPropertyMap(DynamicObject xBill){
        // Keys are entity names at every depth, in the order getAllEntities yields them; if a name
        // repeats, the later put keeps its array. The map is never null and is empty when xBill is
        // null or has no entries.
        Map<String,String[]> allCanLogProperty  = new HashMap<>();
        if(xBill == null) {
            return allCanLogProperty;
        }
        List<EntityType> entities = getAllEntities(xBill.getDynamicObjectType().getProperties());
        if(entities.size() > 0) {
            for(EntityType entitie : entities) {
                String enName = entitie.getName();
                String[] canLogProperty = ChangeModelHelper.getCanLogProperty(xBill.getDataEntityType(),enName);
                allCanLogProperty.put(enName, canLogProperty);
            }
        }
        return allCanLogProperty;
    }
    
    //获取子实体,且实体类型为EntityType(实体)
    public static List<EntityType> getChildEntities(IDataEntityType entityType){
        // Returns only the direct children whose item type is an EntityType; other collection
        // properties are ignored.
        List<EntityType> childEntities = new ArrayList<>();
        if(entityType == null) {
            return childEntities;
        }
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof ICollectionProperty) {
                ICollectionProperty collProp = (ICollectionProperty) property;
                if(collProp.getItemType() instanceof EntityType) {
                    EntityType childEntity = (EntityType)collProp.getItemType();
                    childEntities.add(childEntity);
                }
            }
        }
        return childEntities;
    }
    
    /**
     * Walks depth first and adds each entry before its descendants: parent, then child, then
     * grandchild, then the parent's next sibling.
     */
    public static List<EntityType> getAllEntities(DataEntityPropertyCollection entityType){
        List<EntityType> entities = new ArrayList<>();
        if(entityType  == null) {
            return entities;
        }
        for(IDataEntityProperty property : entityType) {
            if (property instanceof ICollectionProperty) {
                ICollectionProperty collProp = (ICollectionProperty) property;
                if(collProp.getItemType() instanceof EntityType) {
                    EntityType childEntity =  (EntityType)collProp.getItemType();
                    entities.add(childEntity);
                    entities.addAll(getAllEntities(childEntity.getProperties()));
                }
            }
        }
        return entities;
    }

    /**
     * 用于获取单据行上显示的字段名称,主要用于更好定位到异动的源单数据行。
     */
    private static String getDisplayFieldName(Map<String, String> xBillEntryAndField, DynamicObject xBillEntry){
        // Builds a suffix from the comma-separated "displayfields" of the entry's registration,
        // such as "_A_B". Names missing from the row type, null values and blank text are left
        // out, and "" comes back when no display fields are set. Rendering goes through
        // XBillLogHelper, not this class's displayFieldValue.
        StringBuilder displayName = new StringBuilder();
        String displayfields = xBillEntryAndField.get("displayfields");
        if(displayfields != null){
            String[] displayfieldArr = displayfields.split(",");
            DynamicObjectType dynType = xBillEntry.getDynamicObjectType();
            for(String displayfield : displayfieldArr){
                if(dynType.getProperty(displayfield) != null){
                    Object fieldValue = xBillEntry.get(displayfield);
                    if(fieldValue != null){
                        String fieldName = XBillLogHelper.displayFieldValue(fieldValue, dynType.getProperty(displayfield));
                        if(StringUtils.isNotBlank(fieldName)){
                            displayName.append("_").append(fieldName);
                        }
                    }
                }
            }
        }
        return displayName.toString();
    }

    /**
     * Counts null, numeric zero (BigDecimal at any scale, Integer, Long) and empty strings as
     * empty; anything else, including Boolean false, counts as a value.
     */
    private static boolean isNewValueNull(Object newField) {
        if (newField == null){
            return true;
        } else if(newField instanceof BigDecimal) {
            if(((BigDecimal)newField).compareTo(BigDecimal.ZERO) == 0){
                return true;
            }
        } else if (newField instanceof Integer){
            if(((Integer)newField) == 0){
                return true;
            }
        }else if(newField instanceof Long){
            if(((Long)newField) == 0L){
                return true;
            }
        } else if (newField instanceof String){
            if(StringUtils.isEmpty((String) newField)){
                return true;
            }
        }
        return false;
    }
}
