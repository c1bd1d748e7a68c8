/*
 * Pairs a joined feature-value string with a price and can also carry the quote source bill,
 * number, entry sequence and return field for logging. The two core values are fixed at
 * construction and have no setters. The source details are set together through initLogInfo and
 * stay null until then.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc;

import java.io.Serializable;
import java.math.BigDecimal;

public class FeatureValueInfo implements Serializable {
    /**
     * 特征值拼接
     */
    private String featureValue;
    /**
     * 价格值
     */
    private BigDecimal value;


    /**
     * 额外的信息
     */
    private String quoteSrcbill;
    private String quoteSrcNo;
    private String quoteSrcSeq;
    private String returnField;

    public FeatureValueInfo(String featureValue, BigDecimal value) {
        this.featureValue = featureValue;
        this.value = value;
    }

    /**
     * Overwrites all four source fields at once, so passing null for one clears any value set
     * earlier.
     */
    public void initLogInfo(String quoteSrcbill, String quoteSrcNo, String quoteSrcSeq, String returnField){
        this.quoteSrcNo = quoteSrcNo;
        this.quoteSrcbill = quoteSrcbill;
        this.quoteSrcSeq = quoteSrcSeq;
        this.returnField = returnField;
    }

    public String getFeatureValue() {
        return featureValue;
    }

    public BigDecimal getValue() {
        return value;
    }

    public String getQuoteSrcbill() {
        return quoteSrcbill;
    }

    public String getQuoteSrcNo() {
        return quoteSrcNo;
    }

    public String getQuoteSrcSeq() {
        return quoteSrcSeq;
    }

    public String getReturnField() {
        return returnField;
    }
}
