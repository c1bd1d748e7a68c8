/*
 * Defines the value-access contract a tax algorithm works through: header fields by key, entry-row
 * fields by key and row index, plus the row count and entity name. The getNullToZero helpers read
 * through getValue, cast to BigDecimal and turn null into zero.
 */
package kd.mpscmm.msbd.mservice.invbillscene.algorithm;

import java.math.BigDecimal;

public abstract class AbstractAlgorithm {
    // 赋值
    public abstract void setValue(String key, Object value);

    /**
     * Package-private, unlike the header setter, so only code in this package can call it through
     * the abstract type.
     */
    abstract void setValue(String key, Object value, int index);

    // 取值
    public abstract Object getValue(String key);

    public abstract Object getValue(String key, int index);

    // 分录行数
    protected abstract int getEntrySize();

    // 单据实体名字
    protected abstract String getEntityName();

    // 空值处理
    public BigDecimal getNullToZero(String key) {
        // The cast throws ClassCastException if the field holds a value that is not a BigDecimal.
        BigDecimal value = (BigDecimal)this.getValue(key);
        if (value == null) {
            value = BigDecimal.ZERO;
        }

        return value;
    }

    // 空值处理
    public BigDecimal getNullToZero(String key, int i) {
        BigDecimal value = (BigDecimal)this.getValue(key, i);
        if (value == null) {
            value = BigDecimal.ZERO;
        }

        return value;
    }

}
