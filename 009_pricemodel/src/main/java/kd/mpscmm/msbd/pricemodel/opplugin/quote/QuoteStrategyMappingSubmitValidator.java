/*
 * Checks, on submit, that every sign used by a quote strategy's dimension-mode schemes can be
 * resolved through the general field mapping of the quote bills and of the price source. validate
 * makes two passes over the same data entities. The first gathers the bill keys and scheme primary
 * keys it needs, which are then loaded in bulk once: the bill field mappings and the scheme
 * records. The second walks the same rows again and checks each condition and result mapping entry
 * against them. Every failure becomes an Error on the strategy that owns the row, and checking
 * moves on to the next entry instead of stopping. If loading the bill mappings throws a
 * KDBizException, its message goes on every strategy in the batch and nothing else is checked.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.quote;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.AdvancedPricingHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteOtherHelper;

/**
 * 取价策略新维度模式下通用取价映射的校验
 **/
public class QuoteStrategyMappingSubmitValidator extends AbstractValidator {

    public void validate() {
        // Keys of every bill whose general field mapping must be loaded. A set is used so that a
        // bill named by several rows or strategies is requested once.
        Set<String> mustMappingBills = new HashSet<>();
        // Primary keys of the dimension-mode schemes. Duplicates are not removed here when the
        // same scheme appears in several rows or strategies.
        List<Long> schemePKs = new ArrayList<>(16);
        // 收集提交的取价策略中需要编制通用取价映射的取价单据和方案id
        for (ExtendedDataEntity data : this.dataEntities) {
            DynamicObject bill = data.getDataEntity();
            // A strategy that is not in new mode, or has no condition rows, adds nothing here. The
            // second pass skips it in the same way, so it never gets a message.
            if (QuoteOtherHelper.isNewMode(bill)) {
                DynamicObjectCollection conditonColl = bill.getDynamicObjectCollection("conditionentryentity");
                DynamicObjectCollection schemeColl = bill.getDynamicObjectCollection("entryentity");
                if (conditonColl.size() > 0) {
                    boolean hasNewModeScheme = false;
                    if (schemeColl.size() > 0) {
                        for (DynamicObject s : schemeColl) {
                            DynamicObject quoteScheme = s.getDynamicObject("quotescheme");
                            // Only schemes in dimension mode are checked, and a row with an empty
                            // scheme reference is ignored.
                            if (quoteScheme != null && QuoteOtherHelper.isDimensionMode(quoteScheme)) {
                                hasNewModeScheme = true;
                                schemePKs.add((Long) quoteScheme.getPkValue());
                                if (quoteScheme.getDynamicObject("pricesourceentity") != null) {
                                    // The price source is added under its id value, while the
                                    // quote bills below are added under their number.
                                    mustMappingBills.add(quoteScheme.getDynamicObject("pricesourceentity").getString("id"));
                                }
                            }
                        }
                    }
                    // Quote bills of the condition rows are gathered only when the strategy has at
                    // least one dimension-mode scheme, because the second pass checks them once
                    // per such scheme.
                    if (hasNewModeScheme) {
                        conditonColl.forEach(c -> {
                            if (c.getDynamicObject("quotebill") != null) {
                                mustMappingBills.add(c.getDynamicObject("quotebill").getString("number"));
                            }
                        });
                    }
                }
            }
        }
        // If no bill key was gathered (no price source and no quote bill on any row), no scheme
        // row is checked at all.
        if (mustMappingBills.size() > 0 && schemePKs.size() > 0) {
            Map<String, Map<String, String>> billMapping;
            try {
                // One call loads the mappings for all gathered bills. The outer key is the bill,
                // and each inner map turns a sign from a scheme into a field key of that bill, as
                // the lookups below use it.
                billMapping = QuoteHelper.buildBillMapping(mustMappingBills);
            } catch (KDBizException e) {
                // A failed mapping load cannot be tied to one strategy, so the same error is
                // reported on all of them and validation ends.
                for (ExtendedDataEntity data : this.dataEntities) {
                    this.addMessage(data, e.getMessage(), ErrorLevel.Error);
                }
                return;
            }
            // Scheme records are loaded once for all collected keys, with false as the second
            // argument. The name and the entryentity and entryresult entries used below are read
            // from these records by the scheme's primary key.
            Map<Object, DynamicObject> schemeMap = QuoteHelper.getActiveSchemeInfo(schemePKs, false);
            // The second pass repeats the filters of the first, so only bills gathered above are
            // looked up in billMapping.
            for (ExtendedDataEntity data : this.dataEntities) {
                DynamicObject bill = data.getDataEntity();
                if (QuoteOtherHelper.isNewMode(bill)) {
                    DynamicObjectCollection conditonColl = bill.getDynamicObjectCollection("conditionentryentity");
                    DynamicObjectCollection schemeColl = bill.getDynamicObjectCollection("entryentity");
                    if (conditonColl.size() > 0) {
                        if (schemeColl.size() > 0) {
                            for (DynamicObject s : schemeColl) {
                                DynamicObject quoteScheme = s.getDynamicObject("quotescheme");
                                if (quoteScheme == null || !QuoteOtherHelper.isDimensionMode(quoteScheme)) {
                                    continue;
                                }
                                // For each dimension-mode scheme row, every quote bill row is
                                // checked against all of the scheme's entries. For example, a
                                // scheme with 3 condition entries and 2 result entries, on a
                                // strategy with 2 quote bill rows, gives 2 × (3 + 2) = 10 target
                                // checks and 3 + 2 = 5 source checks.
                                DynamicObject quoteSchemeFull = schemeMap.get(quoteScheme.getPkValue());
                                conditonColl.forEach(c -> {
                                    if (c.getDynamicObject("quotebill") != null) {
                                        // The quote bill reference's primary key is an entity key
                                        // string. It is used both to load the bill's metadata and
                                        // as the key into billMapping.
                                        String quoteBill = (String) c.getDynamicObject("quotebill").getPkValue();
                                        MainEntityType quoteBillType = EntityMetadataCache.getDataEntityType(quoteBill);

                                        Map<String, String> quoteFieldMapping = billMapping.get(quoteBill);
                                        DynamicObjectCollection mappingEntry = quoteSchemeFull.getDynamicObjectCollection("entryentity");
                                        for (Iterator iterator = mappingEntry.iterator(); iterator.hasNext();) {
                                            DynamicObject mappingInfo = (DynamicObject) iterator.next();
                                            // quotesign is the price model sign on the condition
                                            // mapping entry, and quotesignname is used only in
                                            // messages.
                                            String quoteSign = mappingInfo.getString("quotesign");
                                            String quoteSignDes = mappingInfo.getString("quotesignname");
                                            // Replaces the scheme's sign with the quote bill's
                                            // field key from the general mapping. A sign with no
                                            // mapping yields null, which the next check treats as
                                            // empty.
                                            quoteSign = quoteFieldMapping.get(quoteSign);
                                            // A missing mapping is reported as not maintained, and
                                            // the structural check is skipped for this entry.
                                            if (StringUtils.isEmpty(quoteSign)) {
                                                String message =  String.format(ResManager.loadKDString("取价方案“%1$s”的“取价条件映射分录”目标实体字段解析失败，未维护取价单据“%2$s”与价格模型字段“%3$s”的通用映射配置。", "QuoteSchemeInfo_1", "mpscmm-msbd-pricemodel"),
                                                        quoteSchemeFull.getString("name"), quoteBillType.getDisplayName(), quoteSignDes);
                                                this.addMessage(data, message, ErrorLevel.Error);
                                                continue;
                                            }
                                            String propName = AdvancedPricingHelper.subEntryField(quoteSign, quoteBillType);
                                            // An entry passes only when subEntryField returns a
                                            // non-empty name for the mapped key and that key is
                                            // not itself an entity key of the bill. Every other
                                            // case falls through to the misconfiguration message,
                                            // so a mapped key equal to an entry entity's key fails
                                            // on the second condition.
                                            if (!StringUtils.isEmpty(propName) && !quoteBillType.getAllEntities().containsKey(quoteSign)) {
                                                continue;
                                            }
                                            String message =  String.format(ResManager.loadKDString("取价方案“%1$s”的“取价条件映射分录”目标实体字段解析失败，取价单据“%2$s”与价格模型字段“%3$s”的通用映射配置有误。", "QuoteStrategyMappingSubmitValidator_0", "mpscmm-msbd-pricemodel"),
                                                    quoteSchemeFull.getString("name"), quoteBillType.getDisplayName(), quoteSignDes);
                                            this.addMessage(data, message, ErrorLevel.Error);
                                        }

                                        // 取价结果
                                        DynamicObjectCollection resultEntry = quoteSchemeFull.getDynamicObjectCollection("entryresult");
                                        // The result mapping entries get the same two checks, read
                                        // from quotesignr and quotesignnamer.
                                        for (Iterator iterator = resultEntry.iterator(); iterator.hasNext();) {
                                            DynamicObject resultInfo = (DynamicObject) iterator.next();
                                            String quoteSign = resultInfo.getString("quotesignr");
                                            quoteSign = quoteFieldMapping.get(quoteSign);
                                            String quoteSignDes = resultInfo.getString("quotesignnamer");
                                            if (StringUtils.isEmpty(quoteSign)) {
                                                String message =  String.format(ResManager.loadKDString("取价方案“%1$s”的“取价结果映射分录”目标实体字段解析失败，未维护取价单据“%2$s”与价格模型字段“%3$s”的通用映射配置。", "QuoteSchemeInfo_3", "mpscmm-msbd-pricemodel"),
                                                        quoteSchemeFull.getString("name"), quoteBillType.getDisplayName(), quoteSignDes);
                                                this.addMessage(data, message, ErrorLevel.Error);
                                                continue;
                                            }
                                            String propName = AdvancedPricingHelper.subEntryField(quoteSign, quoteBillType);
                                            if (!StringUtils.isEmpty(propName) && !quoteBillType.getAllEntities().containsKey(quoteSign)) {
                                                continue;
                                            }
                                            String message =  String.format(ResManager.loadKDString("取价方案“%1$s”的“取价结果映射分录”目标实体字段解析失败，取价单据“%2$s”与价格模型字段“%3$s”的通用映射配置有误。", "QuoteStrategyMappingSubmitValidator_1", "mpscmm-msbd-pricemodel"),
                                                    quoteSchemeFull.getString("name"), quoteBillType.getDisplayName(), quoteSignDes);
                                            this.addMessage(data, message, ErrorLevel.Error);
                                        }
                                    }
                                });

                                // The price source side runs once per scheme row, not once per
                                // quote bill row. It uses the price source of the strategy's own
                                // scheme reference.
                                if (quoteScheme.getDynamicObject("pricesourceentity") != null) {
                                    String sourceBill = (String) quoteScheme.getDynamicObject("pricesourceentity").getPkValue();
                                    MainEntityType sourceBillType = EntityMetadataCache.getDataEntityType(sourceBill);

                                    // The source mapping is looked up by the price source entity's
                                    // primary key string.
                                    Map<String, String> sourceFieldMapping = billMapping.get(sourceBill);
                                    DynamicObjectCollection mappingEntry = quoteSchemeFull.getDynamicObjectCollection("entryentity");
                                    for (DynamicObject mappingInfo : mappingEntry) {
                                        String sourceSign = mappingInfo.getString("sourcesign");
                                        // Gives the same not-maintained and misconfigured outcomes
                                        // as the quote bill side, but with the source signs and
                                        // the price source's metadata.
                                        sourceSign = sourceFieldMapping.get(sourceSign);
                                        String sourceSignDes = mappingInfo.getString("sourcesignname");
                                        if (StringUtils.isEmpty(sourceSign)) {
                                            String message =  String.format(ResManager.loadKDString("取价方案“%1$s”的“取价条件映射分录”来源实体字段解析失败，未维护价格来源“%2$s”与价格模型字段“%3$s”的通用映射配置。", "QuoteSchemeInfo_2", "mpscmm-msbd-pricemodel"),
                                                    quoteSchemeFull.getString("name"), sourceBillType.getDisplayName(), sourceSignDes);
                                            this.addMessage(data, message, ErrorLevel.Error);
                                            continue;
                                        }
                                        String propName = AdvancedPricingHelper.subEntryField(sourceSign, sourceBillType);
                                        // As on the quote bill side, the entry is accepted only if
                                        // a sub-entry field name resolves and the mapped key is
                                        // not an entity key of the price source.
                                        if (!StringUtils.isEmpty(propName) && !sourceBillType.getAllEntities().containsKey(sourceSign)) {
                                            continue;
                                        }
                                        String message =  String.format(ResManager.loadKDString("取价方案“%1$s”的“取价条件映射分录”来源实体字段解析失败，价格来源“%2$s”与价格模型字段“%3$s”的通用映射配置有误。", "QuoteStrategyMappingSubmitValidator_2", "mpscmm-msbd-pricemodel"),
                                                quoteSchemeFull.getString("name"), sourceBillType.getDisplayName(), sourceSignDes);
                                        this.addMessage(data, message, ErrorLevel.Error);
                                    }

                                    // On the source side, result entries use sourcesignr and
                                    // sourcesignnamer.
                                    DynamicObjectCollection resultEntry = quoteSchemeFull.getDynamicObjectCollection("entryresult");
                                    for (DynamicObject resultInfo : resultEntry) {
                                        String sourceSign = resultInfo.getString("sourcesignr");
                                        sourceSign = sourceFieldMapping.get(sourceSign);
                                        String sourceSignDes = resultInfo.getString("sourcesignnamer");
                                        if (StringUtils.isEmpty(sourceSign)) {
                                            String message =  String.format(ResManager.loadKDString("取价方案“%1$s”的“取价结果映射分录”来源实体字段解析失败，未维护价格来源“%2$s”与价格模型字段“%3$s”的通用映射配置。", "QuoteSchemeInfo_4", "mpscmm-msbd-pricemodel"),
                                                    quoteSchemeFull.getString("name"), sourceBillType.getDisplayName(), sourceSignDes);
                                            this.addMessage(data, message, ErrorLevel.Error);
                                            continue;
                                        }
                                        String propName = AdvancedPricingHelper.subEntryField(sourceSign, sourceBillType);
                                        if (!StringUtils.isEmpty(propName) && !sourceBillType.getAllEntities().containsKey(sourceSign)) {
                                            continue;
                                        }
                                        String message =  String.format(ResManager.loadKDString("取价方案“%1$s”的“取价结果映射分录”来源实体字段解析失败，价格来源“%2$s”与价格模型字段“%3$s”的通用映射配置有误。", "QuoteStrategyMappingSubmitValidator_3", "mpscmm-msbd-pricemodel"),
                                                quoteSchemeFull.getString("name"), sourceBillType.getDisplayName(), sourceSignDes);
                                        this.addMessage(data, message, ErrorLevel.Error);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
