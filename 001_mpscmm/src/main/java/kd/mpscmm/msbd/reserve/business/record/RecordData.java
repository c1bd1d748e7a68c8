/*
 * Carries one row of the reserve/release record table. This covers the record key, source bill
 * object and bill/entry ids, quantities in three units, material and unit ids, and the release,
 * balance and aggregate ids. It also holds a parameter map and the reserve method read during
 * matching.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.math.BigDecimal;
import java.util.Map;

/**
 * <p>RecordData</p>
 * <p>预留释放记录表数据</p>
 */
public class RecordData {
    /**
     * pkValue and aggregateId are primitive and default to 0, while the other ids are boxed and
     * default to null until set.
     */
    private long pkValue;

    private String billObjId;

    private Long billId;

    /**
     * RecordBillEntryModel.isMatch compares this against the entry's own id, the entry's bill id,
     * or the linked-id list, so it must be set before matching or unboxing it there throws.
     */
    private Long entryId;

    private BigDecimal baseQty;

    private BigDecimal qty;

    private BigDecimal qty2nd;

    private Long materialId;

    private Long baseUnitId;

    private Long unitId;

    private Long releaseId;

    private String balObj;

    private Long balId;

    private long aggregateId;

    /**
     * Keyed by the same match keys that isMatch reads; there is no default map, so it must be set
     * first.
     */
    private Map<String, Object> params;

    /**
     * A value of "2" makes isMatch accept the record without any entry id check.
     */
    private String reserveMethod;

    public String getReserveMethod() {
        return reserveMethod;
    }

    public void setReserveMethod(String reserveMethod) {
        this.reserveMethod = reserveMethod;
    }

    public long getPkValue() {
        return pkValue;
    }

    public void setPkValue(long pkValue) {
        this.pkValue = pkValue;
    }

    public String getBillObjId() {
        return billObjId;
    }

    public void setBillObjId(String billObjId) {
        this.billObjId = billObjId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public BigDecimal getBaseQty() {
        return baseQty;
    }

    public void setBaseQty(BigDecimal baseQty) {
        this.baseQty = baseQty;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getQty2nd() {
        return qty2nd;
    }

    public void setQty2nd(BigDecimal qty2nd) {
        this.qty2nd = qty2nd;
    }

    public Long getReleaseId() {
        return releaseId;
    }

    public void setReleaseId(Long releaseId) {
        this.releaseId = releaseId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public Long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(Long materialId) {
        this.materialId = materialId;
    }

    public Long getBaseUnitId() {
        return baseUnitId;
    }

    public void setBaseUnitId(Long baseUnitId) {
        this.baseUnitId = baseUnitId;
    }

    public Long getUnitId() {
        return unitId;
    }

    public void setUnitId(Long unitId) {
        this.unitId = unitId;
    }

    public String getBalObj() {
        return balObj;
    }

    public void setBalObj(String balObj) {
        this.balObj = balObj;
    }

    public Long getBalId() {
        return balId;
    }

    public void setBalId(Long balId) {
        this.balId = balId;
    }

    public long getAggregateId() {
        return aggregateId;
    }

    public void setAggregateId(long aggregateId) {
        this.aggregateId = aggregateId;
    }
}
