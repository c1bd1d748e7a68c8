/*
 * Carries the result of expanding one bill of materials: a status and message, plus the BOM's
 * identity, type, group and creating organization as id/number/name triples. It also holds the
 * data and usage status codes, the head data and the list of component lines. A component line can
 * hold another instance of this class, which is how deeper levels nest. Status starts as success,
 * and isSuccess treats every value other than "fail" as success.
 */
package kd.mpscmm.msbd.common.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * BOM 展开结果
 */
public class SCMCBomExpandData implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * These are the two status values, and only STATUS_FAIL counts as failure in isSuccess.
     */
    public static final String STATUS_SUCCESS = "success";

    public static final String STATUS_FAIL = "fail";

    // 结果状态：success 成功，fail 失败
    private String resultStatus = STATUS_SUCCESS;

    // 结果信息
    private String resultMsg;

    // BOM
    private Long bomId;

    private String bomNumber;

    // BOM 类型
    private Long bomTypeId;

    private String bomTypeNumber;

    private String bomTypeName;

    // BOM 分组
    private Long bomGroupId;

    private String bomGroupNumber;

    private String bomGroupName;

    // 创建组织
    private Long createOrgId;

    private String createOrgNumber;

    private String createOrgName;

    // 数据状态
    private String status;

    // 使用状态
    private String enable;

    // 表头数据
    private SCMCBomHeadData headData;

    // 分录数据
    private List<SCMCBomEntryData> entryDataList;

    public String getResultStatus() {
        return resultStatus;
    }

    /**
     * Accepts any string, and null or an unexpected text still reads as success in isSuccess.
     */
    public void setResultStatus(String resultStatus) {
        this.resultStatus = resultStatus;
    }

    public String getResultMsg() {
        return resultMsg;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }

    public Long getBomId() {
        return bomId;
    }

    public void setBomId(Long bomId) {
        this.bomId = bomId;
    }

    public String getBomNumber() {
        return bomNumber;
    }

    public void setBomNumber(String bomNumber) {
        this.bomNumber = bomNumber;
    }

    public Long getBomTypeId() {
        return bomTypeId;
    }

    public void setBomTypeId(Long bomTypeId) {
        this.bomTypeId = bomTypeId;
    }

    public String getBomTypeNumber() {
        return bomTypeNumber;
    }

    public void setBomTypeNumber(String bomTypeNumber) {
        this.bomTypeNumber = bomTypeNumber;
    }

    public String getBomTypeName() {
        return bomTypeName;
    }

    public void setBomTypeName(String bomTypeName) {
        this.bomTypeName = bomTypeName;
    }

    public Long getBomGroupId() {
        return bomGroupId;
    }

    public void setBomGroupId(Long bomGroupId) {
        this.bomGroupId = bomGroupId;
    }

    public String getBomGroupNumber() {
        return bomGroupNumber;
    }

    public void setBomGroupNumber(String bomGroupNumber) {
        this.bomGroupNumber = bomGroupNumber;
    }

    public String getBomGroupName() {
        return bomGroupName;
    }

    public void setBomGroupName(String bomGroupName) {
        this.bomGroupName = bomGroupName;
    }

    public Long getCreateOrgId() {
        return createOrgId;
    }

    public void setCreateOrgId(Long createOrgId) {
        this.createOrgId = createOrgId;
    }

    public String getCreateOrgNumber() {
        return createOrgNumber;
    }

    public void setCreateOrgNumber(String createOrgNumber) {
        this.createOrgNumber = createOrgNumber;
    }

    public String getCreateOrgName() {
        return createOrgName;
    }

    public void setCreateOrgName(String createOrgName) {
        this.createOrgName = createOrgName;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getEnable() {
        return enable;
    }

    public void setEnable(String enable) {
        this.enable = enable;
    }

    /**
     * Head data and entry list are set independently of the result status, so a failed result may
     * still carry data.
     */
    public SCMCBomHeadData getHeadData() {
        return headData;
    }

    public void setHeadData(SCMCBomHeadData headData) {
        this.headData = headData;
    }

    /**
     * Null until set, so check it before iterating.
     */
    public List<SCMCBomEntryData> getEntryDataList() {
        return entryDataList;
    }

    public void setEntryDataList(List<SCMCBomEntryData> entryDataList) {
        this.entryDataList = entryDataList;
    }

    /**
     * Sets the fail constant; isSuccess then returns false until the success setter or
     * setResultStatus changes it.
     */
    public void setResultStatusFail() {
        this.resultStatus = STATUS_FAIL;
    }

    public void setResultStatusSuccess() {
        this.resultStatus = STATUS_SUCCESS;
    }

    /**
     * Tests for failure rather than success, so a status of null or "error" returns true. Only
     * exactly "fail" returns false.
     */
    public boolean isSuccess() {
        return !STATUS_FAIL.equals(resultStatus);
    }

}
