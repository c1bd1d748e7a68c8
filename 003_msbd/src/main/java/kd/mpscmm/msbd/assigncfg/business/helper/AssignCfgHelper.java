/*
 * Applies field-assignment rules from audited, enabled msbd_assigncfg configurations to bills.
 * triggerByOperation loads the rules for one operation and writes their values into the head or
 * into every row of the target entry. triggerByField picks the field-triggered rules whose trigger
 * field sits on the changed row's level and returns the values per row without touching the data.
 * Both share loadRules for the query, FieldPath for parsing paths, computeValue for the source
 * value and convert for the target type.
 */
package kd.mpscmm.msbd.assigncfg.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * 单据取值配置（msbd_assigncfg）：按单据操作或字段变化，给单据字段赋值。
 * 配置分录每行一条规则：
 * triggertype A 操作触发（operationkey）/ B 字段触发（triggerfield）；
 * targetfield 目标字段，valuetype A 固定值（fixedvalue）/ B 取字段值（sourcefield）/ C 清空。
 * 字段写法：表头字段直接写标识，分录字段写“分录标识.字段标识”（如 billentry.price）。
 */
public class AssignCfgHelper {

    public static final String ENTITY = "msbd_assigncfg";

    public static final String TRIGGER_OPERATION = "A";

    public static final String TRIGGER_FIELD = "B";

    public static final String VALUE_FIXED = "A";

    public static final String VALUE_FIELD = "B";

    public static final String VALUE_CLEAR = "C";

    /**
     * Loads the configuration head and only the entry columns that the rules read.
     */
    private static final String SELECT = "id,number,billentity,entryentity.seq,entryentity.triggertype,"
        + "entryentity.operationkey,entryentity.triggerfield,entryentity.targetfield,entryentity.valuetype,"
        + "entryentity.fixedvalue,entryentity.sourcefield";

    /**
     * 按操作触发取值配置，直接给单据赋值
     *
     * @param entityNumber 单据标识
     * @param bills        单据
     * @param operationKey 操作标识
     */
    public static void triggerByOperation(String entityNumber, DynamicObject[] bills, String operationKey) {
        // When isNull reports any argument as missing, nothing is assigned.
        if (CommonUtils.isNull(entityNumber) || CommonUtils.isNull(bills) || CommonUtils.isNull(operationKey)) {
            return;
        }
        List<DynamicObject> rules = loadRules(entityNumber, TRIGGER_OPERATION, operationKey);
        if (rules.isEmpty()) {
            return;
        }
        // Rules run in the order loadRules returns them for each bill, so when two rules target
        // the same field the later one wins.
        for (DynamicObject bill : bills) {
            for (DynamicObject rule : rules) {
                String target = rule.getString("targetfield");
                FieldPath targetPath = FieldPath.of(target);
                // A head target gets one value, while an entry target is evaluated per row, so a
                // source field in the same entry is read from that row.
                if (targetPath.entryName == null) {
                    setValue(bill, targetPath.field, computeValue(rule, bill, bill, null));
                } else {
                    // An unknown entry yields an empty list, so such a rule changes nothing.
                    List<DynamicObject> rows = getEntryRows(bill, targetPath.entryName);
                    for (DynamicObject row : rows) {
                        setValue(row, targetPath.field, computeValue(rule, bill, row, targetPath.entryName));
                    }
                }
            }
        }
    }

    /**
     * 按字段触发取值配置，返回要赋的值（不修改数据）
     *
     * @param entityNumber 单据标识
     * @param trgEntity    触发字段所在的数据行（单据头或分录行）
     * @param triggerField 触发字段（字段标识，或“分录标识.字段标识”）
     * @return 数据行 -> (字段标识 -> 值)
     */
    public static Map<DynamicObject, Map<String, Object>> triggerByField(String entityNumber, DynamicObject trgEntity,
        String triggerField) {
        Map<DynamicObject, Map<String, Object>> result = new LinkedHashMap<>(8);
        if (CommonUtils.isNull(entityNumber) || trgEntity == null || CommonUtils.isNull(triggerField)) {
            return result;
        }
        DynamicObject bill = getBill(trgEntity);
        // A row that is its own root is the head; otherwise the row's type name is taken as the
        // entry it belongs to.
        String trgEntryName = bill == trgEntity ? null : trgEntity.getDynamicObjectType().getName();
        // Only the field part of the passed path is used, and the entry comes from trgEntity. For
        // example, "billentry.qty" on a billentry row matches rules on billentry.qty but not on a
        // head field qty.
        String triggerName = FieldPath.of(triggerField).field;
        List<DynamicObject> rules = new ArrayList<>(8);
        for (DynamicObject rule : loadRules(entityNumber, TRIGGER_FIELD, null)) {
            FieldPath rulePath = FieldPath.of(rule.getString("triggerfield"));
            // 触发字段须是同一数据行（单据头或同一分录）上的字段
            if (triggerName.equals(rulePath.field) && Objects.equals(trgEntryName, rulePath.entryName)) {
                rules.add(rule);
            }
        }
        if (rules.isEmpty()) {
            return result;
        }
        // A later rule on the same row and field overwrites the earlier value in the result map.
        for (DynamicObject rule : rules) {
            FieldPath targetPath = FieldPath.of(rule.getString("targetfield"));
            List<DynamicObject> targetRows = new ArrayList<>(8);
            if (targetPath.entryName == null) {
                targetRows.add(bill);
            } else if (targetPath.entryName.equals(trgEntryName)) {
                targetRows.add(trgEntity);
            } else {
                targetRows.addAll(getEntryRows(bill, targetPath.entryName));
            }
            for (DynamicObject row : targetRows) {
                // Unlike setValue, a target field that the row's type lacks still appears in the
                // result, with the value unconverted.
                Object value = computeValue(rule, bill, row, row == bill ? null : targetPath.entryName);
                // Keys are the row objects themselves, and insertion order follows rule order.
                result.computeIfAbsent(row, k -> new LinkedHashMap<>(8))
                    .put(targetPath.field, convert(row, targetPath.field, value));
            }
        }
        return result;
    }

    private static List<DynamicObject> loadRules(String entityNumber, String triggerType, String operationKey) {
        QFilter filter = new QFilter("billentity", "=", entityNumber);
        // Only audited and enabled configurations count. Sorting by number sets the rule order.
        filter.and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
        filter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        DynamicObject[] cfgs = BusinessDataServiceHelper.load(ENTITY, SELECT, new QFilter[] {filter}, "number");
        List<DynamicObject> rules = new ArrayList<>(8);
        if (cfgs == null) {
            return rules;
        }
        for (DynamicObject cfg : cfgs) {
            for (DynamicObject rule : cfg.getDynamicObjectCollection("entryentity")) {
                // Rules of the other trigger type, or without a target field, are dropped.
                if (!triggerType.equals(rule.getString("triggertype"))
                    || CommonUtils.isNull(rule.getString("targetfield"))) {
                    continue;
                }
                // A null operation key keeps every rule of the type; otherwise the key must match
                // ignoring case.
                if (operationKey != null && !operationKey.equalsIgnoreCase(rule.getString("operationkey"))) {
                    continue;
                }
                rules.add(rule);
            }
        }
        return rules;
    }

    /**
     * 规则的取值：固定值、字段值（分录字段取同一行，表头字段取单据头）或清空
     */
    private static Object computeValue(DynamicObject rule, DynamicObject bill, DynamicObject row, String rowEntryName) {
        String valueType = rule.getString("valuetype");
        // Clear returns null, which is written to the field as is.
        if (VALUE_CLEAR.equals(valueType)) {
            return null;
        }
        if (VALUE_FIELD.equals(valueType)) {
            FieldPath sourcePath = FieldPath.of(rule.getString("sourcefield"));
            // A blank source field yields null.
            if (sourcePath.field == null) {
                return null;
            }
            // Head source fields are read from the bill, whatever row is being filled.
            if (sourcePath.entryName == null) {
                return bill.get(sourcePath.field);
            }
            // An entry source must be in the same entry as the target row. Target billentry.amount
            // with source billentry.price reads that row's price, while source otherentry.price
            // throws.
            if (sourcePath.entryName.equals(rowEntryName)) {
                return row.get(sourcePath.field);
            }
            // A head target with an entry source also ends here, since rowEntryName is null for
            // the head.
            throw new KDBizException(String.format(ResManager.loadKDString("取值配置的来源字段“%s”与目标字段不在同一分录。",
                "AssignCfgHelper_0", "mpscmm-msbd-mservice"), rule.getString("sourcefield")));
        }
        // Any other value type, including fixed, gives the configured text, which convert then
        // turns into the field's type.
        return rule.getString("fixedvalue");
    }

    private static void setValue(DynamicObject row, String field, Object value) {
        // Fields the row's type does not have are skipped without error.
        if (row.getDynamicObjectType().getProperty(field) == null) {
            return;
        }
        row.set(field, convert(row, field, value));
    }

    /**
     * 按目标字段类型转换取值；基础资料按主键或编码加载
     */
    private static Object convert(DynamicObject row, String field, Object value) {
        IDataEntityProperty prop = row.getDynamicObjectType().getProperty(field);
        // Null values and already-loaded base data objects pass through unchanged.
        if (prop == null || value == null || value instanceof DynamicObject) {
            return value;
        }
        String text = value.toString().trim();
        if (prop instanceof BasedataProp) {
            if (text.isEmpty()) {
                return null;
            }
            String refEntity = ((BasedataProp) prop).getBaseEntityId();
            QFilter filter = new QFilter("number", "=", text);
            // All-digit text matches by number or by id, so "1001" loads the record whose number
            // is "1001" or whose id is 1001. Other text matches by number only.
            if (text.matches("-?\\d+")) {
                filter.or(new QFilter("id", "=", Long.valueOf(text)));
            }
            // The lookup uses the platform's cached single-record load on the referenced base
            // entity.
            return BusinessDataServiceHelper.loadSingleFromCache(refEntity, new QFilter[] {filter});
        }
        if (prop instanceof DecimalProp) {
            // Empty text becomes zero for numeric fields, and non-numeric text throws
            // NumberFormatException from the parse.
            return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
        }
        if (prop instanceof IntegerProp) {
            return text.isEmpty() ? 0 : Integer.valueOf(text);
        }
        if (prop instanceof LongProp) {
            return text.isEmpty() ? 0L : Long.valueOf(text);
        }
        if (prop instanceof BooleanProp) {
            // Only "true" in any case, or "1", gives true; anything else, such as "yes", gives
            // false.
            return "true".equalsIgnoreCase(text) || "1".equals(text);
        }
        if (prop instanceof DateProp && !(value instanceof Date)) {
            // Ten-character text is taken as a date alone and padded with midnight before
            // Timestamp parses it. Other text must already be in Timestamp's yyyy-mm-dd hh:mm:ss
            // form.
            return text.isEmpty() ? null : java.sql.Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text);
        }
        // Other field types, and date fields given a Date, keep the value as is.
        return value;
    }

    private static List<DynamicObject> getEntryRows(DynamicObject bill, String entryName) {
        // A missing entry property gives an empty list instead of an error.
        if (bill.getDynamicObjectType().getProperty(entryName) == null) {
            return Collections.emptyList();
        }
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryName);
        return rows == null ? Collections.<DynamicObject>emptyList() : rows;
    }

    private static DynamicObject getBill(DynamicObject row) {
        DynamicObject current = row;
        // Climbs parents until one is not a DynamicObject, so any entry row at any depth reaches
        // the bill head.
        while (current.getParent() instanceof DynamicObject) {
            current = (DynamicObject) current.getParent();
        }
        return current;
    }

    /**
     * 字段路径：分录标识（表头字段为空）+ 字段标识
     */
    private static final class FieldPath {

        private final String entryName;

        private final String field;

        private FieldPath(String entryName, String field) {
            this.entryName = entryName;
            this.field = field;
        }

        /**
         * Splits at the last dot, so "billentry.price" gives entry billentry and field price.
         * "price" alone is a head field, and null or blank gives both parts null.
         */
        static FieldPath of(String path) {
            if (path == null || path.trim().isEmpty()) {
                return new FieldPath(null, null);
            }
            String text = path.trim();
            int dot = text.lastIndexOf('.');
            return dot < 0 ? new FieldPath(null, text) : new FieldPath(text.substring(0, dot), text.substring(dot + 1));
        }
    }
}
