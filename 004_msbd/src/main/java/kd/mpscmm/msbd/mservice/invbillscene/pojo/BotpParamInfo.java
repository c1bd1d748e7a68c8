/*
 * Carries the inputs of one push-down from a source bill type to a target bill type. It holds the
 * rule id, the selected source rows, source ids, map payloads for the bill and its header, and
 * constructed rows grouped by source entry key. Callers fill it through setters and read it
 * through getters. It does no validation, defaulting or copying, so each getter returns null until
 * its setter has run, and after that it returns the very object the caller passed in.
 */
package kd.mpscmm.msbd.mservice.invbillscene.pojo;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;

public class BotpParamInfo{

    // 转换规则ID
    private String ruleId;

    // 下推选中行
    List<ListSelectedRow> pushDownRows;

    // 源单源头单据逻辑主键
    private Object dirSrcBillId;

    // 源单类型
    private String srcBillType;


    // 目标单类型
    private String tarBillType;

    // 源单源头单据系统主键
    private Object srcSysBillId;

    // 核心数据包内容
    private Map<String, Object> billInfo;

    // 关键字段数据包内容
    private Map<String, Object> billHeadInfo;

    /**
     * Each key maps to a list of row maps, so one source entry can own several constructed rows.
     * Keys are plain Objects, so a lookup must use the same boxed type that was stored: a Long key
     * is not found by an Integer of equal value.
     */
    private Map<Object, List<Map<String, Object>>> srcSysEntryIdGroupRowsMap;//以源头实体主键分组 及构造的行数据集合

    /**
     * Stored as given with no check, and null until setEntryIdMatchKey runs.
     */
    private String entryIdMatchKey;

    /**
     * @return the pushDownRows
     */
    public List<ListSelectedRow> getPushDownRows() {
        return pushDownRows;
    }

    /**
     * @param pushDownRows the pushDownRows to set
     */
    public void setPushDownRows(List<ListSelectedRow> pushDownRows) {
        this.pushDownRows = pushDownRows;
    }

    /**
     * @return the srcSysEntryIdGroupRowsMap
     */
    public Map<Object, List<Map<String, Object>>> getSrcSysEntryIdGroupRowsMap() {
        // Returns the stored map itself, so any change a caller makes is seen by every holder of
        // this object.
        return srcSysEntryIdGroupRowsMap;
    }

    /**
     * @param srcSysEntryIdGroupRowsMap the srcSysEntryIdGroupRowsMap to set
     */
    public void setSrcSysEntryIdGroupRowsMap(Map<Object, List<Map<String, Object>>> srcSysEntryIdGroupRowsMap) {
        this.srcSysEntryIdGroupRowsMap = srcSysEntryIdGroupRowsMap;
    }

    /**
     * @return the entryIdMatchKey
     */
    public String getEntryIdMatchKey() {
        return entryIdMatchKey;
    }

    /**
     * @param entryIdMatchKey the entryIdMatchKey to set
     */
    public void setEntryIdMatchKey(String entryIdMatchKey) {
        this.entryIdMatchKey = entryIdMatchKey;
    }

    public String getSrcBillType() {
        return srcBillType;
    }

    public void setSrcBillType(String srcBillType) {
        this.srcBillType = srcBillType;
    }

    public String getTarBillType() {
        return tarBillType;
    }

    public void setTarBillType(String tarBillType) {
        this.tarBillType = tarBillType;
    }

    public String getRuleId() {
		return ruleId;
	}

	public void setRuleId(String ruleId) {
		this.ruleId = ruleId;
	}

	public Object getDirSrcBillId() {
        return dirSrcBillId;
    }

    public void setDirSrcBillId(Object dirSrcBillId) {
        this.dirSrcBillId = dirSrcBillId;
    }

    public Object getSrcSysBillId() {
        return srcSysBillId;
    }

    public void setSrcSysBillId(Object srcSysBillId) {
        this.srcSysBillId = srcSysBillId;
    }

    public Map<String, Object> getBillInfo() {
        return billInfo;
    }

    public void setBillInfo(Map<String, Object> billInfo) {
        this.billInfo = billInfo;
    }

    public Map<String, Object> getBillHeadInfo() {
        return billHeadInfo;
    }

    public void setBillHeadInfo(Map<String, Object> billHeadInfo) {
        this.billHeadInfo = billHeadInfo;
    }
}
