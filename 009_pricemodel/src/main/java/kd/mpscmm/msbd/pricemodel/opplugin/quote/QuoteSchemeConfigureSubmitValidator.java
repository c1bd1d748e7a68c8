/*
 * Validates a quote scheme configuration on submit, but only when both the price source entity and
 * the quote entity are set. For each bill, conditionCheck walks the condition entries; for rows
 * using the configured-mapping operator, it checks that the quote-side field refers to
 * configured-code base data and that the source-side field is of an allowed kind. Then, if any
 * condition row uses that operator, fieldBigDecimalCheck requires every result-entry source field
 * to resolve to a BigDecimal property of the source entity. Errors are attached to the bill, and a
 * failure in one check does not stop the other.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.quote;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.AdvancedPricingHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteOtherHelper;
import kd.mpscmm.msbd.pricemodel.common.enums.OperatorEnum;

/**
 * 取价方案配置提交校验
 */
public class QuoteSchemeConfigureSubmitValidator extends AbstractValidator{

    private static final Log logger = LogFactory.getLog(QuoteSchemeConfigureSubmitValidator.class);

    @Override
    public void validate() {
        // Each bill is checked independently, and its messages go to that bill's entity.
        for (final ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();

            addMessage(data, bill);

        }
    }

    /**
     * Private overload that runs both checks for one bill. It is distinct from the inherited
     * addMessage(data, message, level) used to report errors.
     */
    private void addMessage(ExtendedDataEntity data, DynamicObject bill) {
        // Both checks resolve fields against these entities, so a bill missing either passes
        // without messages.
        if (bill.getDynamicObject("pricesourceentity") == null) {
            return;
        }
        if (bill.getDynamicObject("quoteentity") == null) {
            return;
        }
        // 校验取价条件映射分录填写是否符合规则
        conditionCheck(data, bill);
        // 存在选配映射时，校验取价结果字段是否为数值类型
        fieldBigDecimalCheck(data, bill);
    }

    /**
     * 存在“选配映射”比较符时，校验取价结果映射分录中的来源字段必须为数值类型
     */
    private void fieldBigDecimalCheck(ExtendedDataEntity data, DynamicObject bill) {
        // Only schemes with at least one configured-mapping condition row need numeric result
        // fields; others return at once.
        if(isConfigure(bill)){
            // 是否有分录
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryresult");
            if(entries != null && entries.size() > 0){
                // If the helper yields no source entity name, no result row can be resolved, and
                // the check ends without a message.
                String sourceEntity = QuoteOtherHelper.getPriceSourceEntity(bill);
                if (StringUtils.isEmpty(sourceEntity)) {
                    return;
                }
                // Source entity metadata is fetched once and reused for every result row.
                MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(sourceEntity);
                for (DynamicObject entry : entries) {
                    String sourceSign = entry.getString("sourcesignr");
                    // Rows with a blank source field are skipped without a message.
                    if (StringUtils.isNotEmpty(sourceSign)) {
                        // Both branches run the same lookup and differ only in the error text:
                        // dimension mode names the source entity field, and the other mode names
                        // the price source field.
                        if(QuoteOtherHelper.isDimensionMode(bill)){
                            // 选配映射的取价方案，只支持数值类型的“来源实体字段”作为取价结果
                            String msg = ResManager.loadKDString("选配映射的取价方案只支持数值类型的“来源实体字段”作为取价结果。", "QuoteSchemeConfigureSubmitValidator_3", "mpscmm-msbd-pricemodel");
                            // The sign is passed through subEntryField with the source entity
                            // type; an empty result is treated as an unresolvable field and
                            // reported.
                            sourceSign = AdvancedPricingHelper.subEntryField(sourceSign, dataEntityType);
                            if(StringUtils.isEmpty(sourceSign)){
                                addMessage(data, msg, ErrorLevel.Error);
                                continue;
                            }
                            // A key absent from getAllFields is reported the same way.
                            Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
                            IDataEntityProperty iDataEntityProperty = allFields.get(sourceSign);
                            if(iDataEntityProperty == null){
                                addMessage(data, msg, ErrorLevel.Error);
                                continue;
                            }
                            Class<?> type = iDataEntityProperty.getPropertyType();
                            // Only properties whose type is BigDecimal or a subclass pass. For
                            // example, a property of type String is rejected, and so is a property
                            // with no type.
                            if (type == null || !BigDecimal.class.isAssignableFrom(type)) {
                                addMessage(data, msg, ErrorLevel.Error);
                                continue;
                            }
                        }else{
                            // 选配映射的取价方案，只支持数值类型的“价格来源字段”作为取价结果
                            String msg = ResManager.loadKDString("选配映射的取价方案只支持数值类型的“价格来源字段”作为取价结果。", "QuoteSchemeConfigureSubmitValidator_0", "mpscmm-msbd-pricemodel");
                            sourceSign = AdvancedPricingHelper.subEntryField(sourceSign, dataEntityType);
                            if(StringUtils.isEmpty(sourceSign)){
                                addMessage(data, msg, ErrorLevel.Error);
                                continue;
                            }
                            Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
                            IDataEntityProperty iDataEntityProperty = allFields.get(sourceSign);
                            if(iDataEntityProperty == null){
                                addMessage(data, msg, ErrorLevel.Error);
                                continue;
                            }
                            Class<?> type = iDataEntityProperty.getPropertyType();
                            if (type == null || !BigDecimal.class.isAssignableFrom(type)) {
                                // Same numeric rule as the dimension branch; this is the loop's
                                // last step, so no continue is needed.
                                addMessage(data, msg, ErrorLevel.Error);
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * 校验取价条件映射分录填写是否符合规则
     */
    private void conditionCheck(ExtendedDataEntity data, DynamicObject bill) {
        // Rows are scanned in order, and a row whose match flag is not the configured-mapping
        // value is not checked at all.
        DynamicObjectCollection collection = bill.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject row = (DynamicObject)collection.get(i);

            String sourceSign = row.getString("sourcesign");
            String matchFlag = row.getString("matchflag");
            String quoteSign = row.getString("quotesign");
            // 规则一：当比较符选择“选配映射”时，取价单据字段只能是“配置号”
            if(OperatorEnum.CONFIGURED.getValue().equals(matchFlag)){
                // Both flags reset for each row. isCheck marks a bad quote-side field, and
                // isCheckSource marks a bad source-side field in non-dimension mode.
                boolean isCheck = false;
                boolean isCheckSource = false;
                // The quote-side rule runs only when a quote sign is filled; the quote entity's
                // number is used as the entity key for the metadata lookup.
                if(bill.getDynamicObject("quoteentity") != null&&StringUtils.isNotEmpty(quoteSign)){
                    String number = bill.getDynamicObject("quoteentity").getString("number");
                    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(number);

                    // The field passes only if it is a base data property pointing at
                    // bd_configuredcode. Any other base data target, any non-base-data property,
                    // or a null lookup result sets isCheck.
                    IDataEntityProperty currentProp = DataSetHelper.findPropertys(dataEntityType,quoteSign);
                    if(currentProp instanceof BasedataProp){
                        if(!"bd_configuredcode".equals(((BasedataProp)currentProp).getBaseEntityId())){
                            isCheck =  true;
                        }
                    }else {
                        isCheck =  true;
                    }

                    if(isCheck){
                        addMessage(data, ResManager.loadKDString("取价条件映射分录的比较符为“选配映射”时，取价单据字段请选择“配置号”字段。", "QuoteSchemeConfigureSubmitValidator_1", "mpscmm-msbd-pricemodel"),ErrorLevel.Error);
                    }
                    // 规则二：选配映射的取价条件中，价格来源字段只能是“特征定义”字段或字符型字段
                }
                // The source-side rule needs both a source entity and a source sign, and it runs
                // even when the quote-side rule has already failed.
                String sourceEntity = QuoteOtherHelper.getPriceSourceEntity(bill);
                if(StringUtils.isNotEmpty(sourceEntity)&&StringUtils.isNotEmpty(sourceSign)){
                    // In dimension mode only the keys kitnumber and featurevalue are accepted.
                    // This failure adds a message but sets neither flag, so the scan continues to
                    // later rows.
                    if (QuoteOtherHelper.isDimensionMode(bill)) {
                        // 维度模式下，来源实体字段只能是组件编码或特征值
                        if(!"kitnumber".equals(sourceSign) && !"featurevalue".equals(sourceSign)){
                            String msg = ResManager.loadKDString("取价条件映射分录的比较符包含“选配映射”时，来源实体字段请选择“特征值”字段或”组件编码”字段。", "QuoteSchemeConfigureSubmitValidator_4", "mpscmm-msbd-pricemodel");
                            addMessage(data, msg, ErrorLevel.Error);
                        }
                    } else {
                        MainEntityType sourceEntityType = MetadataServiceHelper.getDataEntityType(sourceEntity);

                        IDataEntityProperty currentProp = DataSetHelper.findPropertys(sourceEntityType,sourceSign);
                        // Accepted fields are a base data property pointing at
                        // pdm_featuredefinition, or a text property whose parent entity is not
                        // pdm_featuredefinition. Anything else, including a null lookup, sets
                        // isCheckSource.
                        if(currentProp instanceof BasedataProp){
                            if(!"pdm_featuredefinition".equals(((BasedataProp)currentProp).getBaseEntityId())){
                                isCheckSource =  true;
                            }
                        }else {
                            if(currentProp instanceof TextProp){
                                if("pdm_featuredefinition".equals(currentProp.getParent().getName())){
                                    isCheckSource =  true;
                                }
                            }else{
                                isCheckSource =  true;
                            }
                        }

                        if(isCheckSource){
                            String msg = ResManager.loadKDString("取价条件映射分录的比较符包含“选配映射”时，价格来源字段请选择“特征定义”字段或字符型字段。", "QuoteSchemeConfigureSubmitValidator_2", "mpscmm-msbd-pricemodel");
                            addMessage(data, msg, ErrorLevel.Error);
                        }
                    }
                }
                // After the first row that sets either flag, later rows are not checked; that row
                // may still have added two messages.
                if(isCheck||isCheckSource){
                    return;
                }
            }
        }
    }

    /**
     * 判断当前取价方案配置是否有“选配映射”的比较符
     */
    private boolean isConfigure(DynamicObject bill){
        // 是否有分录
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        // Returns true at the first condition row whose match flag equals the configured-mapping
        // value; empty or missing entries give false.
        if(entries != null && entries.size() > 0){
            for (DynamicObject entry : entries) {
                String matchFlag = entry.getString("matchflag");
                if(OperatorEnum.CONFIGURED.getValue().equals(matchFlag)){
                    return true;
                }
            }
        }
        return false;
    }
}
