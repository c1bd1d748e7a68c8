/*
 * Checks, on submit, that the fields a quote scheme maps between its price source entity and its
 * quote entity have compatible types. addMessage skips entities lacking either entity, then runs
 * the condition check, the result check and the group-price check in that order. The two type
 * checks are skipped in dimension mode. They query both entities with a filter that matches no
 * rows, read only the column metadata and compare data types position by position. The group-price
 * check resolves each flagged result row's source field in the source entity's metadata and
 * requires a BigDecimal type; each problem it finds adds an error.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.quote;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.AdvancedPricingHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteOtherHelper;
import kd.mpscmm.msbd.pricemodel.common.enums.OperatorEnum;

/**
 * @Description 取价方案提交字段类型校验器
 **/
public class QuoteSchemeSubmitValidator extends AbstractValidator {
    private static final Log logger = LogFactory.getLog(QuoteSchemeSubmitValidator.class);

    @Override
    public void validate() {
        for (ExtendedDataEntity entry : this.dataEntities) {
            DynamicObject dataEntity = entry.getDataEntity();
            this.addMessage(entry, dataEntity);
        }
    }

    /**
     * 数据检测
     *
     * @param extendedDataEntity 扩展
     * @param dataEntity         单据
     */
    private void addMessage(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        if (dataEntity.getDynamicObject("pricesourceentity") == null) {
            return;
        }
        if (dataEntity.getDynamicObject("quoteentity") == null) {
            return;
        }
        //条件类型检测
        this.conditionTypeCheck(extendedDataEntity, dataEntity);
        //结果类型检测
        this.resultTypeCheck(extendedDataEntity, dataEntity);
        //方案组价格字段数值类型检测
        fieldBigDecimalCheck(extendedDataEntity, dataEntity);
    }

    /**
     * For result rows flagged as scheme group price, the mapped source field must be numeric.
     * Unlike the type checks, this also runs in dimension mode, where only the message label
     * changes.
     */
    private void fieldBigDecimalCheck(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        DynamicObjectCollection entryRowCollection = dataEntity.getDynamicObjectCollection("entryresult");
        // With no result rows, or no source entity key from the helper, there is nothing to check.
        if (entryRowCollection == null || entryRowCollection.size() <= 0) {
            return;
        }
        String source = QuoteOtherHelper.getPriceSourceEntity(dataEntity);
        if (StringUtils.isEmpty(source)) {
            return;
        }
        // The source metadata is loaded once and reused for each row's lookup.
        MainEntityType sourceType = MetadataServiceHelper.getDataEntityType(source);
        int i = 0;
        for (DynamicObject entryRow : entryRowCollection) {
            i++;
            boolean schemeGroupPrice = entryRow.getBoolean("schemegroupprice");
            // Rows not flagged as group price are skipped, and so are flagged rows whose source
            // field is blank.
            if (!schemeGroupPrice) {
                continue;
            }
            String sourceField = entryRow.getString("sourcesignr");
            if (StringUtils.isNotEmpty(sourceField)) {
                String msg = ResManager.loadKDString("请选择数值类型的“价格来源字段”配置为”作为方案组价格“。", "QuoteSchemeSubmitValidator_3",
                        "mpscmm-msbd-pricemodel", new Object[0]);

                if (QuoteOtherHelper.isDimensionMode(dataEntity)) {
                    msg = ResManager.loadKDString("请选择数值类型的“来源实体字段”配置为“作为方案组价格”。", "QuoteSchemeSubmitValidator_5",
                            "mpscmm-msbd-pricemodel", new Object[0]);
                }

                // subEntryField turns the stored source sign into the key looked up in
                // getAllFields; an empty result counts as a non-numeric field.
                sourceField = AdvancedPricingHelper.subEntryField(sourceField, sourceType);

                if (StringUtils.isEmpty(sourceField)) {
                    this.addMessage(extendedDataEntity, msg, ErrorLevel.Error);
                    continue;
                }
                Map<String, IDataEntityProperty> sourceFieldMap = sourceType.getAllFields();
                IDataEntityProperty col = sourceFieldMap.get(sourceField);
                // A key not found among the source entity's fields fails with the same message.
                if (col == null) {
                    this.addMessage(extendedDataEntity, msg, ErrorLevel.Error);
                    continue;
                }
                Class<?> typeClass = col.getPropertyType();
                // BigDecimal or any subclass passes; any other type, or a null property type,
                // gives one error for that row. Example: a decimal amount column passes, and a
                // text column fails.
                if (typeClass != null) {
                    if (!BigDecimal.class.isAssignableFrom(typeClass)) {
                        this.addMessage(extendedDataEntity, msg, ErrorLevel.Error);
                    }
                } else {
                    this.addMessage(extendedDataEntity, msg, ErrorLevel.Error);
                }
            }
        }

    }

    /**
     * 条件类型检测
     *
     * @param extendedDataEntity 扩展
     * @param dataEntity         单据
     */
    private void conditionTypeCheck(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        //维度模式下不执行该校验
        if (QuoteOtherHelper.isDimensionMode(dataEntity)) {
            return;
        }
        // These entity numbers name what is queried below; addMessage has already returned early
        // if either object is null.
        String sourceEntityNum = dataEntity.getDynamicObject("pricesourceentity").getString("number");
        String quoteEntityNum = dataEntity.getDynamicObject("quoteentity").getString("number");
        List<String> sourceSigns = new ArrayList<>(16);
        List<String> quoteSigns = new ArrayList<>(16);

        DynamicObjectCollection entryRowCollection = dataEntity.getDynamicObjectCollection("entryentity");
        if (entryRowCollection != null && entryRowCollection.size() > 0) {
            for (DynamicObject entryRow : entryRowCollection) {
                String sourceSign = entryRow.getString("sourcesign");
                String quoteSign = entryRow.getString("quotesign");
                String matchFlag = entryRow.getString("matchflag");
                // A row joins the comparison only when both sides are filled and its match flag is
                // not OperatorEnum.CONFIGURED. Both lists grow together in row order, so position
                // i pairs one row's source field with its quote field.
                if (StringUtils.isEmpty(sourceSign) || StringUtils.isEmpty(quoteSign) || OperatorEnum.CONFIGURED.getValue().equals(matchFlag)) {
                    continue;
                }
                sourceSigns.add(sourceSign);
                quoteSigns.add(quoteSign);
            }

        } else {
            // An absent or empty condition entry ends the check with no message.
            return;
        }
        try {
            if (sourceSigns.size() > 0) {
                // The filter "1!=1" matches no row, so each query yields only metadata for the
                // selected fields, in the order of the joined list.
                DataSet sourceDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), sourceEntityNum, String.join(",", sourceSigns), new QFilter[]{QFilter.of("1!=1")}, "id");
                DataSet quoteDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), quoteEntityNum, String.join(",", quoteSigns), new QFilter[]{QFilter.of("1!=1")}, "id");
                Field[] sourceFields = sourceDs.getRowMeta().getFields();
                Field[] quoteFields = quoteDs.getRowMeta().getFields();
                // Fields are paired by index. Example: rows price→price and qty→qty give [price,
                // qty] on both sides; if the source qty is decimal and the quote qty is integer,
                // index 1 differs. One message is added at the first mismatch and the loop stops.
                for (int i = 0; i < sourceFields.length; i++) {
                    Field sourceFieldInfo = sourceFields[i];
                    Field quoteFieldInfo = quoteFields[i];
                    if (!sourceFieldInfo.getDataType().equals(quoteFieldInfo.getDataType())) {
                        this.addMessage(extendedDataEntity, ResManager.loadKDString("取价条件映射分录存在“价格来源字段”和“取价单据字段”类型不匹配。", "QuoteSchemeSubmitValidator_1", "mpscmm-msbd-pricemodel", new Object[0]), ErrorLevel.Error);
                        break;
                    }
                }
            }

        } catch (Exception e) {
            // Any exception from the queries or the comparison is logged at info level, and this
            // check then adds no message.
            logger.info("dynamicform exists");
        }
    }

    /**
     * 结果类型检测
     *
     * @param extendedDataEntity 扩展
     * @param dataEntity         单据
     */
    private void resultTypeCheck(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity) {
        //维度模式下不执行该校验
        if (QuoteOtherHelper.isDimensionMode(dataEntity)) {
            return;
        }
        String sourceEntityNum = dataEntity.getDynamicObject("pricesourceentity").getString("number");
        String quoteEntityNum = dataEntity.getDynamicObject("quoteentity").getString("number");
        List<String> sourceResults = new ArrayList<>(16);
        List<String> quoteResults = new ArrayList<>(16);

        DynamicObjectCollection entryRowCollection = dataEntity.getDynamicObjectCollection("entryresult");
        if (entryRowCollection != null && entryRowCollection.size() > 0) {
            for (DynamicObject entryRow : entryRowCollection) {
                String sourceResult = entryRow.getString("sourcesignr");
                String quoteResult = entryRow.getString("quotesignr");
                // Result rows are collected when both sides are filled; unlike the condition
                // check, the match flag is not consulted.
                if (StringUtils.isEmpty(sourceResult) || StringUtils.isEmpty(quoteResult)) {
                    continue;
                }
                sourceResults.add(entryRow.getString("sourcesignr"));
                quoteResults.add(entryRow.getString("quotesignr"));
            }

        } else {
            return;
        }

        try {
            if (sourceResults.size() > 0) {
                // The same no-row metadata query as the condition check, run against the result
                // fields.
                DataSet sourceDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), sourceEntityNum, String.join(",", sourceResults), new QFilter[]{QFilter.of("1!=1")}, "id");
                DataSet quoteDs = QueryServiceHelper.queryDataSet(this.getClass().getName(), quoteEntityNum, String.join(",", quoteResults), new QFilter[]{QFilter.of("1!=1")}, "id");
                Field[] sourceFields = sourceDs.getRowMeta().getFields();
                Field[] quoteFields = quoteDs.getRowMeta().getFields();
                // The comparison is positional; at most one message is added, at the first
                // mismatch.
                for (int i = 0; i < sourceFields.length; i++) {
                    Field sourceFieldInfo = sourceFields[i];
                    Field quoteFieldInfo = quoteFields[i];
                    if (!sourceFieldInfo.getDataType().equals(quoteFieldInfo.getDataType())) {
                        this.addMessage(extendedDataEntity, ResManager.loadKDString("取价结果映射分录存在“价格来源字段”和“取价单据字段”类型不匹配。", "QuoteSchemeSubmitValidator_2", "mpscmm-msbd-pricemodel", new Object[0]), ErrorLevel.Error);
                        break;
                    }
                }
            }

        } catch (Exception e) {
            // A failure here is only logged, and the result check adds no message.
            logger.info("dynamicform exists");
        }
    }
}
