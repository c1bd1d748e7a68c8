/*
 * Serializable result of a bill count. It holds the count, or a message when counting fails, along
 * with a millisecond timestamp, a status and an error code.
 */
package kd.mpscmm.msbd.workbench.pojo;

import java.io.Serializable;

import kd.mpscmm.msbd.workbench.enums.CountStatusEnum;

/**
 * 单据统计结果：统计值（出错时为提示信息）、统计时间戳（毫秒）、状态及错误编码（CountErrorCode）
 */
public class CountRst implements Serializable {

    private static final long serialVersionUID = 1L;

    private String count;

    private String timeStamp;

    /**
     * Defaults to SUCCESS, so a result counts as successful unless the status is changed.
     */
    private CountStatusEnum status = CountStatusEnum.SUCCESS;

    /**
     * Null unless it is set.
     */
    private String errorCode;

    public CountRst() {
    }

    /**
     * Only the count and timestamp are set here. Status stays SUCCESS and errorCode stays null.
     */
    public CountRst(String count, String timeStamp) {
        this.count = count;
        this.timeStamp = timeStamp;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public CountStatusEnum getStatus() {
        return status;
    }

    public void setStatus(CountStatusEnum status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }
}
