/*
 * Field-name constants for the release bill's entry rows. AllProperty is a comma-separated
 * selection list, and getEntryField prefixes a key with the entry name to form a dotted path.
 */
package kd.mpscmm.msbd.reserve.business.record;

/**
 * <p>MsmodReleasebillEntryConst</p>
 */
public class MsmodReleasebillEntryConst {
    public static final String DT = "entryentity";

    public static final String ID = "id";

    /**本次释放主单位数量*/
    public static final String QTY = "qty";

    /**库存单位数量*/
    public static final String BASEQTY = "baseqty";

    /**本次释放主辅数量*/
    public static final String QTY2ND = "qty2nd";

    /**物料主单位*/
    public static final String UNIT = "unit";

    /**仓库*/
    public static final String WAREHOUSE = "warehouse";

    /**仓位*/
    public static final String LOCATION = "location";

    /**物料*/
    public static final String MATERIAL = "material";

    /**库存单位*/
    public static final String BASEUNIT = "baseunit";

    /**辅助单位*/
    public static final String AUTXYUNIT = "autxyunit";

    /**货主类型*/
    public static final String OWNERTYPE = "ownertype";

    /**保管者类型*/
    public static final String KEEPERTYPE = "keepertype";

    /**货主*/
    public static final String OWNER = "owner";

    /**保管者*/
    public static final String KEEPER = "keeper";

    /**
     * The third item is the literal "autxyqty", not the QTY2ND constant, so "qty2nd" itself does
     * not appear in this list; all items are bare names without the entry prefix.
     */
    public static final String AllProperty = QTY+", "+BASEQTY+", "+"autxyqty"+", "+UNIT+", "+WAREHOUSE+", "+LOCATION+", "+MATERIAL+", "+BASEUNIT+", "+
            AUTXYUNIT+", "+OWNERTYPE+", "+KEEPERTYPE+", "+OWNER+", "+KEEPER;

    /**
     * For example getEntryField(QTY) returns "entryentity.qty".
     */
    public static String getEntryField(String entryKey) {
        return DT + "." + entryKey;
    }
}
