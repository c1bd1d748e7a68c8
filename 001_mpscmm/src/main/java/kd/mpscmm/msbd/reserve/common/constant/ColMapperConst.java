/*
 * Field keys of a bill field-mapping entity. A source bill and a target object each have a column
 * field and a column-number field, and there is one more key for the column map.
 */
package kd.mpscmm.msbd.reserve.common.constant;

public class ColMapperConst {
    public static final String ENTITY = "sbs_billfieldmapping";
    public static final String TARGET_OBJ = "targetobj";
    public static final String TARGET_COL = "targetobjcol";
    public static final String TARGET_COL_NAME = "targetobjcolno";
    public static final String SOURCE_COL = "sourcebillcol";
    public static final String SOURCE_BILL = "sourcebill";
    public static final String SOURCE_COL_NAME = "sourcebillcolno";
    public static final String COLS_MAP = "colsmap";
}
