/*
 * Keys of the msmod_reserve_oplog entity. They cover the reserve id and the demand bill object,
 * id, number, entry id and sequence. They also cover the supply bill and id, base, normal and
 * second quantities, the operation with its type, creator, date and a trace id.
 */
package kd.mpscmm.msbd.reserve.common.constant;

public class ReserveOpLogConst {
    public static final String ENTITY = "msmod_reserve_oplog";
    /**
     * key 编号
     */
    public static final String CREATER = "creater";
    public static final String CREATEDATE = "createdate";
    public static final String RESERVEID = "reserveid";
    /**
     * The constant is named BILLNAME, but its stored key is billobj.
     */
    public static final String BILLNAME = "billobj";
    public static final String BILLID = "billid";
    public static final String BILLNO = "billno";
    public static final String BILLENTRYID = "billentryid";
    public static final String BILLENTRYSEQ = "billentryseq";
    public static final String BALOBJ = "balobj";
    public static final String BALID = "balid";
    public static final String BASEQTY = "baseqty";
    public static final String QTY = "qty";
    public static final String QTY2ND = "qty2nd";
    public static final String OP = "op";
    /*操作类型
     * insrt insert record
     *  move  move record to reserveNum table
     *  del  delte record
     * **/
    public static final String OPTYPE = "optype";
    //事务id
    public static final String TRACEID="traceid" ;

}
