package kd.mpscmm.msbd.datacontrol.business.pojo;

/**
 * 输出数据实体
 */
public class CtrlDataInfo {
    //是否通过
    private Boolean isAllow;
    // 控制对象
    private String outputResult;
    // 管控方案
    private String CtrlScheme;
    // 业务数据
    private Long data;

    /**
     * 是否通过
     *
     * @return 是否通过
     */
    public Boolean isAllow() {
        // Boxed and null until setAllow is called, so unboxing it in a condition throws NPE.
        return isAllow;
    }

    /**
     * 是否通过
     *
     * @param allow 是否通过
     */
    public void setAllow(Boolean allow) {
        isAllow = allow;
    }

    /**
     * 获取输出结果
     *
     * @return 输出结果
     */
    public String getOutputResult() {
        return outputResult;
    }

    /**
     * 业务数据
     *
     * @return 业务数据
     */
    public Long getData() {
        return data;
    }

    /**
     * 业务数据
     *
     * @param data 业务数据
     */
    public void setData(Long data) {
        this.data = data;
    }

    /**
     * 输出结果
     *
     * @param ctrlObject 输出结果
     */
    public void setOutputResult(String ctrlObject) {
        // The ctrlObject parameter is stored as the output result.
        outputResult = ctrlObject;
    }

    /**
     * 管控方案
     *
     * @return 管控方案
     */
    public String getCtrlScheme() {
        return CtrlScheme;
    }

    /**
     * 管控方案
     *
     * @param ctrlScheme 管控方案
     */
    public void setCtrlScheme(String ctrlScheme) {
        CtrlScheme = ctrlScheme;
    }

}
