/*
 * Builds the change log for one source bill changed by a batch change. The caller supplies the
 * version. When that version is 1 or less, a first-version log is built from the same diffs before
 * the current log. The current log gets its entries from the diff map. When setBatChangeBill was
 * called before buildXlog, the log also gets the batch bill's id, business date and reason.
 * buildMdText runs last, with the source-of-change bill, needLogFields and the batch bill.
 */
package kd.mpscmm.msbd.changemodel.business.xlog.builder;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LogEntryInfo;

/**
 * 批量变更的变更日志：每张源单一张新版本日志，版本由调用方按已有日志算好（无日志时为 1，并另建第一版日志）。
 * 日志关联到批量变更单（xbillid），由调用方统一保存。
 */
public class BatchXlogBuilder extends AbstractXlogBuilder {

    /** 要记录日志的字段 */
    private final Set<String> needLogFields;

    /** 本次日志版本 */
    private final Integer version;

    /** 批量变更单 */
    private DynamicObject batChangeBill;

    public BatchXlogBuilder(DynamicObject srcBill, DynamicObject changedBill, String logEntity, String status,
            Set<String> needLogFields, Integer version) {
        super(srcBill, changedBill, logEntity, status);
        this.needLogFields = needLogFields;
        // A null version counts as 1, so buildXlog then also creates the first-version log.
        this.version = version == null ? 1 : version;
    }

    /**
     * 设置发起本次变更的批量变更单
     */
    public void setBatChangeBill(DynamicObject batChangeBill) {
        this.batChangeBill = batChangeBill;
    }

    @Override
    public void buildXlog(Map<String, LogEntryInfo> diffMap) {
        Collection<LogEntryInfo> diffs = values(diffMap);
        // Any version of 1 or less, including 0 or a negative value, creates the first-version log
        // alongside the current one.
        if (version <= 1) {
            firstVerXlog = newFirstVerXlog(diffs);
        }
        curVerXlog = newXlog(version);
        fillEntries(curVerXlog, diffs);
        // Without a batch bill, xbillid, biztime and xreason are left as newXlog set them. The
        // batch bill must be set before buildXlog for them to be filled.
        if (batChangeBill != null) {
            curVerXlog.set("xbillid", batChangeBill.getPkValue());
            Object bizTime = getIfExists(batChangeBill, "changebizdate");
            // biztime is set only when changebizdate is a Date. A missing field or a value of
            // another type leaves it untouched, unlike the single-bill builder, which falls back
            // to now.
            if (bizTime instanceof Date) {
                curVerXlog.set("biztime", bizTime);
            }
            Object reason = getIfExists(batChangeBill, "changereason");
            if (reason != null) {
                curVerXlog.set("xreason", reason.toString());
            }
        }
        buildMdText(changeBill, curVerXlog, needLogFields, batChangeBill);
    }
}
