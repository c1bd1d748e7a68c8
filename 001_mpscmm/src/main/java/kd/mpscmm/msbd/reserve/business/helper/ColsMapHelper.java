/*
 * Looks up enabled field-mapping records in sbs_billfieldmapping that pair a source bill with a
 * target object, and wraps each record in a ColsMap. The demand and release shortcuts fix the
 * target to one of two form ids. The other static helpers check that a balance column map has
 * baseunit and baseqty, evaluate a quantity expression against an entry, and list the manual
 * reserve schemes that apply to a requirement bill as combo items. Listing schemes loads the bill,
 * narrows schemes by status, the auto flag and the aggregate configuration, then keeps those whose
 * apply-org check and filter formula accept the bill.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.mpscmm.msbd.reserve.business.SchemeHelper;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.strategy.engine.parser.FilterParser;

/**
 * @Description 字段映射帮助类，提供需求单据字段映射配置的查询
 */
public class ColsMapHelper {

    /**
     * 加载需求方默认的需求单据的字段映射配置映射
     *
     * @param formId
     * @return
     */
    public static ColsMap findDemandBillColMap(String formId) {
        // Delegates to the single-bill lookup, so a missing mapping throws a business exception
        // instead of returning null.
        return ColsMapHelper.findBillColMaps(formId, "msmod_std_request_bill");
    }

    /**
     * A key that is present but mapped to null counts as missing. With only baseunit set, the
     * message lists "baseqty"; with neither set, it lists "baseunit,baseqty".
     */
    public static void mappingConfig(Map<String, String> balColMap){
        List<String> mustSetFieldList= Arrays.asList("baseunit","baseqty");
        StringBuilder sb = new StringBuilder();
        for (String field:mustSetFieldList){
            if (balColMap.get(field)==null){
                sb.append(field).append(",");
            }
        }
        if (sb.length()>0){
            // Removes the trailing comma left by the loop, so the list reads "baseunit,baseqty"
            // rather than "baseunit,baseqty,".
            sb.deleteCharAt(sb.length()-1);
            throw new KDBizException(String.format(ResManager.loadKDString("预留失败，%1$s没有配置，请检查预留供应对象的预留映射配置（预留供应模型）。",
                    "ReserveService_9", "mpscmm-mscommon-reserve", new Object[0]), sb));
        }
    }
    /**
     * 加载履约方默认的释放单据的字段映射配置映射
     *
     * @param formId
     * @return
     */
    public static ColsMap findReleaseBillColMap(String formId) {
        // Same lookup with the release bill as target; it also throws when no enabled mapping
        // exists.
        return ColsMapHelper.findBillColMaps(formId, "msmod_releasebill");
    }

    /**
     * 返回指定来源单据的字段映射配置映射
     *
     * @param sourceBillIds
     * @return
     */
    public static Map<String, ColsMap> findBillColMaps(Collection<String> sourceBillIds, String targetBillId) {
        // The result is keyed by each record's sourcebill_id. A source bill with no enabled
        // mapping is absent from the map. If several records share a source bill, the last one
        // iterated overwrites the earlier ones.
        Map<String, ColsMap> colMaps = new HashMap<>(sourceBillIds.size());
        QFilter filter = new QFilter("sourcebill", "in", sourceBillIds);
        filter = filter.and(new QFilter("targetobj", "=", targetBillId));
        filter.and("isenable", "=", Boolean.TRUE);
        Map<Object, DynamicObject> objs = BusinessDataServiceHelper.loadFromCache("sbs_billfieldmapping", filter.toArray());
        for (DynamicObject obj : objs.values()) {
            colMaps.put(obj.getString("sourcebill_id"), new ColsMap(obj));
        }
        return colMaps;
    }

    /**
     * 返回指定来源单据的字段映射配置映射
     *
     * @param sourceBill    来源单据
     * @param targetBillId
     * @return
     */
    public static ColsMap findBillColMaps(String sourceBill, String targetBillId) {
        // Blank arguments give null without querying, while a valid pair with no record throws
        // below.
        if (StringUtils.isBlank(sourceBill) || StringUtils.isBlank(targetBillId)) {
            return null;
        }
        QFilter filter = new QFilter("sourcebill", "=", sourceBill);
        filter = filter.and(new QFilter("targetobj", "=", targetBillId));
        filter.and("isenable", "=", Boolean.TRUE);
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("sbs_billfieldmapping", filter.toArray());
        if (obj == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("未找到相应的预留映射配置：%1$s。",
                    "ReserveContext_3", "mpscmm-mscommon-reserve", new Object[0]),sourceBill));
        }

        return new ColsMap(obj);
    }

    /**
     * 返回指定来源单据的字段映射配置映射（允许不存在映射，不存在时返回null，由调用方自己处理）
     *
     * @param sourceBill 来源单据
     * @param targetBillId
     * @return ColsMap对象
     */
    public static ColsMap findBillColMap(String sourceBill, String targetBillId) {
        // Same query as findBillColMaps(String, String), but here a missing record returns null so
        // the caller can decide what to do.
        if (StringUtils.isBlank(sourceBill) || StringUtils.isBlank(targetBillId)) {
            return null;
        }
        QFilter filter = new QFilter("sourcebill", "=", sourceBill);
        filter = filter.and(new QFilter("targetobj", "=", targetBillId));
        filter.and("isenable", "=", Boolean.TRUE);
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache("sbs_billfieldmapping", filter.toArray());
        if (obj == null) {
            return null;
        }
        return new ColsMap(obj);
    }

    /**
     * 按映射表达式计算分录上的数量
     *
     * @param entry
     * @param key 数量映射表达式
     * @return
     */
    public static BigDecimal getMpingQty(DynamicObject entry, String key) {
        // Each variable in the expression is bound to the entry's BigDecimal field named by the
        // segment after the first dot, or by the whole name when it has no dot. For example,
        // "entry.qty*2" binds "entry.qty" to entry.getBigDecimal("qty"), and "a.b.c" reads field
        // "b".
        BOSExpression bosExpression = new BOSExpression(key);
        Set<String> vars = bosExpression.getVars();
        Map<String, Object> param = new HashMap<>(8);
        for (String var : vars) {
            String[] split = var.split("\\.");
            String val;
            if (split.length > 1) {
                val = var.split("\\.")[1];
            } else {
                val = var.split("\\.")[0];
            }
            param.put(var, entry.getBigDecimal(val));
        }
        // The formula result is cast directly, so a formula that yields a non-BigDecimal value
        // throws ClassCastException.
        return (BigDecimal) FormulaEngine.execExcelFormula(bosExpression.getExpr(), param);
    }

    /**
     * 查询该需求单据能够匹配到的手工预留方案
     *
     * @param requestBillNo
     * @return
     */
    public static List<ComboItem> getEffectiveSchemeItem(String requestBillNo, long requestBillId) {
        List<ComboItem> entryItems = new ArrayList<>(16);
        // requestBillNo is passed as the entity name of the cached load, and requestBillId as its
        // primary key.
        DynamicObject requestBill = BusinessDataServiceHelper.loadSingleFromCache(requestBillId, requestBillNo);
        if (requestBill == null) {
            throw new KDBizException(ResManager.loadKDString("请选择有效的单据。",
                    "ReserveSchemeSelectPlugin_3", "mpscmm-mscommon-reserve", new Object[0]));
        }

        Map<Object, DynamicObject> schemeMap = getEnableManualSchemeMap(requestBillNo, requestBill);
        for (DynamicObject scheme : schemeMap.values()) {
            // Each option shows "name【number】" and carries the scheme id as a string value.
            ComboItem item = new ComboItem(new LocaleString(String.format("%s【%s】", scheme.getString("name"), scheme.getString("number"))), scheme.get("id").toString());
            entryItems.add(item);
        }
        return entryItems;
    }

    /**
     * 获取需求方指定需求单据对应的手工预留方案
     *
     * @param requestBillNo
     * @param requestBill
     * @return
     */
    private static Map<Object, DynamicObject> getEnableManualSchemeMap(String requestBillNo, DynamicObject requestBill) {
        // Candidates are schemes for this requirement form with status "A" and autoreserve off,
        // which makes them manual schemes.
        QFilter fs = new QFilter("require_bill", "=", requestBillNo);
        fs = fs.and(new QFilter("status", "=", "A"));
        fs = fs.and(new QFilter("autoreserve", "=", false));

        //融合预留版本
        Map<String, Object> aggregateCfg = ReserveAggregateHelper.getAggregateConfig();
        // When aggregation is off, only non-aggregate schemes are kept. When it is on but
        // compatibleDetail is false, only aggregate schemes are kept. When both are true, no
        // aggregate condition is added. A missing key fails on unboxing.
        boolean isAggregate = (boolean) aggregateCfg.get("isAggregate");
        if (!isAggregate) {
            fs = fs.and(new QFilter("aggregate", "=", Boolean.FALSE));
        } else if (!(boolean) aggregateCfg.get("compatibleDetail")) {
            //只能融合预留
            fs = fs.and(new QFilter("aggregate", "=", Boolean.TRUE));
        }
        Map<Object, DynamicObject> schemeMap = BusinessDataServiceHelper.loadFromCache("msmod_reserve_scheme", fs.toArray());

        //校验业务组织、应用组织和预留过滤条件
        MainEntityType billType = (MainEntityType) requestBill.getDataEntityType();
        // The name of the main-org field comes from the bill's metadata. The org must be filled,
        // or the method stops with a business exception.
        String mainOrg = billType.getMainOrg();
        DynamicObject org = requestBill.getDynamicObject(mainOrg);
        if (org == null) {
            throw new KDBizException(ResManager.loadKDString("需求单据主业务组织为空。",
                    "ReserveSchemeSelectPlugin_4", "mpscmm-mscommon-reserve", new Object[0]));
        }

        // The per-org lot number map is built once for all candidate schemes and reused in every
        // apply-org check inside the loop.
        Map<Long, String> orgLotNum = SchemeHelper.getOrgLotNumMap(org, schemeMap.values());
        Map<Object, DynamicObject> validateMap = new HashMap<>(8);
        for (DynamicObject scheme : schemeMap.values()) {
            // A scheme is kept only when both its apply-org check and its req_filter_value formula
            // pass for this bill. Results are keyed by the scheme's long id.
            if (SchemeHelper.checkApplyorg(scheme, (Long) org.getPkValue(), orgLotNum)) {
                //解析预留过滤条件数据
                if (FilterParser.execExcelFormula(scheme.getString("req_filter_value"), requestBill)) {
                    validateMap.put(scheme.getLong("id"), scheme);
                }
            }
        }
        return validateMap;
    }

}
