/*
 * Holds the field keys of the quote log entity as string constants, with two fixed key arrays
 * built from them: the fields of one log record and the source-bill fields used for searching.
 * Both getters return the shared static arrays themselves, so writing into a returned array
 * changes what every later caller gets.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.log;

/**
 * 报价日志常量
 */
public class QuoteLogConst {

    // 主键
    public static final String ID = "id";
    // 报价组织
    public static final String QUOTEORG = "quoteorg";
    // 报价单实体
    public static final String QUOTEBILL = "quotebill";
    // 实体主键id
    public static final String QUOTEBILLID = "quotebillid";
    // 实体分录行id
    public static final String QUOTEBILLENTRYID = "quotebillentryid";
    // 报价单标识
    public static final String QUOTEBILLSEQ = "quotebillseq";
    // 来源单据
    public static final String QUOTESRCBILL = "quotesrcbill";
    // 来源单据编号
    public static final String QUOTESRCNO = "quotesrcno";
    // 来源单据标识
    public static final String QUOTESRCSEQ = "quotesrcseq";
    // 报价开始时间
    public static final String QUOTESTARTTIME = "quotestarttime";
    // 报价结束时间
    public static final String QUOTEENDTIME = "quoteendtime";
    // 日志结果
    public static final String LOGRESULT = "logresult";
    // 日志key
    public static final String LOGKEY = "logkey";
    // 报价结果信息
    public static final String LOGJSON = "logjson";
    // 报价结果信息元数据
    public static final String LOGJSON_TAG = "logjson_tag";
    // 日志类型
    public static final String LOGTYPE = "logtype";
    // 报价人
    public static final String QUOTEUSER = "quoteuser";
    // 报价策略
    public static final String CALSTRATEGY = "calstrategy";
    // 报价方案组
    public static final String QUOTESCHEMEGROUP = "quoteschemegroup";
    // 特征值
    public static final String FEATUREVALUE = "featurevalue";

    /**
     * Fifteen keys; QUOTEBILLSEQ, LOGKEY, LOGJSON, LOGJSON_TAG and LOGTYPE are declared above but
     * not listed here, so they are not covered by this array.
     */
    private static final String[] QUOTELOGFIELDS = new String[] {ID, QUOTEORG, QUOTEBILL, QUOTEBILLID, QUOTEBILLENTRYID, LOGRESULT,
        QUOTESRCBILL, CALSTRATEGY, QUOTESCHEMEGROUP, FEATUREVALUE, QUOTESRCNO, QUOTESRCSEQ, QUOTESTARTTIME, QUOTEENDTIME, QUOTEUSER};
    /**
     * Only the three source-bill keys, in the order source bill, source number, source sequence.
     */
    private static final String[] QUOTELOG_SEARCHFIELDS = new String[] {QUOTESRCBILL, QUOTESRCNO, QUOTESRCSEQ};

    /**
     * Returns the array itself rather than a copy, so callers must not change its elements.
     */
    public static String[] getQUOTELOGFIELDS() {
        return QUOTELOGFIELDS;
    }

    public static String[] getQuotelogSearchfields() {
        return QUOTELOG_SEARCHFIELDS;
    }


    /**
     * Not part of either field array above.
     */
    public static final String ALERT_KEY = "alert";
}
