/*
 * Collects one field's comparison result through setters and writes it as a compact JSON object,
 * using ChangeResumeLogInfo.appendPair for each key.
 */
package kd.mpscmm.msbd.changemodel.common.pojo;

/**
 * 变更履历中一个字段的比较结果。
 * <p>序列化为 {"c":字段名称,"o":原值,"n":新值,"e":比较标识}，比较标识：= 相同，* 修改，+ 新增，- 删除。</p>
 */
public class ChangeResumeLogFieldInfo {

    /** 字段名称 */
    private String fieldname;

    /** 原值 */
    private String oldValue;

    /** 新值 */
    private String newValue;

    /** 比较标识 */
    private String isequals;

    public void setFieldname(String fieldname) {
        this.fieldname = fieldname;
    }

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public void setIsequals(String isequals) {
        this.isequals = isequals;
    }

    /**
     * 转为 json 对象文本，空值不输出
     *
     * @return {"c":..,"o":..,"n":..,"e":..}
     */
    public String formatJson() {
        // Keys are written in the fixed order c, o, n, e. Per the method's contract, a null value
        // adds no key, so an added field with no old value has no o key.
        StringBuilder json = new StringBuilder("{");
        ChangeResumeLogInfo.appendPair(json, "c", fieldname);
        ChangeResumeLogInfo.appendPair(json, "o", oldValue);
        ChangeResumeLogInfo.appendPair(json, "n", newValue);
        ChangeResumeLogInfo.appendPair(json, "e", isequals);
        return json.append('}').toString();
    }
}
