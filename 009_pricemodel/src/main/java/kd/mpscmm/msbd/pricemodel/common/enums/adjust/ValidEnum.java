/*
 * Enumerates whether a record is not yet in effect (A) or in effect (B). Each code is paired with
 * a localized name, and getName resolves a code to that name.
 */
package kd.mpscmm.msbd.pricemodel.common.enums.adjust;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;

public enum ValidEnum {
    /**
     * 生效状态
     */
    UNVALID(new MultiLangEnumBridge("未生效", "ValidEnum_1", "scmc-sm-common"), "A"),
    VALID(new MultiLangEnumBridge("已生效", "ValidEnum_2", "scmc-sm-common"), "B"),
    ;

    private String value;
    private MultiLangEnumBridge bridge;

    ValidEnum(MultiLangEnumBridge bridge, String value) {
        this.bridge = bridge;
        this.value = value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the name of the first constant whose code equals the argument. An unknown or null
     * code returns null because the stored codes are never null.
     */
    public static String getName(String value) {
        String name = null;
        for (ValidEnum valid : ValidEnum.values()) {
            if (valid.getValue().equals(value)) {
                name = valid.getName();
                break;
            }
        }
        return name;
    }
}
