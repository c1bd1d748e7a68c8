/*
 * Holds the inputs for one scheme-group pricing log and is meant for try-with-resources. The
 * constructor records the start time. close() records the end time and then, unless logging is off
 * or cancelled, submits a QuoteSchemeGrpLogRunnable to a thread pool. The runnable reads this
 * proxy and its groupResult map later on another thread.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.log;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteSchemeGroupInfo;

/**
 @description: 取价采集器代理类
 */
public class QuoteSchemeGrpLogProxy implements AutoCloseable {

    private static final Log log = LogFactory.getLog(QuoteSchemeGrpLogProxy.class);

    private boolean open;

    private Long quoteOrgID;

    private Date startTime;

    private Date endTime;

    private String quoteBill;

    private QuoteCalcInfo quoteCalcInfo;

    /**
     * Stored unchanged from the constructor and exposed only through isAuto().
     */
    private boolean isAuto = false;

    /**
     * 取价结果
     */
    private Map<String, Object>  groupResult = new HashMap<>();

    /**
     * The runnable reads the quote field sign from this object to decide which field each group
     * result describes.
     */
    private QuoteSchemeGroupInfo quoteSchemeGroupInfo;

    /**
     * 是否取消，取消后不再输出日志。
     */
    private boolean isCancle;

    /**
     * The entityType argument is kept as quoteBill. quoteBill is later passed to QuoteExpLogProxy
     * when the runnable fails.
     */
    public QuoteSchemeGrpLogProxy(boolean open, Long quoteOrgID, String entityType, QuoteCalcInfo quoteCalcInfo,
                              QuoteSchemeGroupInfo quoteSchemeGroupInfo, boolean isAuto) {
        this.open = open;
        this.quoteOrgID = quoteOrgID;
        this.quoteBill = entityType;
        this.quoteCalcInfo = quoteCalcInfo;
        this.quoteSchemeGroupInfo = quoteSchemeGroupInfo;
        this.isAuto = isAuto;
        start();
    }

    @Override
    public void close() {
        end();
        output();
    }

    public QuoteCalcInfo getQuoteCalcInfo() {
        return quoteCalcInfo;
    }

    public QuoteSchemeGroupInfo getQuoteSchemeGroupInfo() {
        return quoteSchemeGroupInfo;
    }

    /**
     * The map itself is returned, so entries put through this getter become the results the
     * runnable logs.
     */
    public Map<String, Object> getGroupResult() {
        return groupResult;
    }

    public boolean isCancle() {
        return isCancle;
    }

    /**
     * Takes effect only if it is called before close(), since output() checks the flag just once.
     */
    public void setCancle(boolean cancle) {
        isCancle = cancle;
    }

    private final void start() {
        this.startTime = TimeServiceHelper.now();
        log.info("开始采集日志：" + this.startTime);
    }

    public boolean isOpen() {
        return open;
    }

    public Long getQuoteOrgID() {
        return quoteOrgID;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public String getQuoteBill() {
        return quoteBill;
    }

    public boolean isAuto() {
        return isAuto;
    }

    private void end() {
        this.endTime = TimeServiceHelper.now();
        log.info("结束采集日志：" + this.endTime);
    }

    private void output() {
        // When the proxy is not open or is cancelled, close() records only the end time and no log
        // is produced.
        if (this.open && !this.isCancle) {
            QuoteSchemeGrpLogRunnable logRunnable = new QuoteSchemeGrpLogRunnable(this);
            // The runnable runs asynchronously, so close() returns before the log is written.
            ThreadPools.executeOnce(QuoteLogProxy.class.getName(), logRunnable);
        }
    }

}
