/*
 * Checks, on submit of a quote scheme, that the mapping entries its mode needs are filled in,
 * adding one error per missing cell. validate passes each entity to addMessage, which skips
 * entities lacking the price source entity or the quote entity, then asks QuoteExtHelper whether
 * the scheme uses replace quoting. Non-replace schemes get per-row checks of the condition entry
 * "entryentity" and the result entry "entryresult", with labels chosen by
 * QuoteOtherHelper.isDimensionMode. Replace schemes only need one condition row with a source
 * field.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.quote;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteExtHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteOtherHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;

/**
 * @Description 取价方案提交必录校验器
 **/
public class QuoteSchemeExtSubmitValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(QuoteSchemeExtSubmitValidator.class);

    @Override
    public void validate() {
        // Each entity is checked on its own, and its messages are attached to that entity's entry.
        for (ExtendedDataEntity entry : this.dataEntities) {
            DynamicObject dataEntity = entry.getDataEntity();
            this.addMessage(entry, dataEntity);
        }
    }

    /**
     * 必录检测
     *
     * @param extendedDataEntity 扩展
     * @param dataEntity         单据
     */
    private void addMessage(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        // Without both entities there is nothing to map, so the entity leaves this validator with
        // no message.
        if (dataEntity.getDynamicObject("pricesourceentity") == null) {
            return;
        }
        if (dataEntity.getDynamicObject("quoteentity") == null) {
            return;
        }
        // The helper takes a QuoteSchemeInfo, so the scheme object is wrapped before asking
        // whether it uses replace quoting.
        QuoteSchemeInfo quoteSchemeInfo = new QuoteSchemeInfo();
        quoteSchemeInfo.setQuoteScheme(dataEntity);
        boolean isReplace = QuoteExtHelper.isReplaceQuote(quoteSchemeInfo);
        if (!isReplace) {
            //非替换取价，则维护取价条件映射分录和取价结果映射分录
            this.entryMustInputCheck(extendedDataEntity, dataEntity);
            this.resultEntryMustInputCheck(extendedDataEntity, dataEntity);
        } else {
            //替换取价，取价条件映射分录中至少要有一行维护了来源字段
            DynamicObjectCollection entryRowCollection = dataEntity.getDynamicObjectCollection("entryentity");
            // Counts the condition rows whose source field is empty; the scheme fails only if
            // every row is empty.
            int nullCount = 0;
            for (int i = 0; entryRowCollection != null && i < entryRowCollection.size(); i++) {
                DynamicObject entryRow = entryRowCollection.get(i);
                String sourceSign = entryRow.getString("sourcesign");
                if (StringUtils.isEmpty(sourceSign)) {
                    nullCount++;
                }

            }
            // Example: 3 rows, all blank, give nullCount 3, which equals the size, so one error is
            // added; with one filled row, 2 differs from 3 and no error is added. An empty
            // non-null entry also fails because 0 equals 0, while a null collection adds nothing.
            if (entryRowCollection != null && nullCount == entryRowCollection.size()) {
                this.addMessage(extendedDataEntity, ResManager.loadKDString("请在“取价条件映射分录”中至少完整维护物料字段条件。", "QuoteSchemeExtSubmitValidator_2", "mpscmm-msbd-pricemodel", new Object[0]), ErrorLevel.Error);
            }

        }
    }

    /**
     * 取价条件分录必录检测
     *
     * @param extendedDataEntity 扩展
     * @param dataEntity         单据
     */
    private void entryMustInputCheck(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {

        DynamicObjectCollection entryRowCollection = dataEntity.getDynamicObjectCollection("entryentity");
        // Messages report i + 1, so the first row is shown as row 1.
        for (int i = 0; entryRowCollection != null && i < entryRowCollection.size(); i++) {
            DynamicObject entryRow = entryRowCollection.get(i);

            //价格来源字段/维度
            String sourceSignName = entryRow.getString("sourcesign");
            // A blank source field is always an error; only the label differs, "source entity
            // field" in dimension mode and "price source field" otherwise.
            if (StringUtils.isEmpty(sourceSignName)) {
                if (QuoteOtherHelper.isDimensionMode(dataEntity)) {
                    String message = String.format(ResManager.loadKDString("请填写“取价条件映射分录”第%1$s行：“来源实体字段”。", "QuoteSchemeExtSubmitValidator_3",
                            "mpscmm-msbd-pricemodel", new Object[0]), i + 1);
                    this.addMessage(extendedDataEntity, message, ErrorLevel.Error);
                } else {
                    String message = String.format(ResManager.loadKDString("请填写“取价条件映射分录”第%1$s行：“价格来源字段”。", "QuoteSchemeExtSubmitValidator_0",
                            "mpscmm-msbd-pricemodel", new Object[0]), i + 1);
                    this.addMessage(extendedDataEntity, message, ErrorLevel.Error);
                }
            }

            //报价单据字段/维度
            String quoteSignName = entryRow.getString("quotesign");
            // The quote field is required only in dimension mode; outside it, a blank quote field
            // in the condition entry adds no message.
            if (StringUtils.isEmpty(quoteSignName)) {
                if (QuoteOtherHelper.isDimensionMode(dataEntity)) {
                    String message = String.format(ResManager.loadKDString("请填写“取价条件映射分录”第%1$s行：“目标实体字段”。", "QuoteSchemeExtSubmitValidator_6",
                            "mpscmm-msbd-pricemodel", new Object[0]), i + 1);
                    this.addMessage(extendedDataEntity, message, ErrorLevel.Error);
                }
            }
        }

    }

    /**
     * 取价结果分录必录检测
     *
     * @param extendedDataEntity 扩展
     * @param dataEntity         单据
     */
    private void resultEntryMustInputCheck(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {

        DynamicObjectCollection entryRowCollection = dataEntity.getDynamicObjectCollection("entryresult");

        // A null or empty result entry gives a single error for the whole scheme instead of
        // per-row messages.
        if (entryRowCollection != null && entryRowCollection.size() > 0) {
            for (int i = 0; entryRowCollection != null && i < entryRowCollection.size(); i++) {
                DynamicObject entryRow = entryRowCollection.get(i);

                //价格来源字段/维度
                String sourceSignName = entryRow.getString("sourcesignr");

                //报价单据字段/维度
                String quoteSignName = entryRow.getString("quotesignr");
                // Outside dimension mode each row needs both the quote field and the source field,
                // and each missing one adds its own message; in dimension mode only the source
                // field is checked.
                if (!QuoteOtherHelper.isDimensionMode(dataEntity)) {

                    if (kd.bos.dataentity.utils.StringUtils.isEmpty(quoteSignName)) {
                        String errorMsg_quote = String.format(ResManager.loadKDString("请填写“取价结果映射分录”第%1$s行：“取价单据字段”。", "QuoteSchemeSubmitValidator_4",
                                "mpscmm-msbd-pricemodel", new Object[0]), i + 1);
                        this.addMessage(extendedDataEntity, errorMsg_quote, ErrorLevel.Error);
                    }
                    if (StringUtils.isEmpty(sourceSignName)) {
                        String message = String.format(ResManager.loadKDString("请填写“取价结果映射分录”第%1$s行：“价格来源字段”。", "QuoteSchemeExtSubmitValidator_1",
                                "mpscmm-msbd-pricemodel", new Object[0]), i + 1);
                        this.addMessage(extendedDataEntity, message, ErrorLevel.Error);
                    }
                } else {
                    if (StringUtils.isEmpty(sourceSignName)) {
                        String message = String.format(ResManager.loadKDString("请填写“取价结果映射分录”第%1$s行：“来源实体字段”。", "QuoteSchemeExtSubmitValidator_4",
                                "mpscmm-msbd-pricemodel", new Object[0]), i + 1);
                        this.addMessage(extendedDataEntity, message, ErrorLevel.Error);
                    }
                }

            }
        } else {
            // With no result rows this message is added once.
            String message = ResManager.loadKDString("请填写“取价结果映射分录”。", "QuoteSchemeExtSubmitValidator_5", "mpscmm-msbd-pricemodel", new Object[0]);
            this.addMessage(extendedDataEntity, message, ErrorLevel.Error);

        }

    }
}
