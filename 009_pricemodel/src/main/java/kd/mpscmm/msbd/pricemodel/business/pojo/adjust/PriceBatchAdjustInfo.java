/*
 * Describes one field to change in a batch price-list adjustment and the value to apply to it.
 * Only one of the three value fields matters, and the field name decides which one. isValueNull
 * lets callers skip an adjustment that carries no value for its field. changeMode only applies to
 * the price fields.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.adjust;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 价目表批量调价信息：一个调整字段及其调整方式、调整值
 * <p>
 * 价格字段（adjprice、adjpriceandtax、adjpriceceiling、adjpricefloor）使用调整方式与价格值，
 * 税率字段（adjtaxrateid）使用基础资料值，日期字段（adjpriceeffectdate、adjpriceexpirydate）使用日期值。
 */
public class PriceBatchAdjustInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 调整字段
     */
    private String field;

    /**
     * 调整方式（PriceAdjustModelEnum 的值）
     */
    private String changeMode;

    /**
     * 价格调整值（金额或百分比）
     */
    private BigDecimal priceValue;

    /**
     * 日期调整值
     */
    private Date dateValue;

    /**
     * 基础资料调整值
     */
    private DynamicObject baseDataValue;

    public PriceBatchAdjustInfo() {
    }

    /**
     * 调整字段对应的调整值是否为空，为空时不调整
     */
    public boolean isValueNull() {
        // A missing field counts as empty, so no adjustment is made.
        if (field == null) {
            return true;
        }
        // "date" is tested before "taxrate". "adjpriceeffectdate" reads dateValue and
        // "adjtaxrateid" reads baseDataValue. Any other name, such as "adjpricefloor", falls
        // through to priceValue.
        if (field.contains("date")) {
            return dateValue == null;
        }
        if (field.contains("taxrate")) {
            return baseDataValue == null;
        }
        return priceValue == null;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getChangeMode() {
        return changeMode;
    }

    public void setChangeMode(String changeMode) {
        this.changeMode = changeMode;
    }

    public BigDecimal getPriceValue() {
        return priceValue;
    }

    public void setPriceValue(BigDecimal priceValue) {
        this.priceValue = priceValue;
    }

    public Date getDateValue() {
        return dateValue;
    }

    public void setDateValue(Date dateValue) {
        this.dateValue = dateValue;
    }

    public DynamicObject getBaseDataValue() {
        return baseDataValue;
    }

    public void setBaseDataValue(DynamicObject baseDataValue) {
        this.baseDataValue = baseDataValue;
    }
}
