/*
 * Runs the advanced pricing calculation for one calculation strategy. For each row of the policy's
 * result set it reads every scheme group's price column, evaluates sub-factor formulas and then
 * quote-sign formulas with PriceFormulaExecutor, and collects one output row of id fields plus one
 * BigDecimal column per quote sign. Alongside this it builds an AdvancedPricingProInfo per row,
 * recording factor values, feature values and formula results in logProxy's price process map
 * under the PriceHelper.generateRowKey key. The new data set replaces the result set. Rows whose
 * termination field is non-null are then passed to the log proxy's cache methods.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step.calc;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteLogHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.AdvancedPricingProInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.FeatureValueInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcFormulaInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteSchemeGroupInfo;
import kd.mpscmm.msbd.pricemodel.business.service.formulaexecutor.IPriceFormulaCalculate;
import kd.mpscmm.msbd.pricemodel.business.service.formulaexecutor.PriceFormulaCalculateExpr;
import kd.mpscmm.msbd.pricemodel.business.service.formulaexecutor.PriceFormulaExecutor;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.LogClassEnum;

public class CalcProcessStep extends CalcStep {

    private static final Log logger = LogFactory.getLog(CalcProcessStep.class);

    public CalcProcessStep() {
    }

    @Override
    public void excute(QuotePolicyParam quotePolicyParam, QuoteCalcInfo quoteCalcInfo, QuoteLogProxy logProxy) {
        logger.info("高级定价计算开始。");
        DataSet quoteResultColl =  quotePolicyParam.getResultSet();
        // try-with-resources closes the incoming result set when the step ends, whether it
        // succeeds or throws; a new data set replaces it further down.
        try(quoteResultColl) {
            // 因子公式列表
            List<QuoteCalcFormulaInfo> formulaInfoList = quoteCalcInfo.getFormulaInfos();
            // 初始化报价标识元数据
            List<String> quoteSignList = new ArrayList<>(8);
            // Output columns start with the row's id fields, in the order of getLEFTIDFIELDS.
            quotePolicyParam.getQccInfo().getLEFTIDFIELDS().forEach(leftIdField -> quoteSignList.add(leftIdField));

            // Next comes one column per formula with a non-blank quote sign, named by
            // PriceHelper.getLeftName. The loop that later fills the values skips the same blank
            // signs in the same order, which keeps each value aligned with its column name.
            for(QuoteCalcFormulaInfo quoteCalcFormulaInfo : formulaInfoList){
                String quoteSign = quoteCalcFormulaInfo.getQuotesign() ;
                if(StringUtils.isBlank(quoteSign)){
                    continue;
                }
                quoteSignList.add(PriceHelper.getLeftName(quoteSign));
            }

            DataType[] dataType = new DataType[quoteSignList.size()];
            RowMeta origialMeta = quoteResultColl.getRowMeta();
            // Id columns keep the data type they have in the input, and every quote-sign column is
            // BigDecimal.
            for(int i = 0 ; i < quotePolicyParam.getQccInfo().getLEFTIDFIELDS().size(); i++){
                String key = quotePolicyParam.getQccInfo().getLEFTIDFIELDS().get(i);
                int index = origialMeta.getFieldIndex(key);
                dataType[i] = origialMeta.getDataType(index);
            }
            for(int i = quotePolicyParam.getQccInfo().getLEFTIDFIELDS().size(); i< dataType.length; i++){
                dataType[i] = DataType.BigDecimalType;
            }
            RowMeta rowMeta  = new RowMeta(quoteSignList.toArray(new String[0]), dataType);

            //创建结果集
            List<QuoteSchemeGroupInfo> schemeGroupInfoList = quoteCalcInfo.getSchemeGroupInfos();
            Collection<Object[]> calResultList = new ArrayList<>();
            // The strategy id is the part of the calculation info id before the first "__"; for
            // example "1001__2" gives 1001. An id without "__" is parsed whole and must be
            // numeric.
            Long calStrategyID = Long.valueOf(quoteCalcInfo.getId().split("__")[0]);
            // 遍历结果集，计算因子、公式
            for(Row row: quoteResultColl){
                // 组成高级定价数据结构
                String mainKey = PriceHelper.generateRowKey(quotePolicyParam.getQccInfo(), row);
                // Each row's process record carries the quote and calculation strategy ids, the
                // entity, the org, and a key built from the bill and entry ids.
                AdvancedPricingProInfo pricingProInfo = AdvancedPricingProInfo.createInstance();
                pricingProInfo.setQuoteStrategy(quoteCalcInfo.getQuoteStratege().getLong("id"));
                pricingProInfo.setCalStrategy(calStrategyID);
                // With a single id field only the bill id is set. With two or more, the first is
                // the bill id and the second the entry id, and both fields must hold Long values
                // for the casts.
                if(quotePolicyParam.getQccInfo().getLEFTIDFIELDS().size() == 1){
                    pricingProInfo.setBillId((Long) row.get(quotePolicyParam.getQccInfo().getLEFTIDFIELDS().get(0)));
                }else{
                    pricingProInfo.setBillId((Long) row.get(quotePolicyParam.getQccInfo().getLEFTIDFIELDS().get(0)));
                    pricingProInfo.setEntryId((Long) row.get(quotePolicyParam.getQccInfo().getLEFTIDFIELDS().get(1)));
                }
                pricingProInfo.setQuoteEntity(quotePolicyParam.getEntityType());
                pricingProInfo.setOrg(quotePolicyParam.getQuoteOrgID());
                pricingProInfo.setKey(QuoteLogHelper.generateUniqueKey(pricingProInfo.getBillId(), pricingProInfo.getEntryId()));

                // 计算因子及结果值
                Map<String, Object> valueMap = new HashMap<>(16);
                // Each scheme group's price is read from the column named by the group number, so
                // valueMap maps group numbers to BigDecimal prices, some of which may be null.
                for(QuoteSchemeGroupInfo quoteSchemeGroupInfo : schemeGroupInfoList) {
                    String number = quoteSchemeGroupInfo.getNumber();
                    BigDecimal price = row.getBigDecimal(number);
                    valueMap.put(number, price);
                }

                Object[] obj = new Object[quoteSignList.size()];
                for(int i = 0; i < quotePolicyParam.getQccInfo().getLEFTIDFIELDS().size(); i++){
                    obj[i] = row.get(quotePolicyParam.getQccInfo().getLEFTIDFIELDS().get(i));
                }
                // 先计算子因子的值，放入valueMap，后续计算会用到
                // 没有子因子则跳过，否则通过公式计算出子因子的值
                for(QuoteCalcFormulaInfo quoteCalcFormulaInfo : formulaInfoList){
                    String formula = quoteCalcFormulaInfo.getFormula();
                    // 子因子
                    DynamicObject processFactor = quoteCalcFormulaInfo.getProcessfactor();
                    if (processFactor == null) {
                        continue;
                    }
                    String number = processFactor.getString("number");
                    // Sub-factors are evaluated in list order, so a formula can use a sub-factor
                    // computed by an earlier formula but not by a later one.
                    PriceFormulaExecutor priceFormulaExecutor = PriceFormulaExecutor.create(PriceFormulaCalculateExpr.create(number, formula));
                    Map<String, Object> result = priceFormulaExecutor.calculate(valueMap);
                    // The value is stored under the factor number, the same name used as the
                    // expression's key when the executor's result is read.
                    valueMap.put(number, result.get(number));
                }

                List<IPriceFormulaCalculate> calExpr = new ArrayList<>(16);
                for(QuoteCalcFormulaInfo quoteCalcFormulaInfo : formulaInfoList) {
                    String formula = quoteCalcFormulaInfo.getFormula();
                    String quoteSign = quoteCalcFormulaInfo.getQuotesign();
                    if(StringUtils.isBlank(quoteSign)){
                        continue;
                    }
                    calExpr.add(PriceFormulaCalculateExpr.create(quoteSign, formula));
                }
                // All quote-sign formulas run in a single executor call against valueMap, which by
                // now also holds the sub-factor values.
                PriceFormulaExecutor priceFormulaExecutor = PriceFormulaExecutor.create(calExpr);
                Map<String, Object> quoteSignValueMap = priceFormulaExecutor.calculate(valueMap);
                int seq = quotePolicyParam.getQccInfo().getLEFTIDFIELDS().size();
                for(QuoteCalcFormulaInfo quoteCalcFormulaInfo : formulaInfoList) {
                    String quoteSign = quoteCalcFormulaInfo.getQuotesign() ;
                    if(StringUtils.isBlank(quoteSign)){
                        continue;
                    }
                    Object result = quoteSignValueMap.get(quoteSign) ;
                    String formula = quoteCalcFormulaInfo.getFormula();   // 公式
                    Object factorResult = valueMap.get(formula); // 公式本身为因子时，取该因子的值
                    if(factorResult != null) {
                        result = factorResult;
                    }
                    // seq starts after the id columns; with two id fields, for example, the first
                    // quote-sign value goes to obj[2].
                    obj[seq] = result;
                    seq++;
                }
                calResultList.add(obj);

                //高级定价处理过程变量值
                DecimalFormat df10 = new DecimalFormat("0.0000000000");
                // Process values are logged as text with exactly ten decimals through df10; for
                // example 12.5 becomes "12.5000000000".
                for(QuoteSchemeGroupInfo quoteSchemeGroupInfo : schemeGroupInfoList) {
                    String number = quoteSchemeGroupInfo.getNumber() ;

                    AdvancedPricingProInfo.CalFactor factorEntry = AdvancedPricingProInfo.createCalFactor();
                    factorEntry.setQuoteSchemeGroup(quoteSchemeGroupInfo.getId());
                    factorEntry.setQuoteSuccess("1");
                    factorEntry.setRequired(quoteSchemeGroupInfo.isRequire());

                    // featureResult holds this row's configured value for the group, if it has
                    // one.
                    Optional<Object> configureOp = Optional.ofNullable(quoteSchemeGroupInfo.getFeatureResult().get(mainKey));
                    if(valueMap.get(number) != null ) {
                        factorEntry.setPrice((BigDecimal) valueMap.get(number));
                        factorEntry.setResult(df10.format(valueMap.get(number)));
                    }

                    // When a configured value exists, one copy of the factor entry is added per
                    // feature value, each carrying that feature value and its own price. The base
                    // entry is not added in this branch, so a missing or empty feature value list
                    // adds nothing for this group.
                    if(configureOp.isPresent()){
                        factorEntry.setConfiguredValue(configureOp.get().toString());

                        List<FeatureValueInfo> featureValueInfos = quoteSchemeGroupInfo.getFeatureValueResult().get(mainKey);
                        if(featureValueInfos != null && featureValueInfos.size() > 0){
                            logger.info(new StringBuffer("方案组").append(quoteSchemeGroupInfo.getNumber()).append("特征值个数=").append(featureValueInfos.size()).toString());
                            int featureValueSeq = 0;
                            for(FeatureValueInfo featureValueInfo : featureValueInfos){
                                featureValueSeq++;
                                AdvancedPricingProInfo.CalFactor factorEntry_sub = factorEntry.copy();
                                factorEntry_sub.setConfiguredValue(featureValueInfo.getFeatureValue());
                                logger.info(new StringBuilder("第").append(featureValueSeq).append("个特征值").append(featureValueInfo.getFeatureValue()).append(featureValueInfo.getFeatureValue()).toString());

                                factorEntry_sub.setPrice(featureValueInfo.getValue());
                                if(featureValueInfo.getValue() != null ) {
                                    factorEntry_sub.setResult(df10.format(featureValueInfo.getValue()));
                                }
                                pricingProInfo.getCalFactorList().add(factorEntry_sub);
                            }
                        }
                    }else{
                        logger.info(new StringBuffer("方案组").append(quoteSchemeGroupInfo.getNumber()).append("该行不具备特征值").toString());
                        // Without a configured value, the base entry carrying the valueMap price
                        // is added.
                        pricingProInfo.getCalFactorList().add(factorEntry);
                    }
                }

                // Every formula is recorded here, including sub-factor formulas and formulas with
                // a blank quote sign.
                for(QuoteCalcFormulaInfo quoteCalcFormulaInfo : formulaInfoList) {
                    String formula = quoteCalcFormulaInfo.getFormula();   // 公式
                    String quoteSign = quoteCalcFormulaInfo.getQuotesign() ;
                    DynamicObject processFactor = quoteCalcFormulaInfo.getProcessfactor();

                    AdvancedPricingProInfo.CalFormula formulaEntry = AdvancedPricingProInfo.createCalFormula();
                    formulaEntry.setFormula(formula);
                    formulaEntry.setFormulaDes(quoteCalcFormulaInfo.getFormulaEntry().getString("formulades"));

                    formulaEntry.setProcessFactor(processFactor != null ? processFactor.getLong("id") : null);
                    formulaEntry.setQuoteSign(quoteSign);

                    formulaEntry.setQuoteSignName(quoteCalcFormulaInfo.getFormulaEntry().getString("quotesignname"));
                    formulaEntry.setFormulaDescription(quoteCalcFormulaInfo.getFormulaEntry().getString("formuladescription"));

                    // The recorded result follows the same rule as the output row: the quote-sign
                    // value, replaced by the factor value when the formula is a factor number. If
                    // there is no quote-sign value, the sub-factor's computed value is used
                    // instead. Both must be BigDecimal for the casts.
                    if(StringUtils.isNotEmpty(quoteSign) && quoteSignValueMap.get(quoteSign) != null){
                        Object priceResult = quoteSignValueMap.get(quoteSign);
                        Object factorResult = valueMap.get(formula);
                        if(factorResult != null) {
                            priceResult = factorResult;
                        }
                        formulaEntry.setPriceResult((BigDecimal) priceResult);
                        if(priceResult != null) {
                            formulaEntry.setCalResult(df10.format(priceResult));
                        }
                    }else if(processFactor != null  && valueMap.get(processFactor.getString("number") ) != null) {
                        formulaEntry.setPriceResult((BigDecimal) valueMap.get(processFactor.getString("number") ));
                        if(valueMap.get(processFactor.getString("number") ) != null) {
                            formulaEntry.setCalResult(df10.format(valueMap.get(processFactor.getString("number"))));
                        }
                    }
                    pricingProInfo.getCalFormulaList().add(formulaEntry);
                }
                // The process record replaces any earlier record stored under the same row key.
                logProxy.getPriceProcessMap().put(mainKey, pricingProInfo);
            }

            // 子因子、公式计算完成
            logger.info("高级定价计算成功。");

            // The collected rows become a new in-memory data set with the column layout built
            // above.
            DataSet resultSet = Algo.create(this.getClass().getName()).createDataSet(calResultList.iterator(), rowMeta);

            // Source columns are added only if they are absent: bill and sequence as null fields,
            // and the source number as the localized "pricing process" label.
            if(!DataSetHelper.isIncludeField("quotesrcbill", resultSet)){
                resultSet = resultSet.addNullField("quotesrcbill");
            }
            if(!DataSetHelper.isIncludeField("quotesrcno", resultSet)){
                String priceSourceMessage = ResManager.loadKDString("定价过程",
                        "CalcProcessStep_0", "mpscmm-msbd-pricemodel", new Object[0]);
                resultSet = resultSet.addField(DataSetHelper.getDataSetValue(priceSourceMessage), "quotesrcno");
            }
            if(!DataSetHelper.isIncludeField("quotesrcseq", resultSet)){
                resultSet = resultSet.addNullField("quotesrcseq");
            }

            // The result set is replaced before the termination check, so quotePolicyParam already
            // holds the new set if the check throws.
            quotePolicyParam.setResultSet(resultSet);
            // The termination field must be one of the result set's columns. If the lookup returns
            // null, the step fails with a business exception naming the strategy.
            String terminateField = PriceHelper.getLeftName(quoteCalcInfo.getTerminationSignX());
            Field terminateFieldF = resultSet.getRowMeta().getField(terminateField, false);
            if(terminateFieldF == null){
                String errorMsg = ResManager.loadKDString("计算策略“%1$s”对应的取到价格终止字段未返回。",
                        "CalcProcessStep_1", "mpscmm-msbd-pricemodel", new Object[0]);
                throw new KDBizException(String.format(errorMsg, quoteCalcInfo.getName()));
            }

            String filterStr_r = new StringBuffer(terminateField).append(" is not null").toString();
            // Only rows where the termination field received a value are passed to the log proxy.
            // Working on a copy leaves resultSet itself unread, and the filtered set is closed
            // afterwards.
            try (DataSet logDataSet = resultSet.copy().where(filterStr_r)){
                logProxy.addMatchAllPriceCache(quoteCalcInfo.getId(), logDataSet, false, LogClassEnum.CALSTRATEGE);
                logProxy.addShootSourceCache(logDataSet);
                logProxy.shootPriceCache(logDataSet, quoteCalcInfo.getId(), quotePolicyParam.getQccInfo(),
                        LogClassEnum.CALSTRATEGE);
            }
        }
    }

}
