/*
 * Lists four date calculation directions, each pairing a localized display name with a code from
 * "1" to "4". The static getName and isInvalidVal look constants up by code.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import kd.bos.dataentity.resource.ResManager;

public enum CalDirectionEnum {
    CALENDDATE(getCalEndDateName(), "1"),
    CALSTARTDATE(getCalStartDateName(), "2"),
    CALBOTH(getCalBothName(), "3"),
    CALNONE(getCalNoneName(), "4");

    private String value;
    private String name;

    /**
     * The name is resolved once, when the enum is loaded, and stored. The static getName(String)
     * returns this stored text, while the instance getName() reloads it from ResManager on each
     * call.
     */
    private CalDirectionEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    private static String getCalEndDateName() {
        return ResManager.loadKDString("按生产日计算到期日", "CalDirectionEnum_1", "bd-sbd-common", new Object[0]);
    }

    private static String getCalStartDateName() {
        return ResManager.loadKDString("按到期日计算生产日", "CalDirectionEnum_2", "bd-sbd-common", new Object[0]);
    }

    private static String getCalBothName() {
        return ResManager.loadKDString("相互计算", "CalDirectionEnum_3", "bd-sbd-common", new Object[0]);
    }

    private static String getCalNoneName() {
        return ResManager.loadKDString("互不计算", "CalDirectionEnum_4", "bd-sbd-common", new Object[0]);
    }

    private String getEnumName() {
        switch (this) {
            case CALENDDATE: {
                return getCalEndDateName();
            }
            case CALSTARTDATE: {
                return getCalStartDateName();
            }
            case CALBOTH: {
                return getCalBothName();
            }
            case CALNONE: {
                return getCalNoneName();
            }
            default:
                return "";
        }

    }

    public String getValue() {
        return this.value;
    }

    public String getName() {
        return getEnumName();
    }

    /**
     * Returns the stored name of the first constant whose code equals value, or null when none
     * does. A null value matches nothing, because equals(null) is false.
     */
    public static String getName(String value) {
        String name = null;
        CalDirectionEnum[] directions = values();
        int directionCount = directions.length;

        for (int index = 0; index < directionCount; ++index) {
            CalDirectionEnum calDirection = directions[index];
            if (calDirection.getValue().equals(value)) {
                name = calDirection.name;
                break;
            }
        }

        return name;
    }

    /**
     * True for any code other than "1" to "4", including null.
     */
    public static boolean isInvalidVal(String value) {
        String name = getName(value);
        return name == null;
    }
}
