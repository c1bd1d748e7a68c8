/*
 * Workbench scheme types, with the stored codes "0" to "2", localized labels and a code-to-type
 * lookup.
 */
package kd.mpscmm.msbd.workbench.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 工作台方案类型（msbd_wrokbench_scheme.schemetype）
 */
public enum SchemeType {

    /** 系统默认方案 */
    SysDefScheme("0"),

    /** 个人方案 */
    UserScheme("1"),

    /** 共享方案 */
    GroupScheme("2");

    private final String value;

    SchemeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        // The default branch covers GroupScheme, so any constant added later would also get the
        // shared label unless a case is added.
        switch (this) {
            case SysDefScheme:
                return ResManager.loadKDString("系统方案", "SchemeType_0", "mpscmm-msbd-workbench");
            case UserScheme:
                return ResManager.loadKDString("个人方案", "SchemeType_1", "mpscmm-msbd-workbench");
            default:
                return ResManager.loadKDString("共享方案", "SchemeType_2", "mpscmm-msbd-workbench");
        }
    }

    /**
     * 按方案类型值取方案类型，无匹配时为 null
     */
    public static SchemeType getSchemeType(String value) {
        // Returns null for an unknown value or for null, because equals(null) is false.
        for (SchemeType type : values()) {
            if (type.value.equals(value)) {
                return type;
            }
        }
        return null;
    }
}
