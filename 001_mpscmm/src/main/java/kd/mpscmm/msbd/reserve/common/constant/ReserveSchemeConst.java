/*
 * String keys and coded option values for the reserve scheme entity "msmod_reserve_scheme": basic
 * information, reserve filtering, strategy entry columns, the codes stored for result handling,
 * and the codes for handling differences between a bill and its supply. The codes are Strings, so
 * compare them with equals, not ==.
 */
package kd.mpscmm.msbd.reserve.common.constant;

/**
 *
 * 预占方案
 *
 */
public class ReserveSchemeConst {
    public static final String ENTITY = "msmod_reserve_scheme";      //实体
    
    public static final String DT = "billentry";  //分录
    
    //基本信息
    public static final String CREATE_ORG = "create_org";  //创建组织
    public static final String DATA_SOURCE = "data_source";  //方案数据源
    public static final String REQUIRE_BILL = "require_bill";  //需求单据
    
    //预占过筛
    public static final String RESERVE_BILL = "reservebill";  //发放数据源
    public static final String RESERVE_FILTER = "req_reserve_filter";  //预占过滤
    public static final String RESERVE_FILTER_VALUE = "req_filter_value";  //预占过滤（隐藏控制）
    public static final String DATA_STATUS = "datastatus";  //显示数据状态
    public static final String STRATEGY_FILTER = "strategyfilter";  //策略区间
    public static final String AUTO_RESERVE = "auto_reserve";  //自动预占
    
    //预占策略
    public static final String STRATEGY_ENTRY = "strategy_entry";  //策略分录标识
    public static final String STRATEGY = "strategy";  //筛选方式
    public static final String STRATEGY_DESC = "strategy_desc";  //备注说明
    public static final String STRATEGY_SEQ = "strategy_seq";  //筛选顺序
    public static final String RESULT_HANDLER = "result_handler";  //筛选结果处理方式
    public static final String SUP_DIFF = "supdiff";  //单据与供给的差异处理
    // 筛选结果处理方式
    public static final String RESULT_HANDLER_1 = "1";  //预占
    public static final String RESULT_HANDLER_2 = "2";  //预测
    public static final String RESULT_HANDLER_3 = "3";  //不预占
    public static final String RESULT_HANDLER_4 = "4";  //插件自定义
    public static final String RESULT_HANDLER_5 = "5";  //预占数量为0时的处理
    public static final String RESULT_HANDLER_6 = "6";  //预占结果为0时的处理
    public static final String RESULT_HANDLER_PLUGIN = "result_plugin";  //结果处理插件
    public static final String CUSTOM_RESULT_PLUGIN = "custom_result_plugin";  //自定义处理插件
    
    //单据与供给的差异处理
    public static final String DIFF_MSG_NORESERVE = "A";  //只提示不预占
    public static final String DIFF_NOMSG_RESERVE = "B";  //按已预占预占
    public static final String DIFF_MSG_RESERVE = "C";  //提示并按已预占预占
    public static final String DIFF_MSG_OPFAIL = "D";  //提示，操作失败不预占
    
    public static final String AGGREGATE="aggregate";
	/**
	 * Same strings as the sort entry and sort field keys in the rule and release constants.
	 */
	public static final String SORTENTRY="sort_entry";
	public static final String SORTFIELD="sort_field";
    
}
