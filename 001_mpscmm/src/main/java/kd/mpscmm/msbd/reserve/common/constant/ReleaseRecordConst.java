/*
 * Keys of the msmod_release_record entity: the linked reserve record, base, normal and second
 * quantities, creator and date, a release type, and the demand bill id and number with its balance
 * object and id.
 */
package kd.mpscmm.msbd.reserve.common.constant;

public class ReleaseRecordConst {
    public static final String ENTITY = "msmod_release_record";
    /**
     * key 编号
     */
    public static final String RESERVE_RECORD = "reserve_record";
    public static final String BASE_QTY = "base_qty";
    public static final String QTY = "qty";
    public static final String QTY_2_ND = "qty2nd";
    public static final String CREATOR = "creater";
    public static final String CREATE_DATE = "create_date";
    public static final String RELEASE_TYPE = "release_type";
    /**
     * The two values defined for release_type are release and remove.
     */
    public static final String RELEASE_TYPE_RELEASE = "release";
    public static final String RELEASE_TYPE_REMOVE = "remove";
    public static final String BILLID = "billid";
    public static final String BILLNO = "billno";
    public static final String BALOBJ = "balobj";
    public static final String BALID = "balid";
}
