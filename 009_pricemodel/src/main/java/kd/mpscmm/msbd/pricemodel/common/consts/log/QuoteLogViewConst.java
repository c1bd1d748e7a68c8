/*
 * Names the keys of the quote log lightweight query model, which fall into two groups. The first
 * is the filter-panel and display controls, whose keys carry a "field" suffix or a start/end
 * suffix. The second is the data columns of the view: the log's own columns plus the columns of
 * the related bill and material. Three arrays hold the log columns, the bill columns and all
 * columns, and a list holds the sort order. The all-columns array is a separate literal: the bill
 * columns come first, then the log columns in their own order, 7 plus 13 giving 20 keys. Adding a
 * column to either group therefore needs the same edit in the all-columns array.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.log;

import java.util.Arrays;
import java.util.List;

/**
 * 报价日志轻量级查询模型常量
 */
public class QuoteLogViewConst {

    // 表映射
    public static final String PLAT_QUOTELOG_VIEW = "plat_quotelogview";
    // 报价组织
    public static final String HEAD_QUOTEORG = "quoteorgfield";
    // 报价单类型
    public static final String HEAD_QUOTEBILL = "quotebillfield";
    // 报价时间
    public static final String HEAD_QUOTEDATE = "quotedatefield";
    // 报价开始时间
    public static final String HEAD_QUOTEDATE_START = "quotedatefield_startdate";
    // 报价结束时间
    public static final String HEAD_QUOTEDATE_END = "quotedatefield_enddate";
    // 物料
    public static final String HEAD_MATERIAL = "materialfield";
    // 单据编号
    public static final String HEAD_QUOTEBILLNO = "quotebillnofield";
    // 报价开始时间
    public static final String HEAD_QUOTESTARTTIME_START = "quotestarttimefield_start";
    // 报价开结束时间
    public static final String HEAD_QUOTESTARTTIME_END = "quotestarttimefield_end";
    // 报价策略
    public static final String HEAD_CALSTRATEGY = "calstrategyfield";
    // 价格因子
    public static final String HEAD_CALFACTOR = "calfactorfield";
    // 报价单主键
    public static final String HEAD_QUOTEBILLID = "quotebillidfield";
    // 报价单分录主键
    public static final String HEAD_QUOTEBILLENTRYID = "quotebillentryidfield";
    // 轻量级查询模型的字段过滤面板
    public static final String REPORTFILTERAP = "reportfilterap";
    // 主界面展示区域
    public static final String DISPLAYFIELD = "displayfield";

    // 主键ID
    public static final String ID = "id";
    // 报价组织
    public static final String QUOTEORG = "quoteorg";
    // 报价单实体
    public static final String QUOTEBILL = "quotebill";
    // 来源单据
    public static final String QUOTESRCBILL = "quotesrcbill";
    // 报价日志
    public static final String LOGRESULT = "logresult";
    // 来源单据编号
    public static final String QUOTESRCNO = "quotesrcno";
    // 来源单据标识
    public static final String QUOTESRCSEQ = "quotesrcseq";
    // 报价开始时间
    public static final String QUOTESTARTTIME = "quotestarttime";
    // 报价结束时间
    public static final String QUOTEENDTIME = "quoteendtime";
    // 报价用户
    public static final String QUOTEUSER = "quoteuser";
    // 单据编号
    public static final String QUOTEBILLNO = "quotebillno";
    // 报价单标识
    public static final String QUOTEBILLSEQ = "quotebillseq";
    // 日期
    public static final String QUOTEBILLBIZDATE = "quotebillbizdate";
    // 物料编号
    public static final String MATERIALNUM = "materialnum";
    // 物料名称
    public static final String MATERIALNAME = "materialname";
    // 单位
    public static final String UNIT = "unit";
    // 辅助属性
    public static final String AUXPTY = "auxpty";
    // 报价策略
    public static final String CALSTRATEGY = "calstrategy";
    // 报价方案组
    public static final String QUOTESCHEMEGROUP = "quoteschemegroup";
    // 绑定特征因子
    public static final String FEATUREVALUE = "featurevalue";
    // 报价明细
    public static final String LOGDETAILS = "logdetails";
    // 报价明细（特殊领域）
    public static final String LOGDETAILS_FLEX = "logdetails_flex";

    // 报价日志轻量级查询模型字段
    private static final String[] QUOTELOGVIEW_LOGFIELDS = new String[] {ID, QUOTEORG, QUOTEBILL, QUOTESRCBILL,
        LOGRESULT, QUOTESRCNO, QUOTESRCSEQ, CALSTRATEGY, QUOTESCHEMEGROUP, FEATUREVALUE, QUOTESTARTTIME, QUOTEENDTIME,
        QUOTEUSER};
    // 关联单据轻量级查询模型字段
    private static final String[] QUOTELOGVIEW_BILLFIELDS = new String[] {QUOTEBILLNO, QUOTEBILLSEQ, QUOTEBILLBIZDATE,
        MATERIALNUM, MATERIALNAME, UNIT, AUXPTY};
    // 轻量级查询模型全部字段
    private static final String[] QUOTELOGVIEW_ALLFIELDS = new String[] {QUOTEBILLNO, QUOTEBILLSEQ, QUOTEBILLBIZDATE,
        MATERIALNUM, MATERIALNAME, UNIT, AUXPTY, ID, QUOTEORG, QUOTEBILL, QUOTESRCBILL, LOGRESULT, QUOTESRCNO,
        QUOTESRCSEQ, CALSTRATEGY, QUOTESCHEMEGROUP, FEATUREVALUE, QUOTESTARTTIME, QUOTEENDTIME, QUOTEUSER};
    // 排序
    private static final List<String> ORDERKEYS = Arrays.asList(QUOTEBILLNO + " desc", QUOTEBILLSEQ, CALSTRATEGY,
        QUOTESCHEMEGROUP, FEATUREVALUE, QUOTESTARTTIME + " desc");

    /**
     * Returns the 13 log columns, starting with ID and ending with QUOTEUSER. The shared array
     * itself is returned, so callers must not change its elements.
     */
    public static String[] getQuotelogviewLogfields() {
        return QUOTELOGVIEW_LOGFIELDS;
    }

    /**
     * Returns the 7 bill and material columns, from QUOTEBILLNO to AUXPTY. This is the same array
     * instance on every call.
     */
    public static String[] getQuotelogviewBillfields() {
        return QUOTELOGVIEW_BILLFIELDS;
    }

    /**
     * Returns the 20-key union, bill columns first. None of the HEAD_ control keys, LOGDETAILS or
     * LOGDETAILS_FLEX are included.
     */
    public static String[] getQuotelogviewAllfields() {
        return QUOTELOGVIEW_ALLFIELDS;
    }

    /**
     * Each entry is a sort clause: a key with no suffix sorts ascending, and " desc" sorts
     * descending. Rows sort newest bill number first, then by bill sequence, strategy, scheme
     * group and feature value. Within the same group the latest quote start time comes first. The
     * list comes from Arrays.asList, so add or remove throws UnsupportedOperationException, while
     * set writes into the shared list.
     */
    public static List<String> getORDERKEYS() {
        return ORDERKEYS;
    }
}
