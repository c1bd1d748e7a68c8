/*
 * Keys of the msmod_release_op entity: creator, creation date, bill name, an id list with its tag
 * field, an operation status and an operation type.
 */
package kd.mpscmm.msbd.reserve.common.constant;

public class ReleaseOpConst {
    public static final String ENTITY = "msmod_release_op";
    /**
     * key 编号
     */
    public static final String CREATER = "creater";
    public static final String CREATEDATE = "createdate";
    public static final String BILLNAME = "billname";
    public static final String IDLIST = "idlist";
    public static final String IDLIST_TAG = "idlist_tag";

    /**
     * val 编号
     */
    public static final String OPSTATUS = "opstatus";
    /**
     * These two values match the names of ReplaceOpStatusEnum.INIT and ONROLLBACK, so name() on
     * those constants returns equal text.
     */
    public static final String OPSTATUS_INIT = "INIT";
    public static final String OPSTATUS_ONROLLBACK = "ONROLLBACK";

    public static final String OPTYPE = "optype";
}
