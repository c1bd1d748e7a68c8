/* Stand-in for the Kingdee Cosmic platform: UnitConvertHelper. */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class UnitConvertHelper {
    private UnitConvertHelper() {
    }

    /** The quantity in desUnit of qty in srcUnit; null (and a message in err) when no conversion exists. */
    public static BigDecimal calculateNewQty(BigDecimal qty, long srcUnitId, long desUnitId, long materialId,
            StringBuilder err) {
        if (qty == null) {
            return null;
        }
        DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
        if (conv == null || conv.getInt("denominator") == 0) {
            if (err != null) {
                err.append("No unit conversion from ").append(srcUnitId).append(" to ").append(desUnitId)
                        .append(". ");
            }
            return null;
        }
        return qty.multiply(BigDecimal.valueOf(conv.getInt("numerator")))
                .divide(BigDecimal.valueOf(conv.getInt("denominator")), 10, RoundingMode.HALF_UP)
                .stripTrailingZeros();
    }
}
