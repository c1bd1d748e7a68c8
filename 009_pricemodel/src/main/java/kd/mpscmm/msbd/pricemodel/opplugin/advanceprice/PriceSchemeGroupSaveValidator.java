/*
 * Validates the number of each price scheme group being saved. When StringUtils.isNotNull accepts
 * the number, it must pass the helper's letter check and must not begin with a digit. Each failed
 * rule adds its own error to that entity, so one number can collect two messages.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.advanceprice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.AdvancedPricingHelper;

/**
 * @Description 高级取价操作插件-取价方案组暂存校验器
 */
public class PriceSchemeGroupSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject quoteSchemeGroup = data.getDataEntity();
            String number = quoteSchemeGroup.getString("number");
            if (StringUtils.isNotNull(number)) {
                boolean checkResult = AdvancedPricingHelper.checkEngLetter(number);
                if (!checkResult) {
                    String errorMsg = String.format(ResManager.loadKDString("编码“%s”不符合规范，请采用英文字母、数字和下划线进行命名。",
                            "PriceSchemeGroupSaveValidator_0", "mpscmm-msbd-pricemodel"), number);
                    this.addErrorMessage(data, errorMsg);
                }
                // This test runs whatever the letter check returned. Only the first character is
                // tested, so "9ab" is reported here and "ab9" is not.
                boolean isNum = Character.isDigit(number.charAt(0));
                if (isNum) {
                    String errorMsg = String.format(ResManager.loadKDString("编码“%s”不符合规范，禁止取价方案组编码使用数字开头。",
                            "PriceSchemeGroupSaveValidator_1", "mpscmm-msbd-pricemodel"), number);
                    this.addErrorMessage(data, errorMsg);
                }
            }
        }
    }
}
