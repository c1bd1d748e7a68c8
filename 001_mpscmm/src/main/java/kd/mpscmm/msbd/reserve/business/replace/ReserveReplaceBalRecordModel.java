/*
 * Holds one stock balance record used when saving reservations after a replacement. It carries the
 * balance and source-bill identifiers, the material and its units, and stock quantities in three
 * measures: base, numerator and package. Locked amounts start at zero and grow through the add
 * methods. Available quantities are not stored; each getAvb method computes its value on every
 * call as the stock quantity minus the locked total. The stock quantities start null, so the
 * setters must run before any getAvb call.
 */
package kd.mpscmm.msbd.reserve.business.replace;

import java.math.BigDecimal;

/**
 * @类名：ReserveReplaceBalRecordModel
 * @描述：替换后保存的预留预约库存查询模型
 */
public class ReserveReplaceBalRecordModel {

    /**
     * 库存表单标识
     */
    private String balFormId = null;
    /**
     * 库存主键
     */
    private Long balId = 0L;
    /**
     * 库存的单据ID
     */
    private Long billId = 0L;
    /**
     * 库存的单据编号
     */
    private String billNo = null;
    /**
     * 单据分录序号
     */
    private Long billEntrySeq = 0L;
    /**
     * 单据分录ID
     */
    private Long entryId = 0L;
    /**
     * 库存基本数量
     */
    private BigDecimal baseQty;
    /**
     * 单据分录数量（分子）
     */
    private BigDecimal qty;
    /**
     * 单据分录包装数量（分子）
     */
    private BigDecimal qty2nd;
    /**
     *锁定基本数量
     */
    private BigDecimal lockBaseQty = BigDecimal.ZERO;
    /**
     *锁定数量（分子）
     */
    private BigDecimal lockQty = BigDecimal.ZERO;
    /**
     *锁定包装数量（分子）
     */
    private BigDecimal lockQty2nd = BigDecimal.ZERO;

    /**
     * 物料基本单位总数量
     */
    private BigDecimal totalBaseQty = BigDecimal.ZERO;

    public Long getBalId() {
        return balId;
    }

    public void setBalId(Long balId) {
        this.balId = balId;
    }

    public void setBaseQty(BigDecimal baseQty) {
        this.baseQty = baseQty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public void setQty2nd(BigDecimal qty2nd) {
        this.qty2nd = qty2nd;
    }

    /**
     * Unlike the id fields above, which default to 0L, these three start null until set.
     */
    private Long materialId;
    private Long baseUnitId;
    private Long unitId;

    public String getBalFormId() {
        return balFormId;
    }

    public void setBalFormId(String balFormId) {
        this.balFormId = balFormId;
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

    public BigDecimal getLockBaseQty() {
        return lockBaseQty;
    }

    public BigDecimal getLockQty() {
        return lockQty;
    }

    public BigDecimal getLockQty2nd() {
        return lockQty2nd;
    }

    /**
     * Locks only accumulate, and there is no setter to reset them. Calls adding 3 and then 2 leave
     * a lock of 5.
     */
    public void addLockBaseQty(BigDecimal lockBaseQty) {
        this.lockBaseQty = this.lockBaseQty.add(lockBaseQty);
    }

    public void addLockQty(BigDecimal lockQty) {
        this.lockQty = this.lockQty.add(lockQty);
    }

    public void addLockQty2nd(BigDecimal lockQty2nd) {
        this.lockQty2nd = this.lockQty2nd.add(lockQty2nd);
    }

    /**
     * Requires setBaseQty to have run, because baseQty has no initial value. With baseQty 10 and
     * locks of 3 and 2, the result is 5. Nothing caps the result at zero, so locks larger than the
     * stock give a negative value.
     */
    public BigDecimal getAvbBaseQty() {
        return baseQty.subtract(lockBaseQty);
    }

    /**
     * Numerator counterpart of getAvbBaseQty, computed the same way. It needs setQty to have run
     * first.
     */
    public BigDecimal getAvbQty() {
        return qty.subtract(lockQty);
    }

    /**
     * Package counterpart of getAvbBaseQty. It needs setQty2nd to have run first.
     */
    public BigDecimal getAvbQty2nd() {
        return qty2nd.subtract(lockQty2nd);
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

    /**
     * 获取物料基本单位总数量
     * @return: BigDecimal
     */
    public BigDecimal getTotalBaseQty() {
        // Held separately from baseQty; none of the available-quantity calculations read it.
        return totalBaseQty;
    }

    /**
     * 设置物料基本单位总数量
     * @param totalBaseQty
     */
    public void setTotalBaseQty(BigDecimal totalBaseQty) {
        this.totalBaseQty = totalBaseQty;
    }

    /**
     * 获取单据编号
     */
    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /**
     * 获取单据分录序号
     */
    public Long getBillEntrySeq() {
        return billEntrySeq;
    }

    public void setBillEntrySeq(Long billEntrySeq) {
        this.billEntrySeq = billEntrySeq;
    }

}
