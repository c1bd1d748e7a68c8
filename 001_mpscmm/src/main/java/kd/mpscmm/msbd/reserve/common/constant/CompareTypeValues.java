/*
 * Codes for comparison types. Most are single letters from A to I, each used once. FIELD_EQUALS,
 * FIELD_LARGE and FIELD_LESS use the symbols =, > and < instead, so no two constants share a code.
 */
package kd.mpscmm.msbd.reserve.common.constant;

/**
 * 比较类型值。
 * 
 *
 */
public class CompareTypeValues {
	public static final String EQUAL = "A";
	public static final String NOTEQUAL = "H";
	public static final String LARGE = "B";
	public static final String LESS = "C";
	public static final String IN = "D";
	public static final String NOTIN = "I";
	public static final String NOT_NULL = "E";
	public static final String IS_NULL = "F";
	public static final String FIELD_EQUALS_OR_NULL = "G";
	public static final String FIELD_EQUALS = "=";
	public static final String FIELD_LARGE = ">";
	public static final String FIELD_LESS = "<";
}
