/*
 * Starts as a success with no error message and no rows, so a result counts as successful until
 * setSuccess(false) is called. The setters keep whatever references they are given; setCol stores
 * the collection itself, not a copy, and the class is Serializable.
 */
package kd.mpscmm.msbd.reserve.mservice;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 库存可用量查询/预留结果：是否成功、错误信息及结果行
 */
public class InventorySearchResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success = true;

    private String errMsg;

    private DynamicObjectCollection col;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public DynamicObjectCollection getCol() {
        return col;
    }

    public void setCol(DynamicObjectCollection col) {
        this.col = col;
    }
}
