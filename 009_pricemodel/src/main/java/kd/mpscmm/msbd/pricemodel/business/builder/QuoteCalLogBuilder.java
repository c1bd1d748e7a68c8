/*
 * Renders one calculation-strategy row of a quote log as Markdown text. build looks up the
 * strategy by ID and writes a level-four heading, the precondition description and the
 * precondition result. Unless the subclass reports a cancel, it then adds the pricing-process
 * hint, the price results and the termination line. Subclasses steer the outcome through four
 * hooks: cancel, precondition result, whether to show the hint, and the termination text. seq is
 * the row number printed in every label.
 */
package kd.mpscmm.msbd.pricemodel.business.builder;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.MarkDownHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;

/**
 * <p>描述：计算策略日志构建器</p><br/>
 * 1.模板
 * ```
 * {rowIndex:"lineNum"}{schemeName}
 * {preCondition}
 * {preConRestTemp}
 * {analysisCalcStrategy}
 * {quoteRes}
 * {schemeTemination}
 *```
 * 2.模板参数
 * | 名称 | 描述 |
 * | ----| ---- |
 * | {rowIndex} | 第x行计算策略：|
 * | {lv4:"schemeName"} | xx计算策略 |
 * | {preCondition} | 第x行计算策略前置条件：<br>xxx|
 * | {preConRestTemp} | 第x行计算策略前置条件结果：true/false |
 * | {analysisCalcStrategy} | **计算策略的具体取价过程请查看定价过程。** |
 * | {quoteRes} | **取价结果：**<br>xxx |
 * | {schemeTemination} | **第x行计算策略终止条件：{终止条件结果}** |
 *
 *
 */
public abstract  class QuoteCalLogBuilder {

    private String sceneType;

    public QuoteCalLogBuilder(String sceneType) {
        this.sceneType = sceneType;
    }

    /**
     * resultList holds already formatted price results, one paragraph each; null or empty prints
     * the no-match message instead. Each section is preceded by a blank line so it renders as its
     * own Markdown paragraph.
     */
    public String build(QuoteCalcColl quoteCalcColl, String calcStrategyID, int seq, List<String> resultList){

        StringBuilder logSchemeText = new StringBuilder();
        // The ID must exist in quoteCalcColl. The info supplies the name, the precondition
        // description, the termination field path and the bill type used below.
        QuoteCalcInfo quoteCalcInfo = quoteCalcColl.getQuoteCalcInfo(calcStrategyID);

        // 1.1.计算策略名称
        String calcStrategyName = String.format(ResManager.loadKDString("第%s行计算策略：","QuoteCalLogBuilder_0","mpscmm-msbd-pricemodel",new Object[0]),seq);
        String calcStrategyName_t = quoteCalcInfo.getName();
        // The replacement string is a backslash plus an underscore, so a name such as Base_Price
        // becomes Base\_Price and the underscore is not read as Markdown emphasis.
        calcStrategyName_t = calcStrategyName_t.replaceAll("_",new StringBuilder("\\\\_").toString());
        StringBuilder calcStrategyName_s = new StringBuilder(calcStrategyName).append(calcStrategyName_t);
        logSchemeText.append(MarkDownHelper.getFourLevel(calcStrategyName_s));
        // 1.3.前置条件
        String preConditionDesc = quoteCalcInfo.getQuotePreConditonDesc();
        String terminationSign = quoteCalcInfo.getTerminationSignX();
        logSchemeText.append("\n\n");
        logSchemeText.append(preConditon(seq,preConditionDesc));
        // 2.1.前置条件结果
        logSchemeText.append("\n\n");
        logSchemeText.append(preConditonResult(seq));

        // Cancelling builders end after the precondition result, so they never read the
        // termination field or the bill metadata.
        if(!getCancel()){

            // ===============「解析计算策略」==================
            if(getAnalysisCalcStrategy()){
                // 3.1.解析计算策略
                logSchemeText.append("\n\n");
                StringBuilder analysisCalcStrategy = new StringBuilder();
                analysisCalcStrategy.append(ResManager.loadKDString("计算策略的具体取价过程请查看定价过程。","QuoteCalLogBuilder_1","mpscmm-msbd-pricemodel",new Object[0]));
                logSchemeText.append(MarkDownHelper.putFourSpace(MarkDownHelper.thicker(analysisCalcStrategy)));
            }
            // ===============「取价结果」==================
            logSchemeText.append("\n\n");
            // 4.4.取价结果
            //取价结果：xxx（完整结果）
            String resultStr = ResManager.loadKDString("取价结果：","QuoteCalLogBuilder_2","mpscmm-msbd-pricemodel",new Object[0]);
            logSchemeText.append(MarkDownHelper.putFourSpace(MarkDownHelper.thicker(new StringBuilder(resultStr))));
            // Each result becomes its own bold, indented paragraph; with two results, two bold
            // paragraphs follow the result label.
            if (resultList != null && resultList.size() != 0) {
                for (String result : resultList) {
                    logSchemeText.append("\n\n");
                    logSchemeText.append(MarkDownHelper.putSixSpace(MarkDownHelper.thicker(new StringBuilder(result))));
                }
            } else {
                logSchemeText.append("\n\n");
                logSchemeText.append(MarkDownHelper.putSixSpace(MarkDownHelper.thicker(new StringBuilder(ResManager.loadKDString("未找到匹配的价格。","QuoteCalLogBuilder_3","mpscmm-msbd-pricemodel",new Object[0])))));
            }
            // ===============「终止条件」==================
            // 5.5.终止条件
            logSchemeText.append("\n\n");
            String schemeTemination = String.format(ResManager.loadKDString("第%s行计算策略终止条件：","QuoteCalLogBuilder_4","mpscmm-msbd-pricemodel",new Object[0]),seq);
            MainEntityType quoteBillType = EntityMetadataCache.getDataEntityType(quoteCalcInfo.getQuoteType());
            Map<String,IDataEntityProperty> allFileds = quoteBillType.getAllFields();
            // The display name comes from the bill type's field metadata, keyed by the last
            // segment of the termination path: billentry.price resolves to the field price. That
            // key must be present among the bill's fields.
            String[] subFields = terminationSign.split("\\.");
            String terminationSignField = subFields[subFields.length-1];
            String terminationSignName = allFileds.get(terminationSignField).getDisplayName().toString();
            // For seq 3 this reads the row-3 termination label followed by, e.g.,
            // Price=null,false, bolded as one line.
            logSchemeText.append(MarkDownHelper.putTwoSpace(MarkDownHelper.thicker(new StringBuilder(schemeTemination).append(getTerminationResult(terminationSignName)))).toString());
        }
        return logSchemeText.toString();

    }


    /**
     * Returns the text placed after the termination label; it receives the field's display name.
     */
    abstract String getTerminationResult(String terminationSignName);

    //判断命中取消 true命中 false不命中
    abstract boolean getCancel();

    //前置条件结果
    abstract boolean getPreConditonResult();

    /**
     * Returning true adds the bold hint that points to the pricing process, placed before the
     * results.
     */
    abstract boolean getAnalysisCalcStrategy();

    /**
     * Appends the row label and the subclass's true or false. Only a true result is bolded before
     * putTwoSpace is applied, so seq 2 with false yields a plain row-2 label followed by false.
     */
    private String preConditonResult(int seq){
        StringBuilder result = new StringBuilder();
        result.append(String.format(ResManager.loadKDString("第%s行计算策略前置条件结果：","QuoteCalLogBuilder_5","mpscmm-msbd-pricemodel",new Object[0]),seq));
        boolean preConditonResult = getPreConditonResult();
        result.append(preConditonResult);
        if (preConditonResult){
            result = MarkDownHelper.thicker(result);
        }
        return MarkDownHelper.putTwoSpace(result).toString();
    }
    //前置条件
    private String preConditon(int seq,String preConditionDesc){
        // Writes the label, a blank line, then the description indented with putFourSpace. A null
        // or empty description is replaced by the localized not-set message.
        StringBuilder result = new StringBuilder();
        result.append(String.format(ResManager.loadKDString("第%s行计算策略前置条件：","QuoteCalLogBuilder_6","mpscmm-msbd-pricemodel",new Object[0]),seq));
        result = MarkDownHelper.putTwoSpace(result);
        result.append("\n\n");
        if(StringUtils.isNotEmpty(preConditionDesc)){
            result.append(MarkDownHelper.putFourSpace(new StringBuilder(preConditionDesc)));
        }else{
            result.append(MarkDownHelper.putFourSpace(new StringBuilder(ResManager.loadKDString("未设置计算策略前置条件。","QuoteCalLogBuilder_7","mpscmm-msbd-pricemodel",new Object[0]))));
        }
        return result.toString();
    }


}
