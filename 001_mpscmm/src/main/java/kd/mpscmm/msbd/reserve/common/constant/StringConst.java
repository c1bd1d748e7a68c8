/*
 * Shared separator characters and SQL-fragment strings.
 */
package kd.mpscmm.msbd.reserve.common.constant;

public class StringConst {
    //字符串拼接常用字符

    public static final String SPLIT_ESC = "\\.";
    /**
     * SPLIT_ESC is the regex-escaped dot that String.split needs; a bare "." makes
     * "a.b".split(".") return an empty array.
     */
    public static final char SPLIT = '.';
    public static final String EMPTY_STRING = "";
    public static final char COMMA_STRING = ',';
    public static final String CONNECTOR_STRING = "-";
    public static final char CONNECTOR = '-';
    public static final char COLON = ':';
    public static final char LINE_BREAK = '\n';
    public static final char COMMA = ',';
    public static final char SPACE = ' ';
    public static final String AS = " AS ";
    public static final char STAR = '*';
    public static final String STAR_STRING = "*";
    public static final String SQUOTE = "'";
    public static final String UNDERLINE = "_";
    /**
     * The leading space lets it be appended directly, e.g. "priority" + DESC gives "priority
     * desc".
     */
    public static final String DESC = " desc";
}
