/*
 * After a conversion, reads two switches from the operate options and passes them, together with
 * the data entities of all target bills of the main entity type, to
 * SalOrderDefValueHelper.batchSetSalOrdeDefValue. The switches are isProcessOtherCustome and
 * isCaculateAmount, and both are on unless the caller sets them otherwise. When the conversion
 * yields no target bill of that type, the method returns before the helper is called.
 */
package kd.mpscmm.msbd.botp.defvalue;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.business.helper.botp.SalOrderDefValueHelper;

/**
 * 销售订单缺省值
 */
public class Bill2SalesOrderDefValueConvertPlugin extends AbstractConvertPlugIn {
    private final static Log log = LogFactory.getLog(Bill2SalesOrderDefValueConvertPlugin.class);

    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        OperateOption option = this.getOption();
        // Option variables are strings, and a missing one defaults to "true". Boolean.parseBoolean
        // gives true only for "true" in any letter case, so a value such as "yes" or "1" turns the
        // switch off.
        String isProcessOtherCustome = option.getVariableValue("isProcessOtherCustome", Boolean.TRUE.toString());
        String isCaculateAmount = option.getVariableValue("isCaculateAmount", Boolean.TRUE.toString());
        boolean isProcessOtherCustomeFlag = Boolean.parseBoolean(isProcessOtherCustome);
        boolean isCaculateAmountFlag = Boolean.parseBoolean(isCaculateAmount);

        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());
        // The options are read before this check, but they are only used if at least one bill
        // exists.
        if(entitys == null || entitys.length < 1){
            return;
        }
        List<DynamicObject> bills = new ArrayList<>(10);
        for(ExtendedDataEntity entity : entitys){
            bills.add(entity.getDataEntity());
        }
        log.info("开始进行销售订单缺省值处理");
        SalOrderDefValueHelper.batchSetSalOrdeDefValue(bills, isProcessOtherCustomeFlag, isCaculateAmountFlag);
        log.info("结束进行销售订单缺省值处理");
    }

}
