/*
 * Links a precision-account type code (1, 2 or 3) to a legacy BigDecimal rounding-mode int and a
 * localized label; callers pass the type code to getEnumByVal and use the returned int with
 * BigDecimal rounding.
 */
package kd.mpscmm.msbd.mservice.invbillscene.enums;

import kd.bos.bundle.MultiLangEnumBridge;
import kd.bos.exception.KDBizException;

public enum PrecisionAccountEnum {
    Round(new MultiLangEnumBridge("四舍五入", "PrecisionAccountEnum_0", "scmc-im-common"), 1, 4),
    /**
     * Mode 1 is BigDecimal.ROUND_DOWN, toward zero, so 2.59 at scale 1 gives 2.5; Floor's mode 0
     * is ROUND_UP, giving 2.6, and Round's mode 4 is ROUND_HALF_UP.
     */
    Ceil(new MultiLangEnumBridge("舍位", "PrecisionAccountEnum_1", "scmc-im-common"), 2, 1),
    Floor(new MultiLangEnumBridge("进位", "PrecisionAccountEnum_2", "scmc-im-common"), 3, 0);

    private MultiLangEnumBridge bridge;
    private int precisionAccountType;
    private int bigDecimalRountMode;

    private PrecisionAccountEnum(MultiLangEnumBridge bridge, int precisionAccountType, int bigDecimalRountMode) {
        this.bridge = bridge;
        this.precisionAccountType = precisionAccountType;
        this.bigDecimalRountMode = bigDecimalRountMode;
    }

    public static int getEnumByVal(int precisionAccountType) {
        for (PrecisionAccountEnum p : PrecisionAccountEnum.values()) {
            if (p.getPrecisionAccountType() == precisionAccountType) {
                return p.getBigDecimalRountMode();
            }
        }
        // Any type outside 1 to 3 fails here instead of falling back to a default mode.
        throw new KDBizException("error Enum value : " + precisionAccountType);
    }

    public String getRoundingMode() {
        return this.bridge.loadKDString();
    }

    public int getPrecisionAccountType() {
        return precisionAccountType;
    }

    public int getBigDecimalRountMode() {
        return this.bigDecimalRountMode;
    }

}
