/*
 * String keys for the release rule entity "msmod_release_rule", its fields and its sub-entries,
 * used as identifiers when reading or writing that entity's data. Many of the same strings, such
 * as "filter_value", "rule_entry", "sort_entry", "entryentity" and "bill_filter", are also
 * declared separately in other constant classes here.
 */
package kd.mpscmm.msbd.reserve.common.constant;

public class ReserveReleaseConst {

    public final static String ENTITY = "msmod_release_rule";
    /**
     * 过滤字段
     */
    public final static String FILTER_VALUE = "filter_value";
    /**
     * Companion to FILTER_VALUE; they are two distinct keys, so setting one does not change the
     * other.
     */
    public final static String FILTER_VALUE_TAG = "filter_value_tag";
    public final static String RULE_ENTRY = "rule_entry";
    public final static String SORT_ENTRY = "sort_entry";
    public final static String ENTRYENTITY = "entryentity";
    public final static String BILL_FILTER = "bill_filter";

    /**
     * 退回单据
     */
    public final static String RELEASE_BILL = "release_bill";
    /**
     * 标准库存域段
     */
    public final static String STD_INV_COL = "std_inv_col";
    /**
     * Same string as in ReserveRuleConst; each column key in this class has a companion key ending
     * in "_no".
     */
    public final static String STD_INV_COL_NO = "std_inv_col_no";
    /**
     * 退回单据域段
     */
    public final static String RELEASE_COL = "release_col";
    public final static String RELEASE_COL_NO = "release_col_no";
    /**
     * 排序字段
     */
    public final static String SORT_FIELD = "sort_field";
    public final static String SORT_FIELD_NO = "sort_field_no";
    /**
     * 排序方式
     */
    public final static String SORT_WAY = "sort_way";
    /**
     * 优先级
     */
    public final static String PRIORITY = "priority";

    public static final String RELEASEBILLFIELD = "releasebillfield";
    public static final String RELEASEBILLFIELD_NO = "releasebillfield_no";

    /**
     * 预占类型关系
     */
    public static final String RESERVETYPERELORD = "reservetyperelord";
    /**
     * 退预占类型
     */
    public static final String RELEASETYPE = "releasetype";
    /**
     * 关联的预占类型
     */
    public static final String OBJRELEASETYPE = "objreleasetype";
    /**
     * 关联的预占实体
     */
    public static final String OBJRESENTITY = "objresentity";
}
