/*
 * Shared separator and SQL-fragment characters, each given as a String or a char to suit the call
 * it is passed to.
 */
package kd.mpscmm.msbd.mservice.invbillscene.invbillconsts;

public class StringConst{

    /**
     * Regex-escaped dot for String.split, which takes a regular expression, so a bare "." there
     * would match every character.
     */
    public static final String SPLIT_ESC = "\\.";

    public static final String SPLIT = ".";

    public static final char SPLIT_CHAR = '.';

    public static final String EMPTY_STRING = "";

    public static final String COMMA_STRING = ",";

    public static final char COLON = ':';

    public static final char LINE_BREAK = '\n';

    public static final char COMMA = ',';

    public static final char SPACE = ' ';

    /**
     * Padded with spaces on both sides so it can be joined straight between a column and its
     * alias.
     */
    public static final String AS = " AS ";

    public static final char STAR = '*';

    public static final String STAR_STRING = "*";

    public static final String SQUOTE = "'";

    public static final String UNDERLINE = "_";

    /**
     * The leading space lets it be appended directly after a column name in an order-by fragment.
     */
    public static final String DESC = " desc";


}
