/*
 * Gives each way a card can aggregate its data a numeric code: 1 for counting and 2 for summing.
 */
package kd.mpscmm.msbd.workbench.enums;

/**
 * @description: 计算方式枚举
 **/
public enum CardCountType {

    //计数
    COUNT(1),

    //求和
    SUM(2);

    private Integer value;

    CardCountType(Integer pValue) {
        this.value = pValue;
    }


    /**
     * The stored code is an Integer, so compare it with equals rather than ==.
     */
    public Integer getValue() {
        return value;
    }

    private void setValue(Integer value) {
        this.value = value;
    }

}
