/*
 * Renders one quote-scheme row of a quote log as Markdown text, with the scheme's matching rules
 * spelled out. build looks up the scheme by ID and always writes the heading, the precondition and
 * the precondition result. When the subclass does not cancel, it continues with the parsing
 * header, field mappings, price source condition, sort order, price results, the subclass's
 * multi-value verdict and the termination line. Subclasses steer the output through getCancel,
 * getPreConditonResult, getTerminationResult and multiValueResult. seq is the row number printed
 * in each label.
 */
package kd.mpscmm.msbd.pricemodel.business.builder;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.MarkDownHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteLogHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.common.enums.OperatorEnum;
import kd.mpscmm.msbd.pricemodel.common.enums.OrderEnum;

/**
 * <p>描述：取价方案-日志构建器</p><br/>
 * 1.模板生成
 * ```
 * 							//未命中取消
 * {rowIndex:"lineNum"}{lv4:"schemeName"}
 * {preConCon}
 * {preConRestTemp}
 * {analysisScheme}
 * {fieldMapping}
 * {otherCondition}
 * {priceSort}
 * {getPriceRes}
 * {multiValueResult}
 * {schemeTemination}
 *
 * 							//命中取消
 * {rowIndex:"lineNum"}{lv4:"schemeName"}
 * {preConCon}
 * {preConRestTemp}
 *
 * ```
 *
 * | 名称 | 描述 |
 * | ----| ---- |
 * | {rowIndex:"lineNum"} | 第x行取价方案：|
 * | {lv4:"schemeName"} | xx方案|
 * | {preConCon} | 第x行取价方案前置条件：<br>xxx |
 * | {preConRestTemp} | 第x行取价方案前置条件结果：true/false |
 * | {analysisScheme} | **解析取价方案：** |
 * | {fieldMapping} | 字段映射：<br>来源字段/操作符/取价字段 |
 * | {otherCondition} | 价格来源条件：<br>xxx |
 * | {priceSort} | 价格排序：<br>排序字段/升序/降序 |
 * | {getPriceRes} | **取价结果：<br>xxx** |
 * | {multiValueResult} | 取价多值判断结果 |
 * | {schemeTemination} | **第x行取价方案终止条件：{终止条件结果}** |
 *
 *
 */
public abstract class QuoteLogBuilder {

    private String sceneType;

    public QuoteLogBuilder(String sceneType){
        this.sceneType = sceneType;
    }
    /**
     * resultList holds preformatted price results; null or empty prints the no-match message.
     * Every section is preceded by a blank line so it renders as a separate Markdown paragraph.
     */
    public String build(QuoteSchemeColl quoteSchemeColl, String schemeID, int seq, List<String> resultList){
        StringBuilder logSchemeText =  new StringBuilder();
        // The scheme ID must resolve in quoteSchemeColl. Its info supplies every description list,
        // the termination field path and the bill type used below.
        QuoteSchemeInfo quoteSchemeInfo = quoteSchemeColl.getQuoteSchemes(schemeID);
        // 1.1.方案名称
        String schemeName = String.format(ResManager.loadKDString("第%s行取价方案：", "QuoteLogBuilder_0", "mpscmm-msbd-pricemodel", new Object[0]), seq);
        String schemeName_t = quoteSchemeInfo.getName();
        // Escapes underscores for Markdown: the replacement is a backslash plus an underscore, so
        // Std_Price is written as Std\_Price.
        schemeName_t = schemeName_t.replaceAll("_", new StringBuilder("\\\\_").toString());
        StringBuilder schemeName_s = new StringBuilder(schemeName).append(schemeName_t);
        logSchemeText.append(MarkDownHelper.getFourLevel(schemeName_s));
        // 1.3.前置条件
        String preConditionDesc = quoteSchemeInfo.getQuotePreConditonDesc();
        String terminationSign = quoteSchemeInfo.getTerminationSignX();
        logSchemeText.append("\n\n");
        logSchemeText.append(preConditon(seq, preConditionDesc));
        // 2.1.前置条件结果
        logSchemeText.append("\n\n");
        logSchemeText.append(preConditonResult(seq));
        // A cancelling subclass stops here, leaving only the heading, the precondition and its
        // result; nothing below is evaluated for it.
        if(!getCancel()) {
            // ===============「解析取价方案」==================
            // 3.1.解析取价方案
            logSchemeText.append("\n\n");
            StringBuilder analysisScheme = new StringBuilder();
            //解析取价方案：
            analysisScheme.append(ResManager.loadKDString("解析取价方案：","QuoteLogBuilder_1","mpscmm-msbd-pricemodel",new Object[0]));
            logSchemeText.append(MarkDownHelper.putFourSpace(MarkDownHelper.thicker(analysisScheme)));
            // 3.2.字段映射的条件
            logSchemeText.append("\n\n");
            String fieldMapping = ResManager.loadKDString("字段映射：","QuoteLogBuilder_2","mpscmm-msbd-pricemodel",new Object[0]);
            logSchemeText.append(MarkDownHelper.putFourSpace(new StringBuilder(fieldMapping)));
            // Walks the standard dimensions by index, reading the source-description, operator and
            // target-description lists at the same position, so those three lists must be the same
            // length and aligned. Each entry prints as source/operator name/target, with
            // OperatorEnum.getName turning the stored operator into its name.
            for (int s = 0; s < quoteSchemeInfo.getQuoteDimensionsDes().size(); s++) {
                logSchemeText.append("\n\n");
                StringBuilder mappingField = new StringBuilder();
                mappingField.append(quoteSchemeInfo.getQuoteSourceDimensionsDes().get(s))
                            .append("/")
                            .append(OperatorEnum.getName(quoteSchemeInfo.getOperators().get(s)))
                            .append("/")
                            .append(quoteSchemeInfo.getQuoteDimensionsDes().get(s));
                logSchemeText.append(MarkDownHelper.putSixSpace(mappingField));
            }
            // The configure dimensions follow the same pattern with their own three aligned lists.
            // They are appended after the standard mappings with no separate label, and an empty
            // list adds nothing.
            for (int s = 0; s < quoteSchemeInfo.getConfigureDimensionDes().size(); s++) {
                logSchemeText.append("\n\n");
                StringBuilder mappingField = new StringBuilder();
                mappingField.append(quoteSchemeInfo.getConfigureSourceDimensionDes().get(s))
                        .append("/")
                        .append(OperatorEnum.getName(quoteSchemeInfo.getConfigureOperators().get(s)))
                        .append("/")
                        .append(quoteSchemeInfo.getConfigureDimensionDes().get(s));
                logSchemeText.append(MarkDownHelper.putSixSpace(mappingField));
            }

            // 3.3.其他条件
            logSchemeText.append("\n\n");
            String otherConditon = ResManager.loadKDString("价格来源条件：","QuoteLogBuilder_3","mpscmm-msbd-pricemodel",new Object[0]);
            logSchemeText.append(MarkDownHelper.putFourSpace(new StringBuilder(otherConditon)));
            logSchemeText.append("\n\n");
            // A non-empty source filter description goes through MarkDownHelper.formatConditon
            // before it is indented; a null or empty one prints the not-set label instead.
            if(StringUtils.isNotEmpty(quoteSchemeInfo.getQuoteSrcFilterDes())){
                String quoteSrcFilterDes = MarkDownHelper.formatConditon(quoteSchemeInfo.getQuoteSrcFilterDes());
                logSchemeText.append(MarkDownHelper.putSixSpace(new StringBuilder(quoteSrcFilterDes)));
            }else{
                String unSettring = ResManager.loadKDString("未设置条件：","QuoteLogBuilder_4","mpscmm-msbd-pricemodel",new Object[0]);
                logSchemeText.append(MarkDownHelper.putSixSpace(new StringBuilder(unSettring)));
            }


            // 4.1.价格排序
            logSchemeText.append("\n\n");
            String priceSort = ResManager.loadKDString("价格排序：","QuoteLogBuilder_5","mpscmm-msbd-pricemodel",new Object[0]);
            logSchemeText.append(MarkDownHelper.putFourSpace(new StringBuilder(priceSort)));
            // Sort descriptions and sort orders are read at the same index, one line each as
            // field/order name via OrderEnum.getName. When there are no sort fields, the not-set
            // message is printed.
            if(quoteSchemeInfo.getSortSignsDes().size()>0){
                for (int s = 0; s < quoteSchemeInfo.getSortSignsDes().size(); s++) {
                    logSchemeText.append("\n\n");
                    StringBuilder sortField = new StringBuilder();
                    sortField.append(quoteSchemeInfo.getSortSignsDes().get(s))
                            .append("/")
                            .append(OrderEnum.getName(quoteSchemeInfo.getSortOrders().get(s)));
                    logSchemeText.append(MarkDownHelper.putSixSpace(sortField));
                }
            }else{
                logSchemeText.append("\n\n");
                String unSort = ResManager.loadKDString("未设置排序","QuoteLogBuilder_6","mpscmm-msbd-pricemodel",new Object[0]);
                logSchemeText.append(MarkDownHelper.putSixSpace(new StringBuilder(unSort)));
            }

            // 4.4.取价结果
            logSchemeText.append("\n\n");
            //取价结果：xxx（完整结果）
            String resultStr = ResManager.loadKDString("取价结果：","QuoteLogBuilder_7","mpscmm-msbd-pricemodel",new Object[0]);
            logSchemeText.append(MarkDownHelper.putFourSpace(MarkDownHelper.thicker(new StringBuilder(resultStr))));
            // Each result becomes its own bold, indented paragraph.
            if (resultList != null && resultList.size()!=0) {
                for (String result : resultList) {
                    logSchemeText.append("\n\n");
                    logSchemeText.append(MarkDownHelper.putSixSpace(MarkDownHelper.thicker(new StringBuilder(result))));
                }
            } else {
                logSchemeText.append("\n\n");
                logSchemeText.append(MarkDownHelper.putSixSpace(MarkDownHelper.thicker(new StringBuilder(ResManager.loadKDString("未找到匹配的价格。","QuoteLogBuilder_8","mpscmm-msbd-pricemodel",new Object[0])))));
            }

            // 4.5.取价多值判断
            logSchemeText.append("\n\n");
            // This text comes entirely from the subclass; an empty return leaves just the blank
            // separator above it.
            logSchemeText.append(multiValueResult());

            // 5.1.终止条件
            logSchemeText.append("\n\n");
            String schemeTemination = String.format(ResManager.loadKDString("第%s行取价方案终止条件：","QuoteLogBuilder_9","mpscmm-msbd-pricemodel",new Object[0]),seq);
            MainEntityType quoteBillType = EntityMetadataCache.getDataEntityType(quoteSchemeInfo.getQuoteType());
            // The termination path is resolved to a display name through QuoteLogHelper against
            // the scheme's bill type metadata. getTerminationResult decides what follows it, e.g.
            // Price=null,false.
            String terminationSignName = QuoteLogHelper.getTerminateFieldDisplayName(quoteBillType,terminationSign);
            // The label and the termination result are bolded together as one line.
            logSchemeText.append(MarkDownHelper.putTwoSpace(MarkDownHelper.thicker(new StringBuilder(schemeTemination).append(getTerminationResult(terminationSignName)))).toString());
        }
        return logSchemeText.toString();
    }

    //判断命中取消 true命中 false不命中
    abstract boolean getCancel();

    //前置条件结果
    abstract boolean getPreConditonResult();

    /**
     * Receives the termination field's display name and returns the text placed after the
     * termination label.
     */
    abstract String getTerminationResult(String terminationSignName);

    /**
     * Appends the row label and getPreConditonResult. Only true is bolded before putTwoSpace, so
     * for seq 1 with true the whole line is bold, while false stays plain.
     */
    private String preConditonResult(int seq){
        StringBuilder result = new StringBuilder();
        result.append(String.format(ResManager.loadKDString("第%s行取价方案前置条件结果：","QuoteLogBuilder_10","mpscmm-msbd-pricemodel",new Object[0]),seq));
        boolean preConditonResult = getPreConditonResult();
        result.append(preConditonResult);
        if (preConditonResult){
            result = MarkDownHelper.thicker(result);
        }
        return MarkDownHelper.putTwoSpace(result).toString();
    }
    //前置条件
    private String preConditon(int seq,String preConditionDesc){
        // Writes the label with putTwoSpace, a blank line, then the description indented with
        // putFourSpace. The not-set message is used when the description is null or empty.
        StringBuilder result = new StringBuilder();
        result.append(String.format(ResManager.loadKDString("第%s行取价方案前置条件：","QuoteLogBuilder_11","mpscmm-msbd-pricemodel",new Object[0]),seq));
        result = MarkDownHelper.putTwoSpace(result);
        result.append("\n\n");
        if(StringUtils.isNotEmpty(preConditionDesc)){
            result.append(MarkDownHelper.putFourSpace(new StringBuilder(preConditionDesc)));
        }else{
            result.append(MarkDownHelper.putFourSpace(new StringBuilder(ResManager.loadKDString("未设置取价方案前置条件。","QuoteLogBuilder_12","mpscmm-msbd-pricemodel",new Object[0]))));
        }
        return result.toString();
    }

    // 取价多值判断结果
    abstract String multiValueResult();


}
