/*
 * Shared field keys for id, sequence, number, name, bill number, bill status and enable flag. It
 * also holds a row index key, the save key and a system type string.
 */
package kd.mpscmm.msbd.reserve.common.constant;

public class CommonConst {
    public static final String ID = "id";
    public static final String SEQ = "seq";
    public static final String NUMBER = "number";
    public static final String NAME = "name";
    public static final String ROW_INDEX = "rowIndex";
    public static final String SAVE = "save";
    public static final String SYSTEM_TYPE = "mpscmm-mscommon-freeze";
    public static final String BILLNO = "billno";
    public static final String ENABLE = "enable";
    public static final String BILLSTATUS = "billstatus";
}
