package kd.mpscmm.msbd.datacontrol.business.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 管控方案数据实体
 */
public class CtrlSchemeInfo {
    //管控方案编码
    private String number;
    // 业务实体id
    private String EntityId = "";
    //输入条件
    private List<String> inputConditionList = new ArrayList<String>(8);
    //输出结果
    private List<String> outputResultList = new ArrayList<String>(8);
    //返回对象
    private String returnObj = "";
    // 维度主键
    private long MEMappingId;
    /**
     * Created eagerly and never replaced, so getMEMapping never returns null. Callers fill its
     * maps in place.
     */
    private ModelMapping MEMapping = new ModelMapping();
    // 条件qfilter
    private String dataRangeQfilter = "";

    /**
     * 获取管控方案编码
     *
     * @return 管控方案编码
     */
    public String getNumber() {
        return number;
    }

    /**
     * 设置管控方案编码
     *
     * @param number 管控方案编码
     */

    public void setNumber(String number) {
        this.number = number;
    }


    /**
     * 获取业务实体id
     *
     * @return java.lang.String 业务实体id
     */
    public String getEntityId() {
        // Defaults to "", so callers' equalsIgnoreCase checks are null-safe unless null is set
        // explicitly.
        return EntityId;
    }

    /**
     * 获取输入条件
     *
     * @return List<String>  输入条件
     */
    public List<String> getInputConditionList() {
        // Returns the live list. There is no setter, so callers add conditions through this
        // reference.
        return inputConditionList;
    }

    /***
     * 业务上下文映射，方案实例映射
     * @return {@link ModelMapping}
     */
    public ModelMapping getMEMapping() {
        return MEMapping;
    }

    /**
     * 添加业务实体id
     *
     * @param entityId 业务实体id
     */
    public void setEntityId(String entityId) {
        EntityId = entityId;
    }

    /**
     * 获取维度主键
     *
     * @return 维度主键
     */
    public long getMEMappingId() {
        // Primitive long, so 0 when never set.
        return MEMappingId;
    }

    /**
     * 设置维度主键
     *
     * @param MEMappingId 维度主键
     */
    public void setMEMappingId(long MEMappingId) {
        this.MEMappingId = MEMappingId;
    }

    /**
     * Gets data range qfilter.
     *
     * @return the data range qfilter
     */
    public String getDataRangeQfilter() {
        return dataRangeQfilter;
    }

    /**
     * Sets data range qfilter.
     *
     * @param dataRangeQfilter the data range qfilter
     */
    public void setDataRangeQfilter(String dataRangeQfilter) {
        this.dataRangeQfilter = dataRangeQfilter;
    }

    /**
     * 获取返回结果
     *
     * @return java.lang.String 返回结果(返回对象可能不是业务实体)
     */
    public String getReturnObj() {
        // Defaults to "". ExpointHelper calls equals on it, so it should not be set to null.
        return returnObj;
    }

    /***
     * 设置返回结果
     * @param returnObj 返回结果
     */
    public void setReturnObj(String returnObj) {
        this.returnObj = returnObj;
    }

    /**
     * 获取输出结果
     *
     * @return List<String>  输出结果
     */
    public List<String> getOutputResultList() {
        // Live list with no setter; callers populate it through this reference.
        return outputResultList;
    }
}
