/*
 * Holds three values describing a supply form: its id, its name and a predict flag. Each has a
 * plain getter and setter with no checks, so unset strings stay null and the flag stays false.
 */
package kd.mpscmm.msbd.reserve.common.colsAssist;

public class ManualReserveEntryRuleParam {

    private String supplyFormId;
    private String supplyFormName;
    private boolean predict;

    public String getSupplyFormId() {
        return supplyFormId;
    }

    public void setSupplyFormId(String supplyFormId) {
        this.supplyFormId = supplyFormId;
    }

    public boolean isPredict() {
        return predict;
    }

    public void setPredict(boolean predict) {
        this.predict = predict;
    }

    public String getSupplyFormName() {
        return supplyFormName;
    }

    public void setSupplyFormName(String supplyFormName) {
        this.supplyFormName = supplyFormName;
    }
}
