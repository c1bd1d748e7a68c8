/*
 * Collects keys for quote rows that matched no pricing strategy or several strategies, and times
 * the collection. When logging is open, closing it hands the proxy to a QuoteStrategeLogRunnable
 * on a thread pool. The constructor stamps the start time, and the two setters drain the given
 * data sets into two key lists. close() stamps the end time before output() submits the work, so
 * the runnable reads the lists and both times from another thread after close.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;

public class QuoteStrategeLogProxy implements AutoCloseable {
    private static final Log log = LogFactory.getLog(QuoteStrategeLogProxy.class);
    private PriceEntityKeyInfo qccInfo;
    /**
     * When false, output() submits nothing, but start and end times are still stamped and keys are
     * still collected.
     */
    private boolean open;
    private Long quoteOrgID;
    private Date startTime;
    private Date endTime;
    private String quoteBill;
    private String logResult;
    /**
     * Filled by readDataSetFirst with duplicates kept; the getters return these same lists to the
     * runnable.
     */
    private List<String> missedStrategeKeys = new ArrayList();
    private List<String> multiStrategeKeys = new ArrayList();

    public QuoteStrategeLogProxy(boolean open, Long quoteOrgID, String quoteBill, PriceEntityKeyInfo qccInfo) {
        this.open = open;
        this.quoteOrgID = quoteOrgID;
        this.quoteBill = quoteBill;
        this.qccInfo = qccInfo;
        this.start();
    }

    public void output() {
        if (this.open) {
            QuoteStrategeLogRunnable logRunnable = new QuoteStrategeLogRunnable(this);
            // Runs once on a pool named after QuoteLogProxy, not after this class.
            ThreadPools.executeOnce(QuoteLogProxy.class.getName(), logRunnable);
        }

    }

    public void close() {
        // The end time is set before output() so the runnable sees both timestamps.
        this.end();
        this.output();
    }

    public Date getEndTime() {
        return this.endTime;
    }

    private final void start() {
        this.startTime = TimeServiceHelper.now();
        log.info("开始采集日志：" + this.startTime);
    }

    public void end() {
        this.endTime = TimeServiceHelper.now();
        log.info("结束采集日志：" + this.endTime);
    }

    public Long getQuoteOrgID() {
        return this.quoteOrgID;
    }

    public Date getStartTime() {
        return this.startTime;
    }

    public String getQuoteBill() {
        return this.quoteBill;
    }

    public void setMissedStrategeDataSet(DataSet missedStrategeDataSet) {
        this.readDataSetFirst(missedStrategeDataSet, this.missedStrategeKeys);
    }

    public void setMultiStrategeDataSet(DataSet multiStrategeDataSet) {
        this.readDataSetFirst(multiStrategeDataSet, this.multiStrategeKeys);
    }

    /**
     * Turns each row into a key with PriceHelper.generateRowKey and the qccInfo given at
     * construction, appending in row order; a null data set adds nothing.
     */
    private void readDataSetFirst(DataSet strategeDataSet, List<String> strategeKeys) {
        if (strategeDataSet != null) {
            DataSet msDataSet = strategeDataSet;
            Throwable error = null;

            try {
                Iterator rowIterator = msDataSet.iterator();

                while(rowIterator.hasNext()) {
                    Row row = (Row)rowIterator.next();
                    String key = PriceHelper.generateRowKey(this.getQccInfo(), row);
                    strategeKeys.add(key);
                }
            } catch (Throwable e) {
                error = e;
                throw e;
            } finally {
                if (msDataSet != null) {
                    if (error != null) {
                        try {
                            msDataSet.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                    } else {
                        msDataSet.close();
                    }
                }

            }
        }

    }

    public PriceEntityKeyInfo getQccInfo() {
        return this.qccInfo;
    }

    public List<String> getMissedStrategeKeys() {
        return this.missedStrategeKeys;
    }

    public List<String> getMultiStrategeKeys() {
        return this.multiStrategeKeys;
    }
}
