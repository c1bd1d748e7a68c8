/* Stand-in host: the error code, message and data shared by the web and open-API answers (ApiResult, CustomApiResult). */
package kd.bos.host;

import java.io.Serializable;

public class ApiAnswer<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private String errorCode;
    private String message;
    private T data;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
