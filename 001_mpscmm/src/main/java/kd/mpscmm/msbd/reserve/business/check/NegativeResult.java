/*
 * Holds one bill row's base, stock and second-unit quantities read from a query Row, and marks
 * each as negative only when the org's NegativeFlag asks for that unit to be checked. needCheck
 * reports whether any mark is set, and identity for equals and hashCode is the row id alone.
 */
package kd.mpscmm.msbd.reserve.business.check;

import java.math.BigDecimal;

import kd.bos.algo.Row;

/**
 * 类NegativeResult.java的实现描述：每一个单据行的标示类，负责负数判断
 */

class NegativeResult {

    /**
     * 基本单位实物占用数量
     */
    private BigDecimal baseQty;

    /**
     * 库存单位实物占用数量
     */
    private BigDecimal qty;

    /**
     * 辅单位实物占用数量
     */
    private BigDecimal tndQty;

    /**
     * 基本单位实物占用数量为负标示
     */
    private boolean    baseQtyNegative;

    /**
     * 库存单位实物占用数量为负标示
     */
    private boolean    qtyNegative;

    /**
     * 辅单位实物占用数量为负标示
     */
    private boolean    tndQtyNegative;

    /**
     * The getters return the zero-filled values, never null.
     */
    public BigDecimal getBaseQty() {
        return baseQty;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public BigDecimal getTndQty() {
        return tndQty;
    }

    public boolean isBaseQtyNegative() {
        return baseQtyNegative;
    }

    /**
     * The setters let a caller override a flag after construction, which changes what needCheck
     * returns.
     */
    public void setBaseQtyNegative( boolean baseQtyNegative ) {
        this.baseQtyNegative = baseQtyNegative;
    }

    public boolean isQtyNegative() {
        return qtyNegative;
    }

    public void setQtyNegative( boolean qtyNegative ) {
        this.qtyNegative = qtyNegative;
    }

    public boolean isTndQtyNegative() {
        return tndQtyNegative;
    }

    public void setTndQtyNegative( boolean tndQtyNegative ) {
        this.tndQtyNegative = tndQtyNegative;
    }

    /**
     * 单据行ID
     */
    private long   recordId;

    /**
     * 单据行KEY
     */
    private String key;

    private long   materialId;

    /**
     * The Row must carry the columns fbaseqty, fqty, fqty2nd, fkeycol, fmaterialid and fid.
     */
    public NegativeResult( NegativeFlag baseFlag, Row row ) {
        // Null quantities become zero, so a missing value is never flagged negative.
        this.baseQty = row.getBigDecimal( "fbaseqty" ) == null ? BigDecimal.ZERO : row.getBigDecimal( "fbaseqty" );
        this.qty = row.getBigDecimal( "fqty" ) == null ? BigDecimal.ZERO : row.getBigDecimal( "fqty" );
        this.tndQty = row.getBigDecimal( "fqty2nd" ) == null ? BigDecimal.ZERO : row.getBigDecimal( "fqty2nd" );
        // For example, checkBaseQty true and fbaseqty -2 set baseQtyNegative; with checkBaseQty
        // false the flag stays false whatever the quantity.
        this.baseQtyNegative = baseFlag.isCheckBaseQty() && this.baseQty.compareTo( BigDecimal.ZERO ) < 0;
        this.qtyNegative = baseFlag.isCheckQty() && this.qty.compareTo( BigDecimal.ZERO ) < 0;
        this.tndQtyNegative = baseFlag.isCheckTndQty() && this.tndQty.compareTo( BigDecimal.ZERO ) < 0;
        this.key = row.getString( "fkeycol" );
        this.materialId = row.getLong( "fmaterialid" );
        this.recordId = row.getLong( "fid" );
    }

    /**
     * True when at least one checked unit quantity is below zero.
     */
    public boolean needCheck() {
        return baseQtyNegative || qtyNegative || tndQtyNegative;
    }

    public String getKey() {
        return key;
    }

    public long getRecordId() {
        return recordId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by XOR of its high and low halves, the same way
        // Long.hashCode does.
        result = prime * result + (int) ( recordId ^ ( recordId >>> 32 ) );
        return result;
    }

    @Override
    public boolean equals( Object obj ) {
        if ( this == obj )
            return true;
        if ( obj == null )
            return false;
        if ( getClass() != obj.getClass() )
            return false;
        NegativeResult other = (NegativeResult) obj;
        // Key and material are ignored, so two results for the same fid are equal even if their
        // other fields differ.
        if ( recordId != other.recordId )
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "NegativeResult [recordId=" + recordId + ", key=" + key + ", baseQtyNegative=" + baseQtyNegative
                + ", qtyNegative=" + qtyNegative + ", tndQtyNegative=" + tndQtyNegative + "]";
    }

    /**
     * @return the materialId
     */
    public long getMaterialId() {
        return materialId;
    }
}
