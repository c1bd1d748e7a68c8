/*
 * Holds one component line of an expanded bill of materials. It keeps the component material and
 * unit as id, number and name, and the usage as numerator and denominator plus a computed
 * quantity. It also keeps the usage type and the validity window, both as dates and as strings.
 * hasExpandData and expandData link the line to the next level, so nested SCMCBomExpandData
 * objects under lines form the full tree. Nothing here computes or checks values.
 */
package kd.mpscmm.msbd.common.pojo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * BOM 展开结果：分录（子项物料、单位、用量、有效期及下级展开）
 */
public class SCMCBomEntryData implements Serializable {

    private static final long serialVersionUID = 1L;

    // 分录物料
    private Long entryMaterialId;

    /**
     * Number and name describe the same material as the id. They are set separately, and nothing
     * here keeps the three in step.
     */
    private String entryMaterialNumber;

    private String entryMaterialName;

    // 分录单位
    private Long entryUnitId;

    /**
     * Like the material fields, the unit's number and name are set independently of entryUnitId.
     */
    private String entryUnitNumber;

    private String entryUnitName;

    // 用量分子
    private BigDecimal entryQtyNumerator;

    // 用量分母
    private BigDecimal entryQtyDenominator;

    // 计算数量
    private BigDecimal qty;

    // 用量类型
    private String entryQtyType;

    // 生效日期
    private Date entryValidDate;

    /**
     * String form of the valid date, kept beside the Date. The two are set separately and neither
     * is derived from the other.
     */
    private String entryValidDateStr;

    // 失效日期
    private Date entryInvalidDate;

    /**
     * String form of the invalid date, which is likewise independent of entryInvalidDate.
     */
    private String entryInvalidDateStr;

    // 是否有下级展开数据
    private Boolean hasExpandData;

    // 下级展开数据
    private SCMCBomExpandData expandData;

    public Long getEntryMaterialId() {
        return entryMaterialId;
    }

    public void setEntryMaterialId(Long entryMaterialId) {
        this.entryMaterialId = entryMaterialId;
    }

    public String getEntryMaterialNumber() {
        return entryMaterialNumber;
    }

    public void setEntryMaterialNumber(String entryMaterialNumber) {
        this.entryMaterialNumber = entryMaterialNumber;
    }

    public String getEntryMaterialName() {
        return entryMaterialName;
    }

    public void setEntryMaterialName(String entryMaterialName) {
        this.entryMaterialName = entryMaterialName;
    }

    public Long getEntryUnitId() {
        return entryUnitId;
    }

    public void setEntryUnitId(Long entryUnitId) {
        this.entryUnitId = entryUnitId;
    }

    public String getEntryUnitNumber() {
        return entryUnitNumber;
    }

    public void setEntryUnitNumber(String entryUnitNumber) {
        this.entryUnitNumber = entryUnitNumber;
    }

    public String getEntryUnitName() {
        return entryUnitName;
    }

    public void setEntryUnitName(String entryUnitName) {
        this.entryUnitName = entryUnitName;
    }

    public BigDecimal getEntryQtyNumerator() {
        return entryQtyNumerator;
    }

    public void setEntryQtyNumerator(BigDecimal entryQtyNumerator) {
        this.entryQtyNumerator = entryQtyNumerator;
    }

    public BigDecimal getEntryQtyDenominator() {
        return entryQtyDenominator;
    }

    public void setEntryQtyDenominator(BigDecimal entryQtyDenominator) {
        this.entryQtyDenominator = entryQtyDenominator;
    }

    /**
     * qty has no enforced relation to the numerator and denominator here; whoever fills the result
     * sets it.
     */
    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public String getEntryQtyType() {
        return entryQtyType;
    }

    public void setEntryQtyType(String entryQtyType) {
        this.entryQtyType = entryQtyType;
    }

    public Date getEntryValidDate() {
        return entryValidDate;
    }

    public void setEntryValidDate(Date entryValidDate) {
        this.entryValidDate = entryValidDate;
    }

    public String getEntryValidDateStr() {
        return entryValidDateStr;
    }

    public void setEntryValidDateStr(String entryValidDateStr) {
        this.entryValidDateStr = entryValidDateStr;
    }

    public Date getEntryInvalidDate() {
        return entryInvalidDate;
    }

    public void setEntryInvalidDate(Date entryInvalidDate) {
        this.entryInvalidDate = entryInvalidDate;
    }

    public String getEntryInvalidDateStr() {
        return entryInvalidDateStr;
    }

    public void setEntryInvalidDateStr(String entryInvalidDateStr) {
        this.entryInvalidDateStr = entryInvalidDateStr;
    }

    /**
     * A Boolean object that can be null as well as true or false. Unboxing a null into a boolean
     * throws, so test it with Boolean.TRUE.equals.
     */
    public Boolean getHasExpandData() {
        return hasExpandData;
    }

    public void setHasExpandData(Boolean hasExpandData) {
        this.hasExpandData = hasExpandData;
    }

    /**
     * Returns the nested expansion of this component. It is the same type as the top-level result
     * and may itself hold entries with further levels.
     */
    public SCMCBomExpandData getExpandData() {
        return expandData;
    }

    public void setExpandData(SCMCBomExpandData expandData) {
        this.expandData = expandData;
    }
}
