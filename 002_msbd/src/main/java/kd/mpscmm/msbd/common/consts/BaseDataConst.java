/*
 * String constants for the common base data field keys: id, number, name, data and use status, the
 * creator and modifier with their times, and the creating and using organization.
 */
package kd.mpscmm.msbd.common.consts;

/**
 * 基础资料公共字段常量
 */
public class BaseDataConst {

    public static final String ID = "id";

    public static final String NUMBER = "number";

    public static final String NAME = "name";

    // 数据状态
    public static final String STATUS = "status";

    // 使用状态
    public static final String ENABLE = "enable";

    public static final String CREATOR = "creator";

    public static final String CREATETIME = "createtime";

    public static final String MODIFIER = "modifier";

    public static final String MODIFYTIME = "modifytime";

    /**
     * createorg is the field BaseDataHelper filters on when only an org's own data is wanted.
     */
    public static final String CREATEORG = "createorg";

    public static final String USEORG = "useorg";
}
