/* Stand-in for the Kingdee Cosmic platform: CustomApiResult (an open-API answer). */
package kd.bos.openapi.common.result;

import kd.bos.host.ApiAnswer;

public class CustomApiResult<T> extends ApiAnswer<T> {
    private static final long serialVersionUID = 1L;
    private boolean status;

    public static <T> CustomApiResult<T> success(T data) {
        CustomApiResult<T> r = new CustomApiResult<>();
        r.status = true;
        r.setErrorCode("0");
        r.setData(data);
        return r;
    }

    public static <T> CustomApiResult<T> fail(String errorCode, String message) {
        CustomApiResult<T> r = new CustomApiResult<>();
        r.status = false;
        r.setErrorCode(errorCode);
        r.setMessage(message);
        return r;
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "CustomApiResult{status=" + status + ", errorCode=" + getErrorCode() + ", message=" + getMessage() + ", data="
                + getData() + "}";
    }
}
