/*
 * Holds a control strategy: its control schemes keyed by scheme number, a dimension mapping, and
 * an expression that combines scheme numbers with brackets and logic signs. The expression can be
 * set directly or built from scheme entry rows. Numbers of schemes that did not match are
 * collected in unMatchedSchemes, and isAllUnMatched compares that count with the number of
 * schemes.
 */
package kd.mpscmm.msbd.datacontrol.business.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 管控策略数据实体
 */
public class CtrlStrategyInfo {

    // 组合方案,key:管控方案编码,value:{@link CtrlSchemeInfo}
    private Map<String, CtrlSchemeInfo> ctrlSchemeColl = new HashMap<>(8);
    // 维度DBM主键
    private long MBMappingId;
    // 维度匹配引擎映射
    private ModelMapping MBMapping = new ModelMapping();
    // 管控方案表达式
    private String schemeExpression = "";
    //策略实体是否存在
    private boolean isExistStrategyEntity = true;
    /**
     * Numbers of schemes that did not match; callers add to the list returned by the getter.
     */
    private List<String> unMatchedSchemes = new ArrayList<>(8);

    /**
     * 获取管控方案集合（编码+方案定义）
     *
     * @return Map<String, CtrlSchemeinfo>  方案集合
     */
    public Map<String, CtrlSchemeInfo> getCtrlSchemeColl() {
        // Returns the live map, so schemes are registered by putting into it directly.
        return ctrlSchemeColl;
    }


    public long getMBMappingId() {
        return MBMappingId;
    }

    /**
     * 方案实例映射
     *
     * @return {@link ModelMapping}
     */
    public ModelMapping getMBMapping() {
        return MBMapping;
    }

    /**
     * 统一维度DBM主键
     *
     * @param MBMappingId 维度DBM主键
     */
    public void setMBMappingId(long MBMappingId) {
        this.MBMappingId = MBMappingId;
    }

    /**
     * 获取策略方案表达式
     *
     * @return java.lang.String 表达式字符串
     */
    public String getSchemeExpression() {
        return schemeExpression;
    }

    /**
     * 设置策略方案表达式
     *
     * @param expression 表达式字符串
     */
    public void setSchemeExpression(String expression) {
        this.schemeExpression = expression;
    }

    /**
     * 根据管控方案实体
     * 设置策略方案表达式(管控策略调用，组合方案条目DBM)
     *
     * @param entrys 管控方案实体集合
     */
    public void setSchemeExpression(DynamicObjectCollection entrys) {
        // Each entry adds its left bracket, scheme number, right bracket and logic, with null
        // parts treated as empty; rows ("(", A, "", "&") and ("", B, ")", "|") give "(A&B)|". Each
        // entry must reference a scheme.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            String number = entry.getDynamicObject("datactrlscheme").getString("number");
            builder.append(Objects.toString(entry.get("leftbracket"), "")).append(number).append(Objects.toString(entry.get("rightbracket"), "")).append(Objects.toString(entry.getString("logic"), ""));
        }
        // Drops one trailing '&' or '|' left by the last entry's logic, so "(A&B)|" becomes
        // "(A&B)"; an empty collection gives "".
        if (builder.length() > 0 && (builder.charAt(builder.length() - 1) == '&' || builder.charAt(builder.length() - 1) == '|')) {
            builder.deleteCharAt(builder.length() - 1);
        }
        this.schemeExpression = builder.toString();
    }


    public boolean isExistStrategyEntity() {
        return isExistStrategyEntity;
    }

    public void setExistStrategyEntity(boolean existStrategyEntity) {
        isExistStrategyEntity = existStrategyEntity;
    }

    /**
     * 获取不满足的管控方案编码
     *
     * @return list
     */
    public List<String> getUnMatchedSchemes() {
        return unMatchedSchemes;
    }

   public boolean isAllUnMatched(){
        // Compares counts only; with no schemes and no unmatched numbers this is true, and a
        // number added twice counts twice.
        return ctrlSchemeColl.size() == unMatchedSchemes.size();
   }
}
