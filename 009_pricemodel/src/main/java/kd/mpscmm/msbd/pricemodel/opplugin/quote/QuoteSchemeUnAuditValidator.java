/*
 * Reports, on unaudit of a quote scheme, which bill types reference it. validate chooses the
 * severity once for all entities: with no validate context, no results or no errors so far,
 * references become warnings asking whether to continue; if earlier validators have already
 * recorded errors, references become errors. check collects references through
 * BaseDataCheckRefrence and adds one message per distinct bill display name.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.quote;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;

/**
 * @Description 取价方案反审核校验器
 **/
public class QuoteSchemeUnAuditValidator extends AbstractValidator {

    @Override
    public void validate() {

        // The error count covers only results recorded before this validator, so the choice
        // between warning and error depends on what ran earlier.
        if (this.getValidateContext() == null || this.getValidateContext().getValidateResults() == null || this.getValidateContext().getValidateResults().errorSize() <= 0) {
            for (ExtendedDataEntity entry : this.dataEntities) {
                this.check(entry, true);
            }
        } else {
            for (ExtendedDataEntity entry : this.dataEntities) {
                this.check(entry, false);
            }
        }
    }


    /**
     * 引用检测
     *
     * @param extendedDataEntity 扩展
     */
    private void check(ExtendedDataEntity extendedDataEntity, boolean isWarning) {
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();

        BaseDataCheckRefrence cf = new BaseDataCheckRefrence();
        // The cast requires the scheme's type to be a BasedataEntityType; references are looked up
        // by the scheme's primary key.
        List<BaseDataRefenceKey> billKeys = cf.getAllRefs((BasedataEntityType) dataEntity.getDataEntityType(), dataEntity.getPkValue());

        // The map is keyed by display name, so several references from one bill type give a single
        // message. Example: three references, two from the same bill type, give two messages.
        Map<String, String> uniqueName = new HashMap<>(16);
        for (BaseDataRefenceKey baseData : billKeys) {
            String refEntityKey = baseData.getRefEntityKey();
            MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refEntityKey);
            String billName = refMainType.getDisplayName().toString();
            String check = uniqueName.get(billName);

            if (check != null) {
                continue;
            }
            uniqueName.put(billName, billName);
            if (isWarning) {
                this.addWarningMessage(extendedDataEntity, String.format(ResManager.loadKDString("该取价方案已被“%s”引用，是否继续修改？", "QuoteSchemeUnAuditValidator_0",
                        "mpscmm-msbd-pricemodel", new Object[0]), billName));
            } else {
                this.addMessage(extendedDataEntity, String.format(ResManager.loadKDString("该取价方案已被“%s”引用。", "QuoteSchemeUnAuditValidator_1",
                        "mpscmm-msbd-pricemodel", new Object[0]), billName));
            }

        }

    }
}
