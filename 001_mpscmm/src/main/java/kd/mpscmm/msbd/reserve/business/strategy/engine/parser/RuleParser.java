/*
 * Builds the QFilter that selects candidate inventory for a rule. Each row of the rule's
 * rule_entry becomes a condition through RuleRowParser, and the rows are chained left to right
 * using the logic stored on the preceding row. A default filter on material and base unit, taken
 * from the request entry, is added at the end. One overload uses fixed field names; the other maps
 * field names through stdInv2Inv and also handles a null rule and entries that lack those
 * properties.
 */
package kd.mpscmm.msbd.reserve.business.strategy.engine.parser;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;

/**
 * <p>说明<p>
 * 将库存规则分录解析为QFilter
 */
public class RuleParser {

    private static final Log logger = LogFactory.getLog(RuleParser.class);

    /**
     * Rows are folded without precedence: rows r0, r1, r2 with logic and on r0 and or on r1 give
     * (r0 and r1) or r2. The last row's logic is never read.
     */
    public static QFilter toQFilter(DynamicObject rule, DynamicObject requestBill, DynamicObject requestEntry) {
        // 获取 分录
        DynamicObjectCollection rows = rule.getDynamicObjectCollection("rule_entry");
        if (rows.isEmpty()) {
            // A rule with no rows falls back to matching material, unit and base unit only.
            return getDefaultFilter(requestEntry);
        }
        QFilter filter = RuleRowParser.toQFilter(rows.get(0), requestBill, requestEntry);
        for (int i = 1; i < rows.size(); i++) {
            QFilter tmpFilter = RuleRowParser.toQFilter(rows.get(i), requestBill, requestEntry);
            filter = LogicParser.mergeWithQFilter(filter, tmpFilter, rows.get(i - 1).getString("logic"));
        }
        filter.and(getDefaultFilter(requestEntry));
        return filter;
    }

    /**
     * 所有规则匹配都增加默认的匹配物料、基本单位
     */
    public static QFilter toQFilter(DynamicObject rule, Map<String, String> stdInv2Inv,
            DynamicObject requestBill, DynamicObject requestEntry) {
        // A null rule or a rule with no rows gives just the default filter, which stays 1 = 1 when
        // neither material nor base unit applies.
        if (rule == null) {
            return getDefaultFilter(requestEntry, stdInv2Inv);
        }
        // 获取 分录
        DynamicObjectCollection rows = rule.getDynamicObjectCollection("rule_entry");
        if (rows.isEmpty()) {
            return getDefaultFilter(requestEntry, stdInv2Inv);
        }
        // Rows are folded the same way as in the other overload, with each row resolved through
        // the stdInv2Inv field mapping.
        QFilter filter = RuleRowParser.toQFilter(rows.get(0), stdInv2Inv, requestBill, requestEntry);
        for (int i = 1; i < rows.size(); i++) {
            QFilter tmpFilter = RuleRowParser.toQFilter(rows.get(i), stdInv2Inv, requestBill, requestEntry);
            filter = LogicParser.mergeWithQFilter(filter, tmpFilter, rows.get(i - 1).getString("logic"));
        }
        filter.and(getDefaultFilter(requestEntry, stdInv2Inv));

        logger.info("QFilter: " + filter);
        return filter;
    }

    /**
     * 自定义物料、单位过滤
     *
     * @param requestEntry 分录，通过分录的物料、单位、基本单位来过滤
     * @return kd.bos.orm.query.QFilter
     * @Description 获取默认的物料、单位、基本单位过滤
     */
    private static QFilter getDefaultFilter(DynamicObject requestEntry) {
        DynamicObject materielValue = requestEntry.getDynamicObject("material");
        DynamicObject unit = requestEntry.getDynamicObject("unit");
        DynamicObject baseUnit = requestEntry.getDynamicObject("base_unit");
        // Uses the fixed inventory field names materiel, unit and baseunit, and reads the primary
        // key of all three entry references.
        QFilter materielFilter = new QFilter("materiel", "=", materielValue.getPkValue());
        QFilter unitFilter = new QFilter("unit", "=", unit.getPkValue());
        QFilter baseUnitFilter = new QFilter("baseunit", "=", baseUnit.getPkValue());
        return materielFilter.and(unitFilter).and(baseUnitFilter);
    }

    /**
     * 非自定义物料、单位过滤时使用
     * 增加物料、基本单位过滤
     *
     * @param requestEntry 分录,通过分录的物料对应的属性、基本单位对应的属性来过滤
     * @param stdInv2Inv 当前操作分录中物料对应的属性、基本单位对应的属性作为key，要查询单据库存的物料与基本单位对应属性作为value
     * @return kd.bos.orm.query.QFilter
     */
    private static QFilter getDefaultFilter(DynamicObject requestEntry, Map<String, String> stdInv2Inv) {
        // Starts from 1 = 1. A bd_material material replaces it with a material filter, and a base
        // unit is then added with and.
        QFilter filter = new QFilter("1", "=", 1);
        try {
            DynamicObject materielValue = requestEntry.getDynamicObject("material");
            // Material is filtered only when it is a bd_material object; the inventory field name
            // comes from stdInv2Inv under the key materiel.
            if (materielValue != null && materielValue.getDynamicObjectType().getName().equals("bd_material")) {
                filter = new QFilter(stdInv2Inv.get("materiel"), "=", materielValue.getPkValue());
            }
        } catch (Exception e) {
            // A failure while reading material, such as the entry type lacking that property, is
            // logged at info level and the filter built so far is kept.
            logger.info(StringUtils.join(new String[]{"当前的分录没有物料这个属性:",
                    requestEntry.getDynamicObjectType().getName(), e.getMessage()}));
        }
        try {
            DynamicObject baseUnit = requestEntry.getDynamicObject("base_unit");
            if (baseUnit != null) {
                // The base-unit field name comes from stdInv2Inv under the key baseunit.
                filter = filter.and(new QFilter(stdInv2Inv.get("baseunit"), "=", baseUnit.getPkValue()));
            }
        } catch (Exception e) {
            logger.info(StringUtils.join(new String[]{"当前的分录没有基础单位这个属性:",
                    requestEntry.getDynamicObjectType().getName(), e.getMessage()}));
        }
        return filter;
    }

}
