/*
 * Builds ORM query filters that turn one strategy rule row into a condition on stock records. Each
 * rule row names a stock column, a compare type, and either a literal value or a key that
 * ReserveHelper.getProValue reads from the requesting bill or entry. The four-argument toQFilter
 * first maps the stock column to a query field through getDBField. Both overloads fall back to the
 * filter "1 = 1", which matches every record, when the rule cannot be applied. The parseToLong
 * helpers turn literal text into Long values when it parses, so numeric ids compare as numbers.
 */
package kd.mpscmm.msbd.reserve.business.strategy.engine.parser;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;

import org.apache.commons.lang3.StringUtils;

public class RuleRowParser {
    private static final Log logger = LogFactory.getLog(RuleRowParser.class);

    /**
     * 针对方案中的配置并且与 行标准库存 对应的表达式，进行解析并生成QFilter
     */
    public static QFilter toQFilter(DynamicObject ruleRow, DynamicObject requestBill, DynamicObject requestEntry) {
        String property = ruleRow.getString("std_inv_col_no");
        String compareType = ruleRow.getString("compare_type");

        // 基本参数（QFilter(property, compareTypeStr, value)）里，column是标准库存字段，value是方案里的配置
        Object value;
        // For value-type comparisons the literal comes from require_bill_col_no, or from
        // require_bill_col when the first is null or an empty string; text such as "100" becomes
        // the Long 100.
        if (CompareTypeParser.isValueType(compareType)) {
            value = parseToLong(ruleRow.get("require_bill_col_no"));
            if (value == null || value.equals("")) {
                value = parseToLong(ruleRow.get("require_bill_col"));
            }
        } else {
            String valueKey = ruleRow.getString("require_bill_col_no");
            value = ReserveHelper.getProValue(valueKey, requestBill, requestEntry);
        }

        // Any missing piece yields the match-all filter instead of an exception, so the rule does
        // not narrow the query.
        if (value == null || property == null || compareType == null) {
            return new QFilter("1", "=", 1);
        }

        return new QFilter(property, CompareTypeParser.toQFilterType(compareType), value);
    }

    /**
     * Returns Long.valueOf of the text when it parses and otherwise the input unchanged; a null
     * input makes toString throw, which is caught, so null comes back as null.
     */
    private static Object parseToLong(Object value) {
        StringBuilder errSb = new StringBuilder();
        try {
            return Long.valueOf(value.toString());
        } catch (Exception e) {
            errSb.append(e.getMessage());
        }
        return value;
    }

    /**
     * All or nothing: if any element fails to parse, the original string array is returned, so
     * "1,2,x" stays as three strings while "1,2" gives two Longs.
     */
    private static Object[] parseToLong(String[] split) {
        StringBuilder errSb = new StringBuilder();
        Object[] values = new Object[split.length];

        try {
            for (int i = 0; i < split.length; i++) {
                values[i] = Long.valueOf(split[i]);
            }
            return values;
        } catch (Exception e) {
            errSb.append(e.getMessage());
            return split;
        }
    }

    /**
     * 针对方案中的配置并且与 行标准库存 对应的表达式，进行解析并生成QFilter
     */
    public static QFilter toQFilter(DynamicObject ruleRow, Map<String, String> stdInv2Inv, DynamicObject requestBill, DynamicObject requestEntry) {
        String property = ruleRow.getString("std_inv_col_no");
        String compareType = ruleRow.getString("compare_type");
        // The stock column is translated to the real query field before use; the guard below
        // returns the match-all filter when the compare type is missing or the mapped field is
        // empty or blank.
        String propertyKey = getDBField(stdInv2Inv, property);
        if (StringUtils.isEmpty(property) || compareType == null || propertyKey == null || propertyKey.trim().isEmpty()) {
            return new QFilter("1", "=", 1);
        }

        // 基本参数（QFilter(property, compareTypeStr, value)）里，column是标准库存字段，value是方案里的配置
        Object value;
        if (CompareTypeParser.isValueType(compareType)) {
            value = parseToLong(ruleRow.get("require_bill_col_no"));
            if (value == null || value.equals("")) {
                value = parseToLong(ruleRow.get("require_bill_col"));
            }
        } else {
            // Compare types E and F take no value from the rule or the bill: they are built with a
            // null value and return before the blank-value check further down.
            if (compareType.equals("E")) {
                QFilter qFilter = new QFilter(propertyKey, CompareTypeParser.toQFilterType(compareType), null);
                return qFilter;
            }
            if (compareType.equals("F")) {
                QFilter qFilter = new QFilter(propertyKey, CompareTypeParser.toQFilterType(compareType), null);
                return qFilter;
            }
            // For G the value always comes from the bill, and a blank bill value does not disable
            // the rule; instead it matches stock rows whose field is null or a single space.
            if (compareType.equals("G")) {
                String valueKey = ruleRow.getString("require_bill_col_no");
                Object value1 = ReserveHelper.getProValue(valueKey, requestBill, requestEntry);
                // 单据值为空时，匹配库存字段为空的记录
                if (value1 == null || value1.toString().trim().isEmpty() || value1 instanceof DynamicObjectCollection && ((DynamicObjectCollection) value1).isEmpty()) {
                    QFilter qFilter = new QFilter(propertyKey, "is null", null).or(new QFilter(propertyKey, "=", " "));
                    return qFilter;
                }
                QFilter qFilter = new QFilter(propertyKey, CompareTypeParser.toQFilterType(compareType), value1);
                return qFilter;
            }
            String valueKey = ruleRow.getString("require_bill_col_no");
            value = ReserveHelper.getProValue(valueKey, requestBill, requestEntry);
        }

        if (value == null || value.toString().trim().isEmpty() || value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isEmpty()) {
            return new QFilter("1", "=", 1);
        }
        // When the operator resolves to "in", the value text is split on commas, so "101,102"
        // becomes [101L, 102L] through the all-or-nothing parse.
        if ("in".equals(CompareTypeParser.toQFilterType(compareType))) {
            Object[] values = parseToLong(value.toString().split(","));
            return new QFilter(propertyKey, CompareTypeParser.toQFilterType(compareType), values);
        }
        // A collection value is turned into the fbasedataid_id of each element and is always
        // compared with "in", whatever compare type is configured.
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection valueCol = (DynamicObjectCollection) value;
            int size = valueCol.size();
            Object[] valueList = new Object[size];
            for (int i = 0; i < size; i++) {
                valueList[i] = ((DynamicObject) valueCol.get(i)).get("fbasedataid_id");
            }
            return new QFilter(propertyKey, "in", valueList);
        }
        return new QFilter(propertyKey, CompareTypeParser.toQFilterType(compareType), value);
    }

    /**
     * 将标准库存字段映射为库存字段
     */
    private static String getDBField(Map<String, String> stdInv2Inv, String stdInvField) {
        String value;
        // A dotted path maps only its first segment and keeps the rest, so with a map entry a→x
        // the field "a.b" becomes "x.b".
        if (!stdInvField.contains(".")) {
            value = stdInv2Inv.get(stdInvField);
        } else {
            String[] keys = StringUtils.split(stdInvField, ".");
            String key = keys[0];
            String firstKey = stdInv2Inv.get(key);
            keys[0] = firstKey;
            value = StringUtils.join(keys, ".");
        }
        // 找不到映射字段时记录警告
        if (value == null || value.isEmpty()) {
            logger.warn("没找到映射字段, 标准库存字段： " + stdInvField);
        }
        return value;
    }
}
