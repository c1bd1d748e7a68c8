/*
 * After a conversion, gathers the data entities of every target bill of the main entity type and
 * passes them in one batch to PurContractDefValueHelper.batchSetPurContractDefValue, which fills
 * in default values. When no such target bill is found, the method returns without calling the
 * helper.
 */
package kd.mpscmm.msbd.botp.defvalue;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.business.helper.botp.PurContractDefValueHelper;

/**
 * 单据转采购合同，设置缺省值
 */
public class Bill2PurConmDefValueConvertPlugin extends AbstractConvertPlugIn {
    private final static Log log = LogFactory.getLog(Bill2PurConmDefValueConvertPlugin.class);

    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey(getTgtMainType().toString());
        if(entitys == null || entitys.length < 1){
            return;
        }
        // The initial capacity of 10 only presizes the list, which still grows for larger batches.
        List<DynamicObject> bills = new ArrayList<>(10);
        for(ExtendedDataEntity entity : entitys){
            bills.add(entity.getDataEntity());
        }
        log.info("开始进行采购合同缺省值处理");
        PurContractDefValueHelper.batchSetPurContractDefValue(bills);
        log.info("结束进行采购合同缺省值处理");
    }

}
