/*
 * Holds the head of an expanded bill of materials: the parent material, its base unit and the
 * version, each as id, number and name, plus a quantity. It is plain serializable state referenced
 * from SCMCBomExpandData, and nothing here fills, checks or converts the values.
 */
package kd.mpscmm.msbd.common.pojo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * BOM 展开结果：表头（主物料、基本单位、版本、数量）
 */
public class SCMCBomHeadData implements Serializable {

    private static final long serialVersionUID = 1L;

    // 主物料
    private Long materialId;

    /**
     * Number and name belong to the same material as materialId. They are set separately, and
     * nothing here keeps them in step.
     */
    private String materialNumber;

    private String materialName;

    // 基本单位
    private Long baseUnitId;

    /**
     * The base unit's number and name are likewise independent of baseUnitId.
     */
    private String baseUnitNumber;

    private String baseUnitName;

    // 版本
    private Long versionId;

    /**
     * The version's number and name are likewise independent of versionId.
     */
    private String versionNumber;

    private String versionName;

    // 数量
    private BigDecimal qty;

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public String getMaterialNumber() {
        return materialNumber;
    }

    public void setMaterialNumber(String materialNumber) {
        this.materialNumber = materialNumber;
    }

    public String getMaterialName() {
        return materialName;
    }

    public void setMaterialName(String materialName) {
        this.materialName = materialName;
    }

    public Long getBaseUnitId() {
        return baseUnitId;
    }

    public void setBaseUnitId(Long baseUnitId) {
        this.baseUnitId = baseUnitId;
    }

    public String getBaseUnitNumber() {
        return baseUnitNumber;
    }

    public void setBaseUnitNumber(String baseUnitNumber) {
        this.baseUnitNumber = baseUnitNumber;
    }

    public String getBaseUnitName() {
        return baseUnitName;
    }

    public void setBaseUnitName(String baseUnitName) {
        this.baseUnitName = baseUnitName;
    }

    public Long getVersionId() {
        return versionId;
    }

    public void setVersionId(Long versionId) {
        this.versionId = versionId;
    }

    public String getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    /**
     * qty has no default, so it is null until set; BigDecimalUtil.getNotNull reads a null as zero.
     */
    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }
}
