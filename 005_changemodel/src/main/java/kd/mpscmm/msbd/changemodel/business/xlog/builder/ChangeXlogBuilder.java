/*
 * Builds the one change log tied to a change bill. buildXlog first looks for that bill's newest
 * log while it is still open, meaning changing, submitted or revising, and reuses it. Otherwise it
 * creates a new log. Its version is one past the source bill's latest log version, or 1 together
 * with a first-version log when the source bill has no log yet. Either way the log then gets the
 * change bill id, the given status, the current user, business time and reason, and finally its Md
 * text built from the source bill.
 */
package kd.mpscmm.msbd.changemodel.business.xlog.builder;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.XlogHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LogEntryInfo;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;

/**
 * 变更单的变更日志：变更单提交时记为变更中，生效时记为已变更。
 * <p>一张变更单只有一张日志：变更单再次提交或生效时，沿用它尚未完结（变更中/已提交/修订中）的日志。
 * 生效时源单已按变更单回写，再比较已无差异，故沿用提交时记下的明细；再次提交时按新的差异重写明细。</p>
 */
public class ChangeXlogBuilder extends AbstractXlogBuilder {

    public ChangeXlogBuilder(DynamicObject srcBill, DynamicObject xBill, String logEntityKey, String status) {
        super(srcBill, xBill, logEntityKey, status);
    }

    @Override
    public void buildXlog(Map<String, LogEntryInfo> diffMap) {
        Collection<LogEntryInfo> diffs = values(diffMap);
        Object srcId = srcBill.getPkValue();
        Object xId = changeBill.getPkValue();
        // Returns null when the change bill has no id, when no log links this source and change
        // bill, or when the newest such log is already closed.
        DynamicObject openXlog = loadOpenXlog(srcId, xId);
        if (openXlog != null) {
            curVerXlog = openXlog;
            // Entries are kept only when the new status is closed and the reused log already has
            // entries. For example, at validation with status C, the source bill already equals
            // the change bill and the diffs would be empty. An open status, or an empty entry
            // list, rewrites the entries from the diffs.
            boolean keepEntries = !isOpenStatus(status)
                    && !curVerXlog.getDynamicObjectCollection("entryentity").isEmpty();
            if (!keepEntries) {
                fillEntries(curVerXlog, diffs);
            }
        } else {
            // Existence is checked for any log of this source bill, from any change bill, to
            // decide between a follow-on version and a brand-new first version.
            boolean hasLog = QueryServiceHelper.exists(logEntityKey,
                    new QFilter[] {new QFilter("srcbillid", "=", srcId)});
            int version = 1;
            if (hasLog) {
                Object latest = XlogHelper.getLatestVersion(srcId, logEntityKey).get("srcbillversion");
                // A missing or non-Integer srcbillversion counts as 0, giving version 1. A latest
                // version of 3 gives 4.
                version = (latest instanceof Integer ? (Integer) latest : 0) + 1;
            } else {
                firstVerXlog = newFirstVerXlog(diffs);
            }
            curVerXlog = newXlog(version);
            fillEntries(curVerXlog, diffs);
        }
        curVerXlog.set("xbillid", xId);
        curVerXlog.set("changestatus", status);
        curVerXlog.set("creator", getCurrentUser());
        Object bizTime = getIfExists(changeBill, "changebizdate");
        // Falls back to the current time when changebizdate is absent or not a Date.
        curVerXlog.set("biztime", bizTime instanceof Date ? bizTime : new Date());
        Object reason = getIfExists(changeBill, "changereason");
        // The reason is always written, so a missing changereason clears any reason left on a
        // reused log.
        curVerXlog.set("xreason", reason == null ? null : reason.toString());
        buildMdText(srcBill, curVerXlog, null, changeBill);
    }

    /**
     * 取本变更单尚未完结的日志
     */
    private DynamicObject loadOpenXlog(Object srcId, Object xId) {
        // Without a change bill id, no log can be matched on xbillid, so the caller creates a new
        // log.
        if (xId == null) {
            return null;
        }
        QFilter qFilter = new QFilter("srcbillid", "=", srcId);
        qFilter = qFilter.and(new QFilter("xbillid", "=", xId));
        DynamicObjectCollection logs = QueryServiceHelper.query(logEntityKey, "id,changestatus",
                new QFilter[] {qFilter}, "id desc");
        if (logs == null || logs.isEmpty()) {
            return null;
        }
        // Only the newest log, the highest id for this source and change bill pair, is checked. If
        // it is closed, a new version is started and an older open log is not reopened.
        DynamicObject latest = logs.get(0);
        if (!isOpenStatus(latest.getString("changestatus"))) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(latest.get("id"), logEntityKey);
    }

    /**
     * Open means changing (B), submitted (E) or revising (F). Changed (C), unchanged (A), any
     * other code and null all count as closed.
     */
    private static boolean isOpenStatus(String changeStatus) {
        return BizChangeStatusEnum.CHANGING.getValue().equals(changeStatus)
                || BizChangeStatusEnum.SUBMIT.getValue().equals(changeStatus)
                || BizChangeStatusEnum.REVISING.getValue().equals(changeStatus);
    }
}
