/*
 * Holds quantities in base, numerator and package measures, plus lock totals that start at zero
 * and grow only through the add methods. Constructors fill the quantities from explicit values,
 * another store, a row's avb columns, or a row's raw quantities minus its lock columns. Missing
 * row values become zero. isReservable judges only the base quantity.
 */
package kd.mpscmm.msbd.reserve.business.strategy;

import java.math.BigDecimal;

import kd.bos.algo.Row;

/**
 * @类名：QtyStore
 * @描述：主要用来记录用于映射至预留、
 *              在预留的时候用于暂时储存
 *                  映射：表述预留的数量，最终用于构建预留数据，与锁定数量无关
 *                  锁定：表述实际锁定的数量
 *              以基本单位、分子单位、包装单位记录
 *              在映射情况下，只有基本数量、分子数量有值
 */
public class QtyStore {

    /**
     * 库存基本数量
     */
    private BigDecimal baseQty = BigDecimal.ZERO;
    /**
     * 库存剩余数量（分子）
     */
    private BigDecimal qty = BigDecimal.ZERO;
    /**
     * 库存剩余包装数量（包装）
     */
    private BigDecimal qty2end = BigDecimal.ZERO;
    /**
     *锁定基本数量
     */
    private BigDecimal lockBaseQty = BigDecimal.ZERO;
    /**
     *锁定数量（分子）
     */
    private BigDecimal lockQty = BigDecimal.ZERO;
    /**
     *锁定包装数量（包装）
     */
    private BigDecimal lockQty2end = BigDecimal.ZERO;

    /**
     * Every quantity and lock starts at zero.
     */
    public QtyStore(){}

    /**
     * Stores absolute values, so -5 becomes 5. Null arguments are not handled.
     */
    public QtyStore(BigDecimal baseQty,BigDecimal qty,BigDecimal qty2end){
        this.qty2end = qty2end.abs();
        this.qty = qty.abs();
        this.baseQty = baseQty.abs();
    }

    /**
     * Copies only the three quantities; locks start at zero again. A null store leaves everything
     * zero.
     */
    public QtyStore(QtyStore store){
        if(store != null){
            this.baseQty = store.getBaseQty();
            this.qty = store.getQty();
            this.qty2end = store.getQty2end();
        }
    }

    /**
     * Reads the precomputed available columns. A null row, or null in any column, yields zero for
     * that value.
     */
    public QtyStore(Row row){
        if(row != null){
            this.baseQty = row.getBigDecimal("avbbaseqty");
            if(this.baseQty == null){
                this.baseQty = BigDecimal.ZERO;
            }
            this.qty = row.getBigDecimal("avbqty");
            if(this.qty == null){
                this.qty = BigDecimal.ZERO;
            }
            this.qty2end = row.getBigDecimal("avbqty2nd");
            if(this.qty2end == null){
                this.qty2end = BigDecimal.ZERO;
            }
        }
    }

    /**
     * Derives available amounts itself, for example baseqty 10 minus lockbaseqty 4 gives 6. A null
     * lock column is treated as no lock. Unlike the other constructors, this one takes no absolute
     * value, so results can be negative. The row must not be null.
     */
    public QtyStore(Row row,String type){
        this.baseQty = row.getBigDecimal("baseqty");
        if(this.baseQty == null){
            this.baseQty = BigDecimal.ZERO;
        }
        if(row.getBigDecimal("lockbaseqty") != null){
            this.baseQty = this.baseQty.subtract(row.getBigDecimal("lockbaseqty"));
        }
        this.qty = row.getBigDecimal("qty");
        if(this.qty == null){
            this.qty = BigDecimal.ZERO;
        }
        if(row.getBigDecimal("lockqty") != null){
            this.qty = this.qty.subtract(row.getBigDecimal("lockqty"));
        }
        this.qty2end = row.getBigDecimal("qty2nd");
        if(this.qty2end == null){
            this.qty2end = BigDecimal.ZERO;
        }
        if(row.getBigDecimal("lockqty2nd") != null){
            this.qty2end = this.qty2end.subtract(row.getBigDecimal("lockqty2nd"));
        }
    }

    /**
     * True only when the base quantity is above zero. Zero or negative values, which the
     * row-and-type constructor can produce, are not reservable.
     */
    public boolean isReservable(){
        if(this.baseQty != null && this.baseQty.compareTo(BigDecimal.ZERO)>0){
            return true;
        }else{
            return false;
        }
    }

    public BigDecimal getBaseQty() {
        return baseQty;
    }

    /**
     * Setters store the absolute value, the same as the three-value constructor.
     */
    public void setBaseQty(BigDecimal baseQty) {
        this.baseQty = baseQty.abs();
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty.abs();
    }

    public BigDecimal getQty2end() {
        return qty2end;
    }

    public void setQty2end(BigDecimal qty2end) {
        this.qty2end = qty2end.abs();
    }

    public BigDecimal getLockBaseQty() {
        return lockBaseQty;
    }

    /**
     * A null amount is ignored; otherwise it is added to the running lock total. The other two add
     * methods follow the same rule.
     */
    public void addLockBaseQty(BigDecimal lockBaseQty) {
        if(lockBaseQty != null){
            this.lockBaseQty = this.lockBaseQty.add(lockBaseQty);
        }
    }

    public BigDecimal getLockQty() {
        return lockQty;
    }

    public void addLockQty(BigDecimal lockQty) {
        if(lockQty != null){
            this.lockQty = this.lockQty.add(lockQty);
        }
    }

    public BigDecimal getLockQty2end() {
        return lockQty2end;
    }

    public void addLockQty2end(BigDecimal lockQty2end) {
        if(lockQty2end != null){
            this.lockQty2end = this.lockQty2end.add(lockQty2end);
        }
    }
}
