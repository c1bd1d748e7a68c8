/*
 * Plain holder for one proxy configuration: id, request parameter, write-back scene, bill status,
 * scene plugin, subtask size limit and async flag. An instance created without setters has a job
 * limit of 1000 and async set to true, and every other field null.
 */
package kd.mpscmm.msbd.core;

public class ApiProxycfg {
    private Long id;

    private String reqParam;

    //回写业务场景
    private String bizScenes;

    //自定义场景保存/提交/审核
    private String billStatus;

    //通用场景插件
    private String scenesPlugin;

    //单个子任务量
    private int jobLimit = 1000;

    //是否异步
    private Boolean isAsync = true;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getReqParam() {
        return reqParam;
    }

    public void setReqParam(String reqParam) {
        this.reqParam = reqParam;
    }

    public String getBizScenes() {
        return bizScenes;
    }

    public void setBizScenes(String bizScenes) {
        this.bizScenes = bizScenes;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public String getScenesPlugin() {
        return scenesPlugin;
    }

    public void setScenesPlugin(String scenesPlugin) {
        this.scenesPlugin = scenesPlugin;
    }

    /**
     * Returns 1000 until setJobLimit is called; nothing in this class checks the value, so zero or
     * negative limits are stored as given.
     */
    public int getJobLimit() {
        return jobLimit;
    }

    public void setJobLimit(int jobLimit) {
        this.jobLimit = jobLimit;
    }

    /**
     * True by default; because the field is a Boolean, setAsync(null) is stored and returned as
     * null.
     */
    public Boolean getAsync() {
        return isAsync;
    }

    public void setAsync(Boolean async) {
        isAsync = async;
    }
}
