/* Stand-in for the Kingdee Cosmic platform: DtxResponse. */
package kd.bos.kdtx.common.invoke;

import java.io.Serializable;

public class DtxResponse implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success = true;
    private String message;
    private Object data;

    public DtxResponse() {
    }

    public DtxResponse(boolean success, String message, Object data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "DtxResponse{success=" + success + ", message=" + message + ", data=" + data + "}";
    }
}
