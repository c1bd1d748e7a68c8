/*
 * Defines the four unit-conversion directions, each pairing a localized display name with a
 * one-letter code from A to D. Callers go from a code to its text through the static
 * getName(String). They go from a constant to its text through the instance getName(), which loads
 * the resource string again on each call.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import kd.bos.dataentity.resource.ResManager;

/**
 * <p>UnitConverDirEnum</p>
 * <p>枚举类：单位换算方向</p>
 */
public enum UnitConverDirEnum {
    /**
     * Each name argument is loaded through ResManager once, when the enum class initializes, and
     * is kept in the name field that the static lookup returns.
     */
    UINV_U2ND (getUinvU2ndName(),"A"),
    U2ND_UINV (getU2ndUinvName(),"B"),
    UINVANDU2ND (getUinvAndU2ndName(),"C"),
    NONE(getNoneName(), "D"),;

    private static String getUinvU2ndName() {
        return ResManager.loadKDString("库存单位-主辅单位","UnitConvertDirEnum_0","bd-sbd-common");
    }

    private static String getU2ndUinvName() {
        return ResManager.loadKDString("主辅单位-库存单位","UnitConvertDirEnum_1","bd-sbd-common");
    }

    private static String getUinvAndU2ndName() {
        return ResManager.loadKDString("互相换算","UnitConvertDirEnum_4","bd-sbd-common");
    }

    private static String getNoneName() {
        return ResManager.loadKDString("互不换算","UnitConvertDirEnum_2","bd-sbd-common");
    }

    private String name;
    private String value;

    UnitConverDirEnum(String name, String value){
        this.name = name;
        this.value = value;
    }

    /**
     * The switch covers all four constants, so the trailing empty string is reached only if a
     * constant is added without a matching case.
     */
    private String getEnumName(){
        switch (this){
            case UINV_U2ND:{
                return getUinvU2ndName();
            }
            case U2ND_UINV:{
                return getU2ndUinvName();
            }
            case NONE:{
                return getNoneName();
            }
            case UINVANDU2ND:{
                return getUinvAndU2ndName();
            }
        }
        return "";
    }

    /**
     * Unlike the static overload, this reads the text through getEnumName rather than from the
     * name field stored at construction.
     */
    public String getName(){
        return getEnumName();
    }
    public String getValue(){ return value; }

    /**
     * Scans the constants for a code equal to value and returns that constant's stored name, for
     * example "B" gives the text loaded for U2ND_UINV. The result is null when no code matches,
     * including when value is null.
     */
    public static String getName(String value){
        String name = null;
        for (UnitConverDirEnum status:UnitConverDirEnum.values()) {
            if(status.getValue().equals(value)){
                name = status.name;
                break;
            }
        }
        return name;
    }
}
