/*
 * Serializable result of image recognition: image URL, OCR text, JSON organized by the large
 * model, error message and success flag.
 */
package kd.mpscmm.msbd.workbench.pojo;

import java.io.Serializable;

/**
 * 影像识别结果：图片地址、OCR 识别文本、大模型整理结果（JSON）、错误信息及是否成功
 */
public class IdentifyResultInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String imgUrl;

    private String ocrResult;

    private String gptResult;

    private String errMsg;

    /**
     * Defaults to false with the no-argument constructor.
     */
    private boolean success;

    public IdentifyResultInfo() {
    }

    /**
     * Stores all five values as given, with no checks.
     */
    public IdentifyResultInfo(String imgUrl, String ocrResult, String gptResult, String errMsg, boolean success) {
        this.imgUrl = imgUrl;
        this.ocrResult = ocrResult;
        this.gptResult = gptResult;
        this.errMsg = errMsg;
        this.success = success;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getOcrResult() {
        return ocrResult;
    }

    public void setOcrResult(String ocrResult) {
        this.ocrResult = ocrResult;
    }

    public String getGptResult() {
        return gptResult;
    }

    public void setGptResult(String gptResult) {
        this.gptResult = gptResult;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
