/*
 * Keeps a two-way mapping between left and right dimension names, plus a value map for each side.
 * setModelMapping stores the forward map and rebuilds ReverseMapping from it. convert2LVMap and
 * convert2RVMap copy values across through these maps into the target side's own map, overwriting
 * entries with the same name, and return that map.
 */
package kd.mpscmm.msbd.datacontrol.business.pojo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;

import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * 维度映射信息
 */
public class ModelMapping {

    /**
     * 左值对应右值引擎维度
     */
    protected Map<String,String> ModelMapping = new HashMap<>(8);

    /**
     * 右值对应左值引擎维度
     */
    protected Map<String,String> ReverseMapping = new HashMap<>(8);
    /**
     * 左值信息
     */
    protected Map<String,Object> LeftValueMap = new HashMap<>(8);

    /**
     * 右值信息
     */
    protected Map<String,Object> RightValueMap = new HashMap<>(8);

    /**
     * 获取映射集合 K:Left,V:Right
     * @return {@link Map<String,String>}
     */
    public Map<String, String> getModelMapping() {
        return ModelMapping;
    }

    /**
     * 左维度信息
     * @return {@link Map<String,Object>}
     */
    public Map<String,Object> getLeftValueMap() {
        return LeftValueMap;
    }

    /**
     * 右维度信息
     * @return {@link Map<String,Object>}
     */
    public Map<String,Object> getRightValueMap() {
        return RightValueMap;
    }

    /**
     * 设置维度映射
     * @param modelMapping the model mapping
     */
    public void setModelMapping(Map<String, String> modelMapping) {
        // The given map is kept as is, not copied. Collectors.toMap throws IllegalStateException
        // if two left names map to the same right name, and a NullPointerException on a null left
        // name.
        ModelMapping = modelMapping;
        //反向赋值
        ReverseMapping = ModelMapping.entrySet().stream()
                .collect(Collectors.toMap(entity -> entity.getValue(), entity -> entity.getKey()));
    }

    /***
     * 转左维度MAP，右维度值存在时会被右维度值为准
     * @return {@link Map} <br>
     */
    public Map<String,Object> convert2LVMap(){
        // A null or empty right map leaves the left values untouched.
        if(CommonUtils.isNull(RightValueMap)){
            return LeftValueMap;
        }
        Iterator<Map.Entry<String, Object>> it = RightValueMap.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry<String, Object> entry = it.next();
            // Right keys with no reverse entry are skipped; with mapping {"customer":"cust"} and
            // right values {"cust":5, "x":1}, the left map gains customer=5 and x is dropped.
            if(ReverseMapping.get(entry.getKey()) != null){
                LeftValueMap.put(ReverseMapping.get(entry.getKey()),entry.getValue());
            }
        }
        return LeftValueMap;
    }
    /***
     * 转右维度MAP，左维度值存在时会被左维度值为准
     * @return {@link Map} <br>
     */
    public Map<String,Object> convert2RVMap(){
        // Mirror of convert2LVMap: a null or empty left map returns the right values unchanged.
        if(CommonUtils.isNull(LeftValueMap)){
            return RightValueMap;
        }
        Iterator<Map.Entry<String, Object>> it = LeftValueMap.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry<String, Object> entry = it.next();
            // Left keys with no mapping are skipped; mapped ones overwrite any existing right
            // value.
            if(ModelMapping.get(entry.getKey()) != null){
                RightValueMap.put(ModelMapping.get(entry.getKey()),entry.getValue());
            }
        }
        return RightValueMap;
    }

    /**
     * ReverseMapping is rebuilt only by setModelMapping, so edits made to the map returned by
     * getModelMapping are not reflected here.
     */
    public Map<String, String> getReverseMapping() {
        return ReverseMapping;
    }
}
