/*
 * String keys for the reserve strategy entity "msmod_reserve_strategy", its rule entry and its
 * plugin fields, plus one option code.
 */
package kd.mpscmm.msbd.reserve.common.constant;

/**
 * 预占筛选策略
 *
 */
public class ReserveStrategyConst {

    public static final String ENTITY = "msmod_reserve_strategy";
    //过滤
    public static final String FILTER_VALUE = "filter_value";
    public static final String FILTER_VALUE_TAG = "filter_value_tag";

    //策略,分录
    public static final String DT = "rule_entry";
    public static final String PICK_INV_RULE = "pick_inv_rule";
    public static final String RESERVE_INV_RULE = "reserve_inv_rule";
    public static final String REQUIRE_BILL = "require_bill";
    public static final String RULE_WAY = "rule_way";

    /**
     * 顺序
     */
    public final static String RULE_SEQ = "rule_seq";

    public final static String STRATEGY_FILTER = "strategy_filter";
    public static final String RESULT_PLUGIN = "result_plugin";
    public final static String RULE_RESULT_PLUGIN = "rule_result_plugin";


    //插件自定义
    public static final String PLUGIN_RESERVE = "4";

}
