/*
 * Turns serialized FilterCondition JSON either into a QFilter for queries or into a formula script
 * evaluated in memory against a DynamicObject. parseFilter builds the QFilter from entity
 * metadata. The execExcelFormula methods build a script with FilterBuilder, gather values for the
 * script's variables from the object into a map, and evaluate it with FormulaEngine.
 * execExcelFormulaHasNoEntry picks the header or entry variant by the object's type, and
 * getProValue resolves dotted variable paths for both.
 */
package kd.mpscmm.msbd.reserve.business.strategy.engine.parser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserService;

/**
 * <p>说明<p>
 * QFilter的json使用说明
 */
public class FilterParser {

    private static final Log logger = LogFactory.getLog(FilterParser.class);

    /**
     * @param jsonCondition [{"left":"baseunit","comparer":"G","right":100169,"logic":""}]
     * @param entityName    实体名称
     * @return kd.bos.orm.query.QFilter
     * @Description 这种格式转QFilter
     */
    public static QFilter parseFilter(String jsonCondition, String entityName) {
        // Null or blank JSON yields the always-true filter 1 = 1; together with the fallback
        // below, this method never returns null.
        if (jsonCondition == null || jsonCondition.trim().isEmpty()) {
            return new QFilter("1", "=", 1);
        }

        FilterCondition condition = SerializationUtils.fromJsonString(jsonCondition, FilterCondition.class);
        FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityName), condition);
        fb.setUserService(new UserService());
        fb.buildFilter();
        QFilter filter = fb.getQFilter();
        if (filter == null) {
            filter = new QFilter("1", "=", 1);
        }
        return filter;
    }

    public static boolean execExcelFormula(String filterstr, DynamicObject data) {
        // The cast requires a header object; entry rows go through execExcelFormulaByEntry, which
        // execExcelFormulaHasNoEntry selects by type.
        MainEntityType entityType = (MainEntityType) data.getDataEntityType();

        FilterCondition condition = SerializationUtils.fromJsonString(filterstr, FilterCondition.class);
        FilterBuilder fb = new FilterBuilder(entityType, condition);
        String[] script = fb.buildFilterScript();
        logger.info("script:"+script);
        // Only the first element of the built script is evaluated.
        BOSExpression expr = new BOSExpression(script[0]);
        Map<String, Object> ctx = new HashMap<>();

        Set<String> vars = expr.getVars();
        // 不存在属性 则直接通过
        if (vars.isEmpty()) {
            // A script with no variables counts as a match without being evaluated.
            return true;
        }

        for (String var : vars) {
            String[] sp = var.split("\\.");
            IDataEntityProperty property = entityType.findProperty(sp[0]);
            // Variables whose first segment is not a property, or is an entry collection, get no
            // value in the map.
            if (property == null || property instanceof EntryProp) {
                continue;
            }
            // Multilingual text is put in as its locale value; other properties are resolved along
            // their dotted path by getProValue.
            if (property instanceof MuliLangTextProp) {
                ctx.put(var, data.getLocaleString(var).getLocaleValue());
            } else {
                ctx.put(var, getProValue(var, data));
            }
        }
        logger.info("匹配器单据map值"+ctx);
        logger.info("expr:"+expr.getExpr());
        // The formula result is cast straight to boolean, so the script has to evaluate to a
        // Boolean.
        boolean exec = (boolean) FormulaEngine.execExcelFormula(expr.getExpr(), ctx, null);
        logger.info("匹配结果"+exec);
        return exec;
    }

    public static boolean execExcelFormulaByEntry(String filterstr, DynamicObject entry) {
        // The filter script is built against the entry's parent header type, while properties are
        // looked up on the entry type itself.
        EntryType entityType = (EntryType) entry.getDataEntityType();
        MainEntityType parent = (MainEntityType) entityType.getParent();

        FilterCondition condition = SerializationUtils.fromJsonString(filterstr, FilterCondition.class);
        FilterBuilder fb = new FilterBuilder(parent, condition);
        String[] script = fb.buildFilterScript();
        BOSExpression expr = new BOSExpression(script[0]);
        Map<String, Object> ctx = new HashMap<>();

        Set<String> vars = expr.getVars();
        // 不存在属性 则直接通过
        if (vars.isEmpty()) {
            return true;
        }

        for (String var : vars) {
            String[] sp = var.split("\\.");
            IDataEntityProperty property = entityType.findProperty(sp[0]);
            // When the first segment is not an entry property, as in a variable like prefix.qty,
            // the second segment is tried on the entry type.
            if (property == null && sp.length > 1) {
                property = entityType.findProperty(sp[1]);
            }
            if (property == null) {
                continue;
            }
            if (property instanceof MuliLangTextProp) {
                // Multilingual values are read by the resolved property name, which also covers
                // variables whose first segment was skipped above.
                ctx.put(var, entry.getLocaleString(property.getName()).getLocaleValue());
            } else {
                ctx.put(var, getProValue(var, entry));
            }
        }
        boolean exec = (boolean) FormulaEngine.execExcelFormula(expr.getExpr(), ctx, null);
        return exec;
    }

    /**
     * @param filterstr 过滤条件
     * @param entry     实体或分录，需处理 被过滤实体和过滤条件实体不一致的情况
     * @return boolean
     * @Description 处理未分录，当被过滤实体和过滤条件实体不一致，分录的情况
     */
    public static boolean execExcelFormulaHasNoEntry(String filterstr, DynamicObject entry) {
        // Entry rows are matched against their parent header's filter definition; any other object
        // is treated as a header.
        if (entry.getDataEntityType() instanceof EntryType) {
            return execExcelFormulaByEntry(filterstr, entry);
        } else {
            return execExcelFormula(filterstr, entry);
        }
    }

    /**
     * Walks a dotted path from the object; e.g. with form id bill, the var bill.material.number
     * skips the leading bill, reads material, then reads number from that object. A null link
     * returns null, and a final OrmLocaleValue is unwrapped to its locale value.
     */
    public static Object getProValue(String var, DynamicObject data) {
        String formId = data.getDataEntityType().getName();
        String[] sp = var.split("\\.");
        Object value = null;
        for (int i = 0; i < sp.length; i++) {
            if (i == 0) {
                if (formId.equals(sp[i])) {
                    i++;
                }
                value = data.get(sp[i]);
            } else {
                if (value == null) {
                    return value;
                }
                value = ((DynamicObject) value).get(sp[i]);
            }
        }
        if (value instanceof OrmLocaleValue) {
            value = ((OrmLocaleValue) value).getLocaleValue();
        }
        return value;
    }
}
