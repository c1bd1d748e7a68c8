/*
 * Builds the calculation context for one quote calculation document. generateStrategeInfo first
 * fills the inherited process state. It then turns each row of the factor entry into a
 * QuoteSchemeGroupInfo, held both in a list and in a map keyed by primary key. When
 * terminationSignInit is set, it also turns each calformula row into a QuoteCalcFormulaInfo and
 * collects its quote sign. Finally it runs the reset-filter extension point and adopts the filters
 * that point leaves on its parameter. The getters hand out the collections themselves, so callers
 * share and can change them; addResult starts empty and is only exposed here.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteExtHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteProcessInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategySeqInfo;
import kd.sdk.mpscmm.msbd.expoint.quote.QuoteFilterParam;

public class QuoteCalcInfo extends QuoteProcessInfo {


    /**
     * 报价特征子单据的集合
     */
    private List<QuoteSchemeGroupInfo> schemeGroupInfos = new ArrayList<>(16);
    /**
     * 报价计算公式子单据的集合
     */
    private List<QuoteCalcFormulaInfo> formulaInfos = new ArrayList<>(16);
    /**
     * 过程因子与主子单据的映射关系
     */
    private Map<Long, QuoteSchemeGroupInfo> groupMapping = new HashMap<>(16);
    /**
     * 报价过程因子的计算结果
     */
    private Map<String, Object> addResult = new HashMap<>();
    /**
     * 引用价格策略
     */
    private DynamicObject quoteStratege;

    /**
     * 报价计算单据
     */
    private DynamicObject calcStratege;

    /**
     * 根据报价计算单据，生成上下文
     *
     * @param calcStratege 报价计算单据
     * @return QuoteCalcInfo
     */
    public QuoteCalcInfo generateStrategeInfo(DynamicObject calcStratege, QuoteStrategySeqInfo quoteStrategySeqInfo, DynamicObject quoteStratege) {
        // Parent setup runs first; the steps below read inherited fields such as
        // terminationSignInit, the quote filters and the quoteResults lists after it.
        super.generateProcessInfo(calcStratege, quoteStrategySeqInfo);
        this.quoteStratege = quoteStratege;
        this.calcStratege = calcStratege;
        terminationSignX = terminationSignInit;
        //初始化下属报价特征的单据体
        DynamicObjectCollection groupEntrys = calcStratege.getDynamicObjectCollection("factor");
        //循环遍历引用价格组合
        for (DynamicObject groupEntry : groupEntrys) {
            DynamicObject quoteSchemeGroup = groupEntry.getDynamicObject("quoteschemegroup");
            // The primary key is cast to Long and becomes the groupMapping key; if two rows
            // reference the same group, the map keeps the later object while the list keeps both.
            Long id = (Long) quoteSchemeGroup.getPkValue();
            String number = quoteSchemeGroup.getString("number");
            String name = quoteSchemeGroup.getString("name");
            String mulPrice = quoteSchemeGroup.getString("mulprice");
            String quoteSign = quoteSchemeGroup.getString("quotesign");
            String priceSource = quoteSchemeGroup.getString("pricesource");
            boolean require = groupEntry.getBoolean("required");//是否报价
            //生成结果：QuoteSchemeGroupInfo 继承自QuoteSchemeColl
            QuoteSchemeGroupInfo groupInfo = new QuoteSchemeGroupInfo(quoteStratege, id, number, name, mulPrice, quoteSign, priceSource, require);
            groupMapping.put(id, groupInfo);
            schemeGroupInfos.add(groupInfo);
        }
        // Formula rows are read only when terminationSignInit is non-empty; otherwise formulaInfos
        // stays empty and no quote signs are collected.
        if (StringUtils.isNotEmpty(terminationSignInit)) {
            DynamicObjectCollection formulaEntrys = calcStratege.getDynamicObjectCollection("calformula");
            //循环遍历计算公式
            for (DynamicObject formulaEntry : formulaEntrys) {
                String formula = formulaEntry.getString("formula");
                String quoteSign = formulaEntry.getString("quotesign");
                DynamicObject processFactor = formulaEntry.getDynamicObject("processfactor");
                //生成结果   QuoteCalcFormulaInfo
                QuoteCalcFormulaInfo formulaInfo = new QuoteCalcFormulaInfo(quoteSign, formula, processFactor, formulaEntry);
                // A row without a quote sign still becomes a formula info but adds nothing to
                // quoteResults or its alias list; entries added here always go to both lists
                // together.
                if (StringUtils.isNotEmpty(quoteSign)) {
                    quoteResults.add(quoteSign);
                    quoteResultsAlias.add(PriceHelper.getLeftName(quoteSign));//去掉".代码"结尾
                }
                formulaInfos.add(formulaInfo);
            }
        }
        //执行引用价格策略扩展点
        QuoteFilterParam extParam = new QuoteFilterParam(getQuotePreFilter(), getQuoteSrcFilter(), null, getCalcStratege());
        List<Boolean> extResult = QuoteExtHelper.callResetFilter(extParam);
        // A null or empty result is treated as no change, leaving the filters, the description and
        // quotePreFilters as they were.
        if (extResult != null && extResult.size() > 0) {
            setQuoteSrcFilter(extParam.getSourceFilter());
            setQuotePreFilter(extParam.getQuotePreFilter());
            if (StringUtils.isEmpty(quotePreConditonDesc)) {
                quotePreConditonDesc = extParam.getQuotePreFilterDesc();
            } else {
                // Descriptions are joined with " and ": an existing "A" plus an extension
                // description "B" gives "A and B".
                quotePreConditonDesc = new StringBuilder(quotePreConditonDesc).append(" ").append("and").append(" ").append(extParam.getQuotePreFilterDesc()).toString();
            }
            //生成可使用的过滤器
            quotePreFilters = PriceHelper.transferToQFilters(extParam.getQuotePreFilter());
        }
        return this;
    }

    public List<QuoteSchemeGroupInfo> getSchemeGroupInfos() {
        return schemeGroupInfos;
    }

    public List<QuoteCalcFormulaInfo> getFormulaInfos() {
        return formulaInfos;
    }

    public Map<Long, QuoteSchemeGroupInfo> getGroupMapping() {
        return groupMapping;
    }

    @Override
    public List<String> getQuoteResults() {
        return quoteResults;
    }

    public DynamicObject getQuoteStratege() {
        return quoteStratege;
    }

    public Map<String, Object> getAddResult() {
        return addResult;
    }

    public DynamicObject getCalcStratege() {
        return calcStratege;
    }


}
