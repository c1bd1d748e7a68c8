/*
 * Keys of the im_negative_tip_cf configuration bill and of its entry rows. The rows name a balance
 * table and its fields, a tip column, a display property and a bill scope. Alongside them are keys
 * for config, field and message data, the org, customer and supplier entities, and small code
 * values for display and type.
 */
package kd.mpscmm.msbd.reserve.common.constant;

public class NegativeTipConfConst {

    public final static String KEYCOL_FIELD = "keycol";

    public final static String FIELD_BALTB = "baltb";
    /**
     * Holds the same text, entryentity, as KEY_ENTRYENTITY, so either constant finds the same
     * entry.
     */
    public final static String FIELD_ENTRYENTITY = "entryentity";
    public final static String FIELD_BALFIELD = "balfield";
    public final static String FIELD_BALFIELDNAME = "balfieldname";
    public final static String BASEDATAPROP = "basedataprop";

    public final static String FIELD_TIPCOL = "tipcol";
    public final static String FIELD_SHOWPROP = "showprop";
    public final static String FIELD_BILLSCOPE = "billscope";
    public final static String CONFIRM_BALTB_FLAG = "confirm_baltb_flag";

    public final static String NUMBER = "number";

    public final static String BILL_NUMBER = "im_negative_tip_cf";

    public final static String ID = "id";

    public static final String ENABLE = "enable";

    public static final String KEY_ENTRYENTITY = "entryentity";
    public static final String KEY_BILL = "bill";
    public static final String KEY_QTY = "qty";

    public static final String LINE = "line";
    public static final String LINK = "link";
    public static final String AUXPTY = "auxpty";

    /**
     * These codes are boxed Integer objects. Compare them with equals, because == between Integer
     * objects compares references.
     */
    public static final Integer SHOWPROP_NUMBER = 1;
    public static final Integer SHOWPROP_NAME = 2;
    public static final Integer SHOWPROP_BOTH = 3;

    /**
     * Type codes are strings, so "1" matches only the text 1, not the number.
     */
    public static final String TYPE_INT = "1";
    public static final String TYPE_TEXT = "3";

    /**
     * Both arrays hold two entries in matching order: ownertype with owner at index 0, and
     * keepertype with keeper at index 1.
     */
    public static final String[] SPECIAL_FIELD_TYPE = {"ownertype","keepertype"};
    public static final String[] SPECIAL_FIELD = {"owner","keeper"};

    public static final String BOS_ORG = "bos_org";
    public static final String BD_CUSTOMER = "bd_customer";
    public static final String BD_SUPPLIER = "bd_supplier";

    /**
     * Key lookups are case-sensitive, so balId and fieldName must keep their mixed case exactly.
     */
    public static final String BALID = "balId";
    public static final String FIELD = "field";
    public static final String FIELDNAME = "fieldName";
    public static final String BALENTITYNAME = "balentityname";

    public final static String CONFIG = "config";
    public final static String FIELDS = "fields";
    public final static String MSG = "msg";

    /**
     * Begins with a space and gives a zero time with one fractional digit, for appending after
     * date-only text.
     */
    public static final String DATE_EX = " 00:00:00.0";
    public final static String OWNERTYPE = "ownertype";
    public final static String KEEPERTYPE = "keepertype";

    public static final String MATERIAL = "material";
    public static final String NAME = "name";

    public static final String FLEXFIELD = "flexfield";
    public static final String MATERIELFIELD = "materielfield";
}
