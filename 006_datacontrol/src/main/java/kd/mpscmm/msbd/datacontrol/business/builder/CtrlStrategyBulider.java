/*
 * Builds a CtrlStrategyInfo that gathers the enabled data-control schemes, either from a strategy
 * record found by bill and control field or straight from a set of scheme numbers. Both paths load
 * schemes from cache and copy each enabled scheme's number, return object, entity number, entity
 * mapping id, range filter and paired input/output rows into a CtrlSchemeInfo keyed by scheme
 * number. Disabled scheme numbers are stripped from the expression, and whitespace is then
 * removed. The record-based path also fills field maps through initMapping once all schemes are
 * collected. A null result means no usable strategy.
 */
package kd.mpscmm.msbd.datacontrol.business.builder;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.business.helper.FieldMapHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.datacontrol.business.pojo.CtrlSchemeInfo;
import kd.mpscmm.msbd.datacontrol.business.pojo.CtrlStrategyInfo;
import kd.mpscmm.msbd.datacontrol.business.untils.ExpressionUtils;

/**
 * @description: 数据控制策略构建
 */
public class CtrlStrategyBulider {

    /**
     * 根据业务单据和控制字段构建策略信息
     *  找到所有启用的方案和他们的表达式
     *
     */
    public static CtrlStrategyInfo bulid(String billId, String ctrlField) {
        // 1. 判断参数是否有效
        if(CommonUtils.isNull(billId) || CommonUtils.isNull(ctrlField)){
            // Null covers every failure on this path: bad arguments, no matching strategy, no
            // entry rows or no enabled scheme.
            return null;
        }

        // 2. 加载控制策略配置
        QFilter billfilter = new QFilter("bizbill", "=", billId);
        QFilter ctrlFieldfilter = new QFilter("ctrlfield", "=", ctrlField);
        QFilter enablefilter = new QFilter("enable", "=", true);
        // All three filters must match, so only an enabled strategy for exactly this bill and
        // control field is used.
        DynamicObject ctrlStrategy = BusinessDataServiceHelper.loadSingleFromCache("msbd_datactrlstrategy",
                new QFilter[] {billfilter, ctrlFieldfilter, enablefilter});

        if(ctrlStrategy == null){
            return null;
        }

        // 3. 策略信息初始化
        CtrlStrategyInfo strategyInfo = new CtrlStrategyInfo();
        // Only the bill mapping id is stored here; its field map is loaded later in initMapping.
        strategyInfo.setMBMappingId((Long)ctrlStrategy.getDynamicObject("billmapping").getPkValue());
        // True marks a strategy backed by a stored record; the set-based overload sets false.
        strategyInfo.setExistStrategyEntity(true);

        // 4. 控制方案信息初始化， 如果控制方案不启用，就从表达式中删除
        DynamicObjectCollection entrys = ctrlStrategy.getDynamicObjectCollection("entryentity");
        if(entrys == null){
            return null;
        }
        // The expression is built by CtrlStrategyInfo from the entry rows and read back, so
        // disabled schemes can be removed from a local copy before it is stored again.
        strategyInfo.setSchemeExpression(entrys);
        String expression = strategyInfo.getSchemeExpression();

        // 5. 批量加载控制方案
        List schemeIds = (List)entrys.stream()
                .map(dyn -> dyn.getDynamicObject("datactrlscheme").getPkValue())
                .collect(Collectors.toList());
        // Scheme keys come from each entry's scheme reference. If several entries reference the
        // same scheme, they become one map key, so each scheme is handled once.
        Map<Object, DynamicObject> ctrlSchemes = BusinessDataServiceHelper.loadFromCache(schemeIds.toArray(), "msbd_datactrlscheme");

        // 6. 遍历控制方案，只处理启用的方案
        for(DynamicObject ctrlScheme : ctrlSchemes.values()){
            // A disabled scheme is not added to the collection; its number is removed from the
            // expression instead.
            if(ctrlScheme.getBoolean("enable")){
                // 6.1 基础信息配置
                CtrlSchemeInfo ctrlSchemeInfo = new CtrlSchemeInfo();
                ctrlSchemeInfo.setNumber(ctrlScheme.getString("number"));
                ctrlSchemeInfo.setReturnObj(ctrlScheme.getString("returnobject"));
                ctrlSchemeInfo.setEntityId(ctrlScheme.getDynamicObject("datactrlentity")
                           .getString("number"));
                ctrlSchemeInfo.setMEMappingId((Long) ctrlScheme.getDynamicObject("entitymapping").getPkValue());
                // 预置查询条件
                ctrlSchemeInfo.setDataRangeQfilter(ctrlScheme.getString("areajson_tag"));

                // 6.2 参数配置
                DynamicObjectCollection schemeEntrys = ctrlScheme.getDynamicObjectCollection("entryentity");
                for(DynamicObject schemeEntry : schemeEntrys){
                    String inputCondition = schemeEntry.getString("inputcondition");
                    String outputResult = schemeEntry.getString("outputresult");
                    // Rows are kept only when both the input and the output are non-empty. This
                    // keeps the two lists the same length, so index i in one pairs with index i in
                    // the other.
                    if(StringUtils.isNotEmpty(inputCondition) && StringUtils.isNotEmpty(outputResult)){
                        // 单值匹配处理
                        ctrlSchemeInfo.getInputConditionList().add(inputCondition);
                        ctrlSchemeInfo.getOutputResultList().add(outputResult);
                    }
                }
                // Keyed by scheme number; a later scheme with the same number replaces the earlier
                // one.
                strategyInfo.getCtrlSchemeColl().put(ctrlSchemeInfo.getNumber(), ctrlSchemeInfo);
            }else{
                if(expression != null){
                    // Removal is applied one disabled scheme at a time to the running expression.
                    expression = ExpressionUtils.removeString(expression, ctrlScheme.getString("number"));
                }
            }
        }

        // 7. 校验控制方案是否存在
        if(CommonUtils.isNull(strategyInfo.getCtrlSchemeColl())){
            // If every loaded scheme is disabled, the collection is empty and null is returned,
            // even though the strategy record exists.
            return null;
        }

        // 8. 删除掉空格
        if(expression != null){
            // Whitespace is removed only after all removals, so gaps left by removeString also
            // disappear; for example "S1 & S2" becomes "S1&S2".
            strategyInfo.setSchemeExpression(expression.replaceAll("\\s+", ""));
        }

        // 9. 初始化字段映射
        initMapping(strategyInfo);
        // Mappings are filled before return, so callers receive ready field maps.
        return strategyInfo;
    }

    /**
     * 控制方案构建
     *
     * @param numbers 缺省控制方案编码
     * @return 缺省控制方案
     */
    public static CtrlStrategyInfo bulid(Set<String> numbers, String expression) {
        // 1. 初始化策略信息，这里没有定义表达式信息
        CtrlStrategyInfo strategyInfo = new CtrlStrategyInfo();
        // No strategy record stands behind this result, so there is no bill mapping id and no
        // expression built from entries; the expression comes only from the caller.
        strategyInfo.setExistStrategyEntity(false);

        // 2. 批量加载指定编码的控制方案
        QFilter billfilter = new QFilter("number", "in", numbers);
        // The "in" filter matches any scheme whose number is in the given set.
        Map<Object, DynamicObject> ctrlschemes = BusinessDataServiceHelper.loadFromCache("msbd_datactrlscheme", new QFilter[] {billfilter});
        // No matching scheme at all yields null before any processing.
        if(CommonUtils.isNull(ctrlschemes)){
            return null;
        }

        // 3. 遍历控制方案
        for(DynamicObject ctrlScheme : ctrlschemes.values()){
            // 3.1 只选启用的控制方案
            if(ctrlScheme.getBoolean("enable")){
                // 3.2 控制方案基础配置
                CtrlSchemeInfo ctrlSchemeInfo = new CtrlSchemeInfo();
                ctrlSchemeInfo.setNumber(ctrlScheme.getString("number"));
                ctrlSchemeInfo.setReturnObj(ctrlScheme.getString("returnobject"));
                ctrlSchemeInfo.setEntityId(ctrlScheme.getDynamicObject("datactrlentity")
                           .getString("number"));
                ctrlSchemeInfo.setMEMappingId((Long)ctrlScheme.getDynamicObject("entitymapping").getPkValue());
                // The entity field map is loaded inline because this path never calls initMapping.
                Map<String, String> emMapping = FieldMapHelper.getFieldMapById(ctrlSchemeInfo.getMEMappingId(), "target");
                ctrlSchemeInfo.getMEMapping().setModelMapping(emMapping);
                ctrlSchemeInfo.setDataRangeQfilter(ctrlScheme.getString("areajson_tag"));

                // 3.3 控制方案输入条件配置
                DynamicObjectCollection schemeEntrys = ctrlScheme.getDynamicObjectCollection("entryentity");
                for(DynamicObject schemeEntry : schemeEntrys){
                    // 3.4 使用单值关联方案
                    String inputCondition = schemeEntry.getString("inputcondition");
                    String outputResult = schemeEntry.getString("outputresult");
                    if(StringUtils.isNotEmpty(inputCondition) && StringUtils.isNotEmpty(outputResult)){
                        // 单值匹配处理
                        ctrlSchemeInfo.getInputConditionList().add(inputCondition);
                        ctrlSchemeInfo.getOutputResultList().add(outputResult);
                    }
                }

                // 添加到综合控制方案中
                strategyInfo.getCtrlSchemeColl().put(ctrlSchemeInfo.getNumber(), ctrlSchemeInfo);
            }else{
                // 如果控制不启用，就从表达式中删除
                if(expression != null){
                    expression = ExpressionUtils.removeString(expression, ctrlScheme.getString("number"));
                }
            }
        }

        // 4 校验控制方案是否存在，并删除表达式中的空格
        if(CommonUtils.isNull(strategyInfo.getCtrlSchemeColl())){
            return null;
        }
        // A null expression leaves the scheme expression at whatever CtrlStrategyInfo holds by
        // default.
        if(expression != null){
            strategyInfo.setSchemeExpression(expression.replaceAll("\\s+", ""));
        }

       // 5 控制策略 mapping未获取，所以不需要处理
        return strategyInfo;
    }


    /**
     * Loads "target" field maps for the strategy's bill mapping id and for each scheme's entity
     * mapping id. It must run after the scheme collection is complete.
     */
    private static void initMapping(CtrlStrategyInfo strategyInfo){
        if(strategyInfo == null){
            return;
        }
        Map<String, String> mbMaping = FieldMapHelper.getFieldMapById(strategyInfo.getMBMappingId(),"target");
        strategyInfo.getMBMapping().setModelMapping(mbMaping);

        Map<String, CtrlSchemeInfo> ctrlSchemeColl = strategyInfo.getCtrlSchemeColl();
        // Guards against an empty or null scheme collection, although the caller has already
        // returned null in that case.
        if(!CommonUtils.isNull(ctrlSchemeColl)){
            for(CtrlSchemeInfo scheme : ctrlSchemeColl.values()){
                Map<String, String> meMapping = FieldMapHelper.getFieldMapById(scheme.getMEMappingId(), "target");
                scheme.getMEMapping().setModelMapping(meMapping);
            }
        }
    }

}
