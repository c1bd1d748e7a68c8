/*
 * Checks a price scheme group before submit. The number gets the same two naming rules used on
 * save. Unless mulprice holds the manual value, the price source decides the rest. A scheme source
 * needs a non-empty entry in which every row names a quote scheme. A bill-field source needs a
 * quotesign that resolves to a BigDecimal-typed field of the entity chosen in quoteentity. Errors
 * are collected per entity rather than stopping at the first one.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.advanceprice;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.AdvancedPricingHelper;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.MulPriceEnum;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.PriceSourceEnum;

/**
 * @Description 高级取价操作插件-取价方案组提交校验器
 */
public class PriceSchemeGroupSubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject quoteSchemeGroup = data.getDataEntity();
            String number = quoteSchemeGroup.getString("number");
            // isNotBlank guarantees at least one character, so charAt(0) below cannot go out of
            // range.
            if(StringUtils.isNotBlank(number)) {
            	boolean containChinese = AdvancedPricingHelper.checkEngLetter(number);
            	// A false return from the helper is what triggers the naming error.
            	if (!containChinese) {
            		String errorMsg = String.format(ResManager.loadKDString("编码“%s”不符合规范，请采用英文字母、数字和下划线进行命名。",
                            "PriceSchemeGroupSubmitValidator_0", "mpscmm-msbd-pricemodel"), number);
                    this.addErrorMessage(data, errorMsg);
            	}
            	boolean isNum = Character.isDigit(number.charAt(0));
            	if(isNum) {
            		String errorMsg = String.format(ResManager.loadKDString("编码“%s”不符合规范，禁止取价方案组编码使用数字开头。",
                            "PriceSchemeGroupSubmitValidator_4", "mpscmm-msbd-pricemodel"), number);
                    this.addErrorMessage(data, errorMsg);
            	}
            }
            // When mulprice equals the manual value, none of the price source checks below run.
            if(!MulPriceEnum.MANUAL.getValue().equals(quoteSchemeGroup.getString("mulprice"))) {//不是手工维护
            	String priceSource = quoteSchemeGroup.getString("pricesource");
            	if(PriceSourceEnum.SCHEME.getValue().equals(priceSource)) {
            		DynamicObjectCollection entry = quoteSchemeGroup.getDynamicObjectCollection("entry");
            		// An empty scheme-ordering entry is rejected once; the per-row checks run only
            		// when at least one row exists.
            		if(entry.size() <= 0) {
            			this.addErrorMessage(data, ResManager.loadKDString("“方案排序”分录没有录入数据不允许提交。", "PriceSchemeGroupSubmitValidator_1", "mpscmm-msbd-pricemodel"));
            		} else {
            			// Every row is checked, so several empty rows yield several messages. row
            			// is zero-based, hence row+1 in the text: an empty third row (row 2) is
            			// reported as row 3.
            			for(int row = 0; row < entry.size(); row++) {
            				DynamicObject scheme = ((DynamicObject)entry.get(row)).getDynamicObject("quotescheme");
            				if(scheme == null) {
            					String msg = String.format(ResManager.loadKDString("“方案排序”分录中第%1$s行的取价方案为空，不允许提交。", "PriceSchemeGroupSubmitValidator_5", "mpscmm-msbd-pricemodel"), row+1);
            					this.addMessage(data, msg, ErrorLevel.Error);
            				}
            			}
            		}
            	}
            	if(PriceSourceEnum.BILLFIELD.getValue().equals(priceSource)) {//取价单据字段
            		String quoteSign = quoteSchemeGroup.getString("quotesign");
            		if(StringUtils.isBlank(quoteSign)) {
            			this.addErrorMessage(data, ResManager.loadKDString("“取价单据字段”不能为空。 ", "PriceSchemeGroupSubmitValidator_2", "mpscmm-msbd-pricemodel"));
            		} else {
            			// The quotesign is resolved against the metadata of the entity selected in
            			// quoteentity, looked up by that entity's number.
            			String quoteSignEntity = quoteSchemeGroup.getDynamicObject("quoteentity").getString("number");//实体
            			MainEntityType entityType = MetadataServiceHelper.getDataEntityType(quoteSignEntity);//实体类型
            			// The helper turns the stored quotesign into a key for that entity type;
            			// an empty result is reported with the same message as a non-numeric
            			// field.
            			quoteSign = AdvancedPricingHelper.subEntryField(quoteSign, entityType);
            			if(StringUtils.isEmpty(quoteSign)) {
            				this.addMessage(data, ResManager.loadKDString("请选择数值类型的“取价单据字段”。", "PriceSchemeGroupSubmitValidator_3", "mpscmm-msbd-pricemodel"), ErrorLevel.Error);
            			} else {
            				// The key must name a field in the entity's full field map, and its
            				// property type must be BigDecimal or a subtype. A missing field, a
            				// null type or any other type all give the same message.
            				Map<String, IDataEntityProperty> allFields = entityType.getAllFields();
            				IDataEntityProperty iDataEntityProperty = allFields.get(quoteSign);
            				if(iDataEntityProperty == null) {
            					this.addMessage(data, ResManager.loadKDString("请选择数值类型的“取价单据字段”。", "PriceSchemeGroupSubmitValidator_3", "mpscmm-msbd-pricemodel"), ErrorLevel.Error);
            				} else {
            					Class<?> type = iDataEntityProperty.getPropertyType();
            					if(type == null || !BigDecimal.class.isAssignableFrom(type)) {
            						this.addMessage(data, ResManager.loadKDString("请选择数值类型的“取价单据字段”。", "PriceSchemeGroupSubmitValidator_3", "mpscmm-msbd-pricemodel"), ErrorLevel.Error);
            					}
            				}
            			}
            		}
            	}
            }
        }
    }
    
}
