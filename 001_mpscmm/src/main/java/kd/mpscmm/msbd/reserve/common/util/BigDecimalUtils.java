/*
 * Static helpers for quantity checks: a null-or-zero test, and a guard that rejects a reserve
 * quantity above ReserveBillConst.MAX_BIGDECIMAL_VALUE with a localized business error naming the
 * field.
 */
package kd.mpscmm.msbd.reserve.common.util;

import java.math.BigDecimal;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.mpscmm.msbd.reserve.common.constant.ReserveBillConst;

/**
 * 与 BigDecimal 相关的工具方法
 */
public class BigDecimalUtils {

    /**
     * 判断给定的 BigDecimal 是否为 null 或 ZERO
     *
     * @param value
     * @return
     */
    public static boolean isNullOrZero(BigDecimal value) {
        // compareTo ignores scale, so both 0.00 and 0 count as zero, whereas equals would treat
        // 0.00 as different from BigDecimal.ZERO.
        return value == null || value.compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * 输出数字合法性校验提示信息
     *
     * @param dataModel 单据模型
     * @param qtyAll    预留数量
     * @param key       预留数量字段标识
     */
    public static void showBigDecimalErrorTip(IDataModel dataModel, BigDecimal qtyAll, String key) {
        // The field's display name is read in the current request language so the error names the
        // field as the user sees it; qtyAll must not be null.
        String locale = RequestContext.get().getLang().name();
        IDataEntityProperty prop = dataModel.getProperty(key);
        String qtyName = (String) prop.getDisplayName().get(locale);

        // [逻辑校验]：数量超过系统预制最大值[9999999999999]，请检查录入相关数据！
        if (qtyAll.compareTo(ReserveBillConst.MAX_BIGDECIMAL_VALUE) > 0) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("%s超过系统预制最大值[9999999999999]，请检查录入相关数据！", "InvBillErrorCode_67", "scmc-im-common", new Object[0]),
                            qtyName));
        }

    }
}
