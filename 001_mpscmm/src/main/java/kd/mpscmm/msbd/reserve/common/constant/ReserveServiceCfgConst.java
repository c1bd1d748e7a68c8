/*
 * String keys for the reserve service configuration entity "msmod_reserve_service_cfg", plus two
 * more identifiers, "bos_opbizruleset" and "msmod_reservesergroup".
 */
package kd.mpscmm.msbd.reserve.common.constant;

public class ReserveServiceCfgConst {
    /**
     * Despite its name, ENTRY holds the entity identifier; the entry key is ENTRY_ENTITY.
     */
    public final static String ENTRY="msmod_reserve_service_cfg";
    public final static String BILLOBJECT="billobject";
    public final static String BILL_FILTER="bill_filter";
    public final static String GROUP="group";
    public final static String BILLOPERATION="billoperation";
    public final static String TRANSFERTYPE="transfertype";
    public final static String DESCRIPTION="description";
    public final static String ENABLE="enable";
    /**
     * 过滤值
     */
    public final static String FILTER_VALUE = "filter_value";
    /**
     * Companion key to FILTER_VALUE, with the same string used in the release and strategy
     * constants.
     */
    public final static String FILTER_VALUE_TAG = "filter_value_tag";
    public final static String ENTRY_ENTITY = "entryentity";

    public final static String OPERATION = "operation";
    public final static String BOS_OPBIZRULESET = "bos_opbizruleset";
    public final static String MSMOD_RESERVESERGROUP = "msmod_reservesergroup";
}
