/*
 * On unaudit, reports for each price scheme group whether another entity references it. When the
 * validation context already holds errors from earlier validators, the reference is reported
 * through addMessage. Otherwise it is raised as a warning that asks whether to continue. Groups
 * that are not referenced receive no message.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.advanceprice;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 高级取价-取价方案组反审核校验器， 校验是否被引用
 */
public class PriceSchemeGroupUnAuditValidator extends AbstractValidator{

	@Override
	public void validate() {
		// The null checks on the context and its results send execution down the warning path
		// whenever no result set exists.
		if(getValidateContext() != null && getValidateContext().getValidateResults() != null && getValidateContext().getValidateResults().errorSize() > 0) {
    		for (ExtendedDataEntity data : dataEntities) {
    			this.check(data, false);
    		}
    	} else {
    		for (ExtendedDataEntity data : dataEntities) {
        		this.check(data, true);
   		 	}
    	}
	}
	
	private void check(ExtendedDataEntity data, boolean isWarning) {
		DynamicObject bill = data.getDataEntity();
		BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
        // Treats the group's entity type as a base data type and checks references to it by
        // primary key.
        BaseDataCheckRefrenceResult refrenceResult = checker.checkRef((BasedataEntityType)bill.getDataEntityType(),(Object) bill.getPkValue());
        if (refrenceResult.isRefence()) {
        	// The referencing entity key from the result is resolved to its metadata, so the
        	// message can show that entity's display name in the current locale.
        	MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refrenceResult.getRefenceKey().getRefEntityKey());
            String billName = refMainType.getDisplayName().getLocaleValue(); // 引用单据。
            if(isWarning) {
    			this.addWarningMessage(data, String.format(ResManager.loadKDString("该取价方案组已被“%s”引用，是否继续修改？", "PriceSchemeGroupUnAuditValidator_0", "mpscmm-msbd-pricemodel"), billName));
    		} else {
    			this.addMessage(data, String.format(ResManager.loadKDString("该取价方案组已被“%s”引用。", "PriceSchemeGroupUnAuditValidator_1", "mpscmm-msbd-pricemodel"), billName));
    		}
        } 
	}
}
