/*
 * Immutable record of one field change. Comparators build it and pass it to the log builders
 * inside a map keyed by row id plus field.
 */
package kd.mpscmm.msbd.changemodel.business.xlog.pojo;

/**
 * 变更日志的一行明细（日志实体 entryentity 的一行）
 */
public class LogEntryInfo {

    /** 分录行标识，单据头字段为空 */
    private final String rowid;

    /** 上级行标识，单据头下为 "0" */
    private final String parentid;

    /** 分录标识，单据头字段为空 */
    private final String entryKey;

    /** 字段标识 */
    private final String fieldkey;

    /** 变更前的值 */
    private final String beforeValue;

    /** 变更后的值 */
    private final String afterValue;

    /** 变更类型（ChangeTypeEnum 的值） */
    private final String changetype;

    /** 版本（日志 srcbillversion + 1） */
    private final String version;

    /**
     * Leaves version null. The comparator always uses this form.
     */
    public LogEntryInfo(String rowid, String parentid, String entryKey, String fieldkey, String beforeValue,
            String afterValue, String changetype) {
        this(rowid, parentid, entryKey, fieldkey, beforeValue, afterValue, changetype, null);
    }

    /**
     * Fields are stored as given, with no trimming or null checks. A deleted row has a null
     * afterValue and an added row a null beforeValue.
     */
    public LogEntryInfo(String rowid, String parentid, String entryKey, String fieldkey, String beforeValue,
            String afterValue, String changetype, String version) {
        this.rowid = rowid;
        this.parentid = parentid;
        this.entryKey = entryKey;
        this.fieldkey = fieldkey;
        this.beforeValue = beforeValue;
        this.afterValue = afterValue;
        this.changetype = changetype;
        this.version = version;
    }

    /**
     * The comparator sets an empty string for header fields and the row's primary key text for
     * entry rows.
     */
    public String getRowid() {
        return rowid;
    }

    public String getParentid() {
        return parentid;
    }

    public String getEntryKey() {
        return entryKey;
    }

    /**
     * Empty for marker entries that only flag a row whose descendants changed.
     */
    public String getFieldkey() {
        return fieldkey;
    }

    public String getBeforeValue() {
        return beforeValue;
    }

    public String getAfterValue() {
        return afterValue;
    }

    /**
     * Holds a ChangeTypeEnum code: A for update, B for add or C for delete.
     */
    public String getChangetype() {
        return changetype;
    }

    public String getVersion() {
        return version;
    }
}
