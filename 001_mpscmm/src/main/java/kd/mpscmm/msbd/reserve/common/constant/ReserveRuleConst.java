/*
 * String keys for the reserve inventory rule entity "msmod_reserve_inv_rule": header fields, a
 * filter-condition entry, a sort entry, and keys for brackets, comparison type and logic.
 */
package kd.mpscmm.msbd.reserve.common.constant;

public class ReserveRuleConst {

    public final static String ENTITY = "msmod_reserve_inv_rule";
    /**
     * 备注
     */
    public final static String RULE_DESC = "rule_desc";
    public final static String RULE_ID = "rule_id";
    public final static String NUMBER = "number";
    public final static String SUP_SRC_OBJ = "supsrcobj";
    public final static String DEMAND_SRC_OBJ = "demandsrcobj";
    /**
     * 预占/预测（True-预测）
     */
    public final static String IS_PREDICT = "ispredict";
    public final static String USE_PLUGIN = "use_plugin";
    public final static String RULE_PLUGIN = "rule_plugin";

    /**
     * 过滤条件子单据体 分录单据体
     */
    public final static String DT = "rule_entry";
    /**
     * 排序字段
     */
    public final static String SORT_DT = "sort_entry";
    public final static String LEFT_BRACKET = "left_bracket";
    public final static String RIGHT_BRACKET = "right_bracket";
    public final static String COMPARE_TYPE = "compare_type";
    public final static String LOGIC = "logic";
    /**
     * 需求单域段
     */
    public final static String REQUIRE_BILL_COL = "require_bill_col";
    public final static String REQUIRE_BILL_COL_NO = "require_bill_col_no";
    /**
     * 需求单时间
     */
    public final static String REQUIRE_BILL_DATE = "require_bill_date";

    /**
     * These five keys repeat the exact strings declared in ReserveReleaseConst, so both classes
     * refer to the same-named fields.
     */
    public final static String STD_INV_COL = "std_inv_col";
    public final static String STD_INV_COL_NO = "std_inv_col_no";
    public final static String SORT_FIELD = "sort_field";
    public final static String SORT_FIELD_NO = "sort_field_no";
    public final static String SORT_WAY = "sort_way";
}
