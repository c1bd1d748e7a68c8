/*
 * Holds string keys for quote parameters and two fixed values. Some keys are upper-case words and
 * some are lower-case, so code that reads a parameter must use exactly the same text.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.quote;

public class QuoteParamKeyConst {

    public static final String SCHEMEGROUP = "SCHEMEGROUP";// 报价方案组
    public static final String KEYRELATIONGROUP = "KEYRELATIONGROUP";// 关键字关联页签序号
    public static final String KEYRELATION = "KEYRELATION";// 关键字关联列表父级节点传来的参数
    public static final String AUTO = "auto"; // 单条数据自动匹配时传的参数；若匹配，默认归属的报价方案组
    public static final String ID_CONDITION = "id_condition"; // ID查询条件
    public static final String FILTER_MODEL = "filter_model"; // 筛选模式
    public static final String APPOINT_STRATEGY = "appoint_strategy"; // 单据转换指定策略
    public static final String BATCH_SIZE = "batch_size";
    public final static String AUTO_VALUE = "1";
    public final static String FILTER_MODEL_ID = "id";
    public final static String SCHEMELIST_ISFROM_STRATEGYF7 = "schemeList_isFrom_strategyF7"; // 标记核价方案列表是否来源于策略F7
}
