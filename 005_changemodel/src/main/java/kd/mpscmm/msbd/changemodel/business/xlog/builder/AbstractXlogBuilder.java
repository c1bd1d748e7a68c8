/*
 * Base class for turning comparator differences into change-log records without saving them.
 * Subclasses implement buildXlog and fill firstVerXlog and curVerXlog using the helpers here.
 * newXlog creates a header carrying the source bill id, version, status, creator and time, and
 * fillEntries rewrites the detail rows from the differences. newFirstVerXlog builds the version-0
 * log from the before-values, and buildMdText adds a readable summary whose failure never stops
 * the log.
 */
package kd.mpscmm.msbd.changemodel.business.xlog.builder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.XBillLogHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LogEntryInfo;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeTypeEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;

/**
 * 变更日志构建器：把比较器得到的差异写成日志实体（plat_xbilllog 或继承它的实体）的数据包。
 * <p>日志头：srcbillid、xbillid、srcbillversion、changestatus、creator、biztime、xreason、xmdjson_tag；
 * 明细 entryentity：rowid、parentid、entrykey、fieldkey、beforevalue、aftervalue、changetype。</p>
 * <p>单据第一次记日志时，另建一张第一版日志（srcbillversion 为 0），记下变更字段变更前的值，
 * 使按版本查看时能看到第 1 版的原值。</p>
 */
public abstract class AbstractXlogBuilder {

    /**
     * Used only to record summary-text failures in buildMdText.
     */
    private static final Log LOGGER = LogFactory.getLog(AbstractXlogBuilder.class);

    /** 源单（变更前的业务单据） */
    protected DynamicObject srcBill;

    /** 变更后的单据（变更单或修改后的业务单据） */
    protected DynamicObject changeBill;

    /** 日志实体标识 */
    protected String logEntityKey;

    /** 日志变更状态（BizChangeStatusEnum） */
    protected String status;

    /** 第一版（变更前）日志，无则为空 */
    protected DynamicObject firstVerXlog;

    /** 当前版本日志 */
    protected DynamicObject curVerXlog;

    protected AbstractXlogBuilder(DynamicObject srcBill, DynamicObject changeBill, String logEntityKey,
            String status) {
        this.srcBill = srcBill;
        this.changeBill = changeBill;
        // A blank log entity key falls back to the platform log entity plat_xbilllog.
        this.logEntityKey = StringUtils.isBlank(logEntityKey) ? "plat_xbilllog" : logEntityKey;
        this.status = status;
    }

    /**
     * 按差异构建日志（不保存）
     *
     * @param diffMap 比较器得到的差异
     */
    public abstract void buildXlog(Map<String, LogEntryInfo> diffMap);

    public DynamicObject getFirstVerXlog() {
        return firstVerXlog;
    }

    public DynamicObject getCurVerXlog() {
        return curVerXlog;
    }

    /**
     * 新建日志头
     *
     * @param version 日志版本（srcbillversion）
     * @return 日志数据包
     */
    protected DynamicObject newXlog(int version) {
        DynamicObject xlog = BusinessDataServiceHelper.newDynamicObject(logEntityKey);
        // srcBill must not be null here, because its primary key is read for the header.
        xlog.set("srcbillid", srcBill.getPkValue());
        setVersion(xlog, version);
        xlog.set("changestatus", status);
        xlog.set("creator", getCurrentUser());
        xlog.set("biztime", new Date());
        return xlog;
    }

    /**
     * 写日志版本；个别日志实体（采购计划、采购申请）的版本字段为文本
     */
    protected void setVersion(DynamicObject xlog, int version) {
        // These two log entities store the version as text, so the version is written as a string;
        // all others get the integer.
        if ("pm_xpurplanbilllog".equals(logEntityKey) || "pm_xpurapplybilllog".equals(logEntityKey)) {
            xlog.set("srcbillversion", String.valueOf(version));
        } else {
            xlog.set("srcbillversion", version);
        }
    }

    /**
     * 第一版日志：按差异记下变更前的值（新增行在第一版不存在，不记录）
     */
    protected DynamicObject newFirstVerXlog(Collection<LogEntryInfo> diffs) {
        // The version-0 log always gets the CHANGED status, whatever status the builder was
        // created with.
        DynamicObject xlog = newXlog(0);
        xlog.set("changestatus", BizChangeStatusEnum.CHANGED.getValue());
        List<LogEntryInfo> firstInfos = new ArrayList<>(diffs.size());
        for (LogEntryInfo info : diffs) {
            // Added rows did not exist in version 0 and are skipped; every other difference
            // becomes an UPDATE row.
            if (ChangeTypeEnum.ADDNEW.getValue().equals(info.getChangetype())) {
                continue;
            }
            // The before-value is moved into the after-value slot with an empty before-value.
            // Example: quantity changed from 5 to 8 gives a version-0 row with before "" (null
            // becomes "" in fillEntries) and after 5.
            firstInfos.add(new LogEntryInfo(info.getRowid(), info.getParentid(), info.getEntryKey(),
                    info.getFieldkey(), null, info.getBeforeValue(), ChangeTypeEnum.UPDATE.getValue()));
        }
        fillEntries(xlog, firstInfos);
        return xlog;
    }

    /**
     * 用差异重写日志明细
     */
    protected void fillEntries(DynamicObject xlog, Collection<LogEntryInfo> infos) {
        DynamicObjectCollection rows = xlog.getDynamicObjectCollection("entryentity");
        // Clearing first makes repeated calls replace the detail rows instead of appending to
        // them.
        rows.clear();
        if (infos == null) {
            return;
        }
        for (LogEntryInfo info : infos) {
            DynamicObject row = rows.addNew();
            row.set("rowid", info.getRowid());
            row.set("parentid", info.getParentid());
            row.set("entrykey", info.getEntryKey());
            row.set("fieldkey", info.getFieldkey());
            // Null values are stored as empty strings in both value columns.
            row.set("beforevalue", info.getBeforeValue() == null ? "" : info.getBeforeValue());
            row.set("aftervalue", info.getAfterValue() == null ? "" : info.getAfterValue());
            row.set("changetype", info.getChangetype());
        }
    }

    /**
     * 按日志明细生成 MD 格式的变更说明，写入 xmdjson_tag（查看变更日志时展示）
     *
     * @param bill 业务单据
     * @param xlog 日志
     * @param needLogFields 要说明的字段，为空时取日志明细中的字段
     * @param xbill 变更单，可为空
     */
    protected void buildMdText(DynamicObject bill, DynamicObject xlog, Set<String> needLogFields, DynamicObject xbill) {
        Set<String> fields = needLogFields;
        // Without requested fields, the non-blank field keys of the log's detail rows are used, in
        // row order and without duplicates.
        if (fields == null || fields.isEmpty()) {
            fields = new LinkedHashSet<>(8);
            for (DynamicObject row : xlog.getDynamicObjectCollection("entryentity")) {
                if (StringUtils.isNotBlank(row.getString("fieldkey"))) {
                    fields.add(row.getString("fieldkey"));
                }
            }
        }
        // Without a bill or any field, no summary is written and xmdjson_tag keeps its previous
        // value.
        if (bill == null || fields.isEmpty()) {
            return;
        }
        try {
            Map<String, String> md = XBillLogHelper.createMdLogByLogFields(bill, xlog, fields, xbill);
            // Only the mdText entry of the helper's result is written, and only if it is present.
            if (md != null && md.get("mdText") != null) {
                xlog.set("xmdjson_tag", md.get("mdText"));
            }
        } catch (RuntimeException e) {
            // 说明文本只用于展示，生成失败不影响日志
            LOGGER.warn("build xlog markdown failed: " + e.getMessage(), e);
        }
    }

    /**
     * 在单据上取字段值，单据没有该字段时为空
     */
    protected static Object getIfExists(DynamicObject bill, String field) {
        // Checking the property first returns null for fields the bill type lacks, so one builder
        // can serve bills with different fields.
        if (bill == null || bill.getDynamicObjectType().getProperty(field) == null) {
            return null;
        }
        return bill.get(field);
    }

    protected static DynamicObject getCurrentUser() {
        // The current user is loaded from cache as a bos_user record and stored in the log's
        // creator field.
        return BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(UserServiceHelper.getCurrentUserId()),
                "bos_user");
    }

    protected static Collection<LogEntryInfo> values(Map<String, LogEntryInfo> diffMap) {
        // A null difference map behaves like an empty one.
        return diffMap == null ? Collections.emptyList() : diffMap.values();
    }
}
