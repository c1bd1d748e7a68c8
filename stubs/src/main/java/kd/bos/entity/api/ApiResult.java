/* Stand-in for the Kingdee Cosmic platform: ApiResult (a web API's answer). */
package kd.bos.entity.api;

import kd.bos.host.ApiAnswer;

public class ApiResult extends ApiAnswer<Object> {
    private static final long serialVersionUID = 1L;
    private boolean success = true;

    public static ApiResult success(Object data) {
        ApiResult r = new ApiResult();
        r.setSuccess(true);
        r.setErrorCode("0");
        r.setData(data);
        return r;
    }

    public static ApiResult fail(String message) {
        ApiResult r = new ApiResult();
        r.setSuccess(false);
        r.setMessage(message);
        return r;
    }

    public static ApiResult fail(String errorCode, String message) {
        ApiResult r = fail(message);
        r.setErrorCode(errorCode);
        return r;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        return "ApiResult{success=" + success + ", errorCode=" + getErrorCode() + ", message=" + getMessage() + ", data="
                + getData() + "}";
    }
}
