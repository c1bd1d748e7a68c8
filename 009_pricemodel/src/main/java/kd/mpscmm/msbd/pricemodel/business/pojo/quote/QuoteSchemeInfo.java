/*
 * Turns a stored price quote scheme record into the field lists that later drive a price lookup:
 * condition fields on the quoting bill, their matching price-source fields, the result fields to
 * copy back, and the sort fields. Only the public generateSchemeInfo is meant to be called; it
 * sets the source type, runs the parent setup, then fills the lists either straight from the
 * scheme rows or by translating each row through the strategy's field maps. Lists filled from the
 * same scheme row stay index-aligned, so position i in a condition list and its source, alias,
 * description and operator lists all describe one row. After filling, it resolves the termination
 * result field, lets extensions replace the filters, and rejects a scheme whose condition source
 * fields are incomplete.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteExtHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteOtherHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceSourceKeyInfo;
import kd.mpscmm.msbd.pricemodel.common.consts.PriceConst;
import kd.mpscmm.msbd.pricemodel.common.enums.OperatorEnum;
import kd.mpscmm.msbd.pricemodel.common.enums.OrderEnum;
import kd.sdk.mpscmm.msbd.expoint.quote.QuoteFilterParam;

/**
 * The lists below are only ever appended to and never cleared, so each instance should be filled
 * by a single generateSchemeInfo call; a second call would duplicate every entry.
 */
public class QuoteSchemeInfo extends QuoteProcessInfo {
    /**
     * Set by both fill paths; in mapping mode it also gains a synthesized quoteentity object.
     */
    private DynamicObject quoteScheme;
    private boolean orgDivide;//是否不区分定价对象
    /***
     * 系统字段
     */
    private List<String> quoteDimensions = new ArrayList<>();//取价单维度
    /**
     * Aligned by index with quoteDimensions, quoteAlias, quoteSourceDimensions,
     * quoteSourceDimensionsDes, quoteSourceAlias and operators, each holding one value per
     * non-configured condition row.
     */
    private List<String> quoteDimensionsDes = new ArrayList<>();
    private List<String> quoteAlias = new ArrayList<>();//取价单维度、分录别名

    /**
     * Holds only rows whose match flag equals OperatorEnum.CONFIGURED; these are kept apart from
     * the ordinary condition lists below.
     */
    private List<String> configureDimension = new ArrayList<>();//配置维度
    private List<String> configureAlias = new ArrayList<>();//配置维度
    private List<String> configureDimensionDes = new ArrayList<>();

    private List<String> configureSourceDimension = new ArrayList<>();//配置维度
    private List<String> configureSourceAlias = new ArrayList<>();//配置维度
    private List<String> configureSourceDimensionDes = new ArrayList<>();
    /**
     * 报价单来源
     */
    private List<String> quoteSourceDimensions = new ArrayList<>();//报价单维度
    private List<String> quoteSourceDimensionsDes = new ArrayList<>();//报价单维度

    private List<String> quoteSourceAlias = new ArrayList<>();//别名

    private List<String> quoteSourceResult = new ArrayList<>();//报价结果
    private List<String> quoteSourceResultAlias = new ArrayList<>();//报价结果
    /**
     * Built by QuoteHelper.getQuoteSrcCommonConst from the source type after the condition and
     * result lists are filled.
     */
    private PriceSourceKeyInfo PriceSourceKeyInfo;
    /**
     * 多个字段比较方法
     */
    private List<String> operators = new ArrayList<>();
    /**
     * One entry per configured row, so its size always equals configureDimension's size.
     */
    private List<String> configureOperators = new ArrayList<>();

    /**
     * 排序字段
     */
    private List<String> sortSignFields = new ArrayList<>();//比较维度
    private List<String> sortSignsDes = new ArrayList<>();//比较维度
    private List<String> sortSignAlias = new ArrayList<>();
    /**
     * Aligned by index with sortSignFields, sortSignsDes and sortSignAlias; holds the value
     * OrderEnum.getProptery returns for each row's order code.
     */
    private List<String> sortOrders = new ArrayList<>();

    /**
     * Fills the lists from the scheme's own field keys without translation; quoteSrcType must
     * already be set by the public caller because getQuoteSrcCommonConst below reads it.
     */
    private QuoteSchemeInfo generateSchemeInfo(DynamicObject quoteScheme) {
        this.quoteScheme = quoteScheme;
        DynamicObjectCollection mappingEntry = quoteScheme.getDynamicObjectCollection("entryentity");
        for(DynamicObject mappingInfo :mappingEntry) {
            String matchFlag = mappingInfo.getString("matchflag");
            String quoteSign =mappingInfo.getString("quotesign");
            String sourceSign = mappingInfo.getString("sourcesign");
            String quoteSignDes =mappingInfo.getString("quotesignname");
            String sourceSignDes = mappingInfo.getString("sourcesignname");
            // A configured row feeds only the configure lists and skips the ordinary ones, so a
            // row never appears in both groups.
            if (OperatorEnum.CONFIGURED.getValue().equals(matchFlag)) {
                configureDimension.add(quoteSign);
                configureDimensionDes.add(quoteSignDes);
                configureSourceDimension.add(sourceSign);
                configureSourceDimensionDes.add(sourceSignDes);
                configureAlias.add(PriceHelper.getLeftName(quoteSign));
                configureSourceAlias.add(PriceHelper.getRightName(sourceSign));
                configureOperators.add(matchFlag);
                continue;
            }
            quoteDimensions.add(quoteSign);
            quoteDimensionsDes.add(quoteSignDes);
            quoteAlias.add(PriceHelper.getLeftName(quoteSign));
            quoteSourceDimensions.add(sourceSign);
            quoteSourceDimensionsDes.add(sourceSignDes);
            quoteSourceAlias.add(PriceHelper.getRightName(sourceSign));

            operators.add(matchFlag);

        }
        DynamicObjectCollection resultEntry = quoteScheme.getDynamicObjectCollection("entryresult");
        for(DynamicObject resultInfo :resultEntry) {
            String quoteSign =resultInfo.getString("quotesignr");
            String sourceSign = resultInfo.getString("sourcesignr");
            // A result row with no target field still adds a pair, using the fixed field
            // schemegroupprice, so quoteResults and quoteSourceResult keep the same length and
            // stay aligned for the termination lookup.
            if(StringUtils.isNotEmpty(quoteSign)) {
                quoteResults.add(quoteSign);
                quoteResultsAlias.add(PriceHelper.getLeftName(quoteSign));
            }else
            {
                quoteResults.add("schemegroupprice");
                quoteResultsAlias.add(PriceHelper.getLeftName("schemegroupprice"));
            }
            quoteSourceResult.add(sourceSign);
            quoteSourceResultAlias.add(PriceHelper.getRightName(sourceSign));
        }

        // Runs after the condition and result loops so the helper receives this object with those
        // lists complete.
        PriceSourceKeyInfo=QuoteHelper.getQuoteSrcCommonConst(quoteSrcType,this);

        DynamicObjectCollection sortEntry = quoteScheme.getDynamicObjectCollection("pricesortentity");
        for(DynamicObject sortInfo :sortEntry){
            // Sort rows with an empty sort field are skipped entirely, keeping the four sort lists
            // aligned.
            if(StringUtils.isNotEmpty(sortInfo.getString("sortsign")))
            {
                sortSignFields.add(sortInfo.getString("sortsign"));
                sortSignsDes.add(sortInfo.getString("sortsignname"));
                sortOrders.add(OrderEnum.getProptery(sortInfo.getString("order")));
                sortSignAlias.add(PriceHelper.getRightName(sortInfo.getString("sortsign")));
            }
        }
        orgDivide=quoteScheme.getBoolean("orgdivide");
        use=quoteScheme.getString("use");
        return this;
    }

    /**
     * Dimension-mode fill: each row's field keys are model field names that are translated through
     * the strategy's quote and source maps into real fields of the quoting bill and the price
     * source; an unmapped name aborts with a KDBizException naming the scheme, entity and field
     * caption. Needs getQuoteType from the parent setup, so it must run after generateProcessInfo.
     */
    private QuoteSchemeInfo generateSchemeInfoByMapping(DynamicObject quoteScheme,QuoteStrategySeqInfo quoteStrategySeqInfo) {
        this.quoteScheme = quoteScheme;
        quoteSrcType=quoteScheme.getDynamicObject("pricesourceentity").getString("number");
        DynamicObjectCollection mappingEntry=quoteScheme.getDynamicObjectCollection("entryentity");
        Map<String, String> quoteFieldMapping=quoteStrategySeqInfo.getQuoteFieldMapping();
        Map<String,String> sourceFieldMapping=quoteStrategySeqInfo.getSourceFieldMapping();
        MainEntityType quoteBillType = EntityMetadataCache.getDataEntityType(getQuoteType());
        MainEntityType priceSourceType = EntityMetadataCache.getDataEntityType(getQuoteSrcType());

        for(DynamicObject mappingInfo :mappingEntry) {
            String matchFlag = mappingInfo.getString("matchflag");
            String quoteSign =mappingInfo.getString("quotesign");
            String sourceSign = mappingInfo.getString("sourcesign");
            String quoteSignDes =mappingInfo.getString("quotesignname");
            String sourceSignDes = mappingInfo.getString("sourcesignname");

            // A key missing from the map yields null, which the empty checks below treat the same
            // as an empty mapping.
            quoteSign=quoteFieldMapping.get(quoteSign);
            sourceSign=sourceFieldMapping.get(sourceSign);
            if(StringUtils.isEmpty(quoteSign)){
                String message = String.format(ResManager.loadKDString("取价方案“%1$s”的“取价条件映射分录”目标实体字段解析失败，未维护取价单据“%2$s”与价格模型字段“%3$s”的通用映射配置。","QuoteSchemeInfo_1","mpscmm-msbd-pricemodel",
                        new Object[0]),getName(),quoteBillType.getDisplayName(),quoteSignDes);
                throw new KDBizException(message);
            }
            if(StringUtils.isEmpty(sourceSign)){
                String message = String.format(ResManager.loadKDString("取价方案“%1$s”的“取价条件映射分录”来源实体字段解析失败，未维护价格来源“%2$s”与价格模型字段“%3$s”的通用映射配置。","QuoteSchemeInfo_2","mpscmm-msbd-pricemodel",
                        new Object[0]),getName(),priceSourceType.getDisplayName(),sourceSignDes);
                throw new KDBizException(message);
            }
            // Descriptions are rebuilt from the entity metadata of the translated fields,
            // replacing the captions stored on the row.
            quoteSignDes= QuoteOtherHelper.getFullCaption(quoteBillType,quoteSign);
            sourceSignDes=QuoteOtherHelper.getFullCaption(priceSourceType,sourceSign);
            if (OperatorEnum.CONFIGURED.getValue().equals(matchFlag)) {
                configureDimension.add(quoteSign);
                configureDimensionDes.add(quoteSignDes);
                configureSourceDimension.add(sourceSign);
                configureSourceDimensionDes.add(sourceSignDes);
                configureAlias.add(PriceHelper.getLeftName(quoteSign));
                configureSourceAlias.add(PriceHelper.getRightName(sourceSign));
                configureOperators.add(matchFlag);
                continue;
            }
            quoteDimensions.add(quoteSign);
            quoteDimensionsDes.add(quoteSignDes);
            quoteAlias.add(PriceHelper.getLeftName(quoteSign));
            quoteSourceDimensions.add(sourceSign);
            quoteSourceDimensionsDes.add(sourceSignDes);
            quoteSourceAlias.add(PriceHelper.getRightName(sourceSign));
            operators.add(matchFlag);

        }
        DynamicObjectCollection resultEntry = quoteScheme.getDynamicObjectCollection("entryresult");
        for(DynamicObject resultInfo :resultEntry) {
            String quoteSign =resultInfo.getString("quotesignr");
            String sourceSign = resultInfo.getString("sourcesignr");
            String quoteSignDes=resultInfo.getString("quotesignnamer");
            String sourceSignDes= resultInfo.getString("sourcesignnamer");
            // Result rows are translated the same way, so here an empty target field throws rather
            // than falling back to schemegroupprice.
            quoteSign=quoteFieldMapping.get(quoteSign);
            sourceSign=sourceFieldMapping.get(sourceSign);
            if(StringUtils.isEmpty(quoteSign)){
                String message = String.format(ResManager.loadKDString("取价方案“%1$s”的“取价结果映射分录”目标实体字段解析失败，未维护取价单据“%2$s”与价格模型字段“%3$s”的通用映射配置。","QuoteSchemeInfo_3","mpscmm-msbd-pricemodel",
                        new Object[0]), getName(),quoteBillType.getDisplayName(),quoteSignDes);
                throw new KDBizException(message);
            }
            if(StringUtils.isEmpty(sourceSign)){
                String message = String.format(ResManager.loadKDString("取价方案“%1$s”的“取价结果映射分录”来源实体字段解析失败，未维护价格来源“%2$s”与价格模型字段“%3$s”的通用映射配置。","QuoteSchemeInfo_4","mpscmm-msbd-pricemodel",
                        new Object[0]), getName(),priceSourceType.getDisplayName(),sourceSignDes);
                throw new KDBizException(message);
            }
            if(StringUtils.isNotEmpty(quoteSign)) {
                quoteResults.add(quoteSign);
                quoteResultsAlias.add(PriceHelper.getLeftName(quoteSign));
            }else
            {
                quoteResults.add("schemegroupprice");
                quoteResultsAlias.add(PriceHelper.getLeftName("schemegroupprice"));
            }
            quoteSourceResult.add(sourceSign);
            quoteSourceResultAlias.add(PriceHelper.getRightName(sourceSign));
        }

        // Same ordering as in the plain path: called only after the translated condition and
        // result lists are in place.
        PriceSourceKeyInfo=QuoteHelper.getQuoteSrcCommonConst(quoteSrcType,this);

        DynamicObjectCollection sortEntry = quoteScheme.getDynamicObjectCollection("pricesortentity");
        for(DynamicObject sortInfo :sortEntry){
            if(StringUtils.isNotEmpty(sortInfo.getString("sortsign")))
            {
                // Sort fields are stored as written on the scheme; unlike condition and result
                // fields they are not translated through the mapping.
                sortSignFields.add(sortInfo.getString("sortsign"));
                sortSignsDes.add(sortInfo.getString("sortsignname"));
                sortOrders.add(OrderEnum.getProptery(sortInfo.getString("order")));
                sortSignAlias.add(PriceHelper.getRightName(sortInfo.getString("sortsign")));
            }
        }
        orgDivide=quoteScheme.getBoolean("orgdivide");//是否不区分定价对象
        use=quoteScheme.getString("use");
        return this;
    }

    /**
     * Public entry point; the steps run in a fixed order because each uses what the previous one
     * set: source type, termination sign format, parent setup, list filling, termination result
     * lookup, extension filters, then the completeness check.
     */
    public QuoteSchemeInfo generateSchemeInfo(DynamicObject quoteScheme, QuoteStrategySeqInfo quoteStrategySeqInfo) {
        quoteSrcType = quoteScheme.getDynamicObject("pricesourceentity").getString("number");
        // Rewrites the termination sign into alias form by replacing every dot with a double
        // underscore and prefixing PriceConst.RIGHT; for example a.b becomes PriceConst.RIGHT
        // followed by a__b. This makes it comparable with entries of quoteSourceResultAlias.
        if(StringUtils.isNotEmpty(quoteStrategySeqInfo.getTerminationSign()))
            quoteStrategySeqInfo.setTerminationSign(new StringBuffer(PriceConst.RIGHT).append(new StringBuffer(quoteStrategySeqInfo.getTerminationSign().replaceAll("\\.","__"))).toString());
        super.generateProcessInfo(quoteScheme, quoteStrategySeqInfo);
        // Plain mode uses the scheme's field keys directly; dimension mode translates them through
        // the strategy's mapping.
        if(!QuoteHelper.isDimensionMode(quoteScheme)) {
            generateSchemeInfo(quoteScheme);
        }else {
            generateSchemeInfoByMapping(quoteScheme,quoteStrategySeqInfo);
            // Dimension-mode schemes get a synthetic quoteentity whose number and id are both
            // quoteType, so anything that later reads quoteentity from the scheme, including the
            // extension event below, sees the quote bill type.
            DynamicObject quoteEntity =BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
            quoteEntity.set("number",quoteType);
            quoteEntity.set("id",quoteType);
            quoteScheme.set("quoteentity",quoteEntity);
        }
        // Picks the target result field aligned with the source result whose alias matches the
        // termination sign; the first match wins and, if nothing matches, terminationSignX keeps
        // the value it already had.
        List<String> quoteSourceResult = getQuoteSourceResultAlias();
        String terminationSignInit = getTerminationSignInit();
        List<String> results = getQuoteResults();
        for (int i = 0; i < quoteSourceResult.size(); i++) {
            if(quoteSourceResult.get(i).equals(terminationSignInit)) {
                terminationSignX = results.get(i);
                break;
            }
        }

        // Extensions receive the current pre-filter, source filter and scheme; the event's values
        // are adopted only when at least one extension returned a result.
        QuoteFilterParam event=new QuoteFilterParam(getQuotePreFilter(),getQuoteSrcFilter(),getQuoteScheme(),null);
        List<Boolean> extResult = QuoteExtHelper.callResetFilter(event);
        if(extResult!=null&&extResult.size()>0) {
            setQuoteSrcFilter(event.getSourceFilter());
            setQuotePreFilter(event.getQuotePreFilter());
            // The extension description is appended with and, so an existing X plus an event
            // description Y becomes X and Y; with no existing description Y is used alone.
            if(StringUtils.isEmpty(quotePreConditonDesc))
                quotePreConditonDesc = event.getQuotePreFilterDesc();
            else
                quotePreConditonDesc=new StringBuilder(quotePreConditonDesc).append(" ").append("and").append(" ").append(event.getQuotePreFilterDesc()).toString();
            // The parsed pre-filter list is rebuilt from the event's filter so it matches the
            // replaced pre-filter.
            quotePreFilters = PriceHelper.transferToQFilters(event.getQuotePreFilter());
        }
        // Skipped when an extension replaces the quote; otherwise any empty condition source
        // field, for example from a plain-mode row without a source field, stops the scheme here.
        if (!QuoteExtHelper.isReplaceQuote(this) && isLackSourceField()) {
            String message = String.format(ResManager.loadKDString("取价方案“%1$s”的“取价条件映射分录”维护不完整，可能方案拓展场景存在逻辑变更。","QuoteSchemeInfo_0", "mpscmm-msbd-pricemodel",
                    new Object[0]), getName());
            throw new KDBizException(message);
        }
        return this;
    }

    /**
     * 获取取价源字段集合，用于取价源查询
     */
    public List<String> mergeQuoteSourceFields() {
        // Order is condition sources, configured sources, result sources, then sort fields, with
        // duplicates kept only at their first position; empty names are dropped only from the two
        // condition groups. Example: sources [a, b], configured [b], results [price], sort [a]
        // give [a, b, price].
        List<String> allSourceSelecties = new ArrayList<>();
        getQuoteSourceDimensions().forEach(q -> {
            if ((!allSourceSelecties.contains(q)) && StringUtils.isNotEmpty(q))
                allSourceSelecties.add(q);
        });

        getConfigureSourceDimension().forEach(q -> {
            if ((!allSourceSelecties.contains(q)) && StringUtils.isNotEmpty(q))
                allSourceSelecties.add(q);
        });
        getQuoteSourceResult().forEach(q -> {
            if (!allSourceSelecties.contains(q))
                allSourceSelecties.add(q);
        });
        getSortSignFields().forEach(q -> {
            if (!allSourceSelecties.contains(q))
                allSourceSelecties.add(q);
        });
        return allSourceSelecties;
    }

    /**
     * 获取取价源字段别名，用于取价源数据包
     */
    public List<String> mergeQuoteSourceAlias() {
        // Follows the same group order and duplicate rule as mergeQuoteSourceFields, applied to
        // alias lists.
        List<String> allAliasSelecties = new ArrayList<>();
        getQuoteSourceAlias().forEach(q -> {
            // Emptiness is tested on the field name recovered from the alias by backRightName, not
            // on the alias itself, so an alias built from an empty source field is left out.
            String qback = PriceHelper.backRightName(q);
            if ((!allAliasSelecties.contains(q)) && StringUtils.isNotEmpty(qback))
                allAliasSelecties.add(q);
        });
        getConfigureSourceAlias().forEach(q -> {
            String qback = PriceHelper.backRightName(q);
            if ((!allAliasSelecties.contains(q)) && StringUtils.isNotEmpty(qback))
                allAliasSelecties.add(q);
        });
        // Result and sort aliases are added without any emptiness check.
        getQuoteSourceResultAlias().forEach(q -> {
            if (!allAliasSelecties.contains(q))
                allAliasSelecties.add(q);
        });
        getSortSignAlias().forEach(q -> {
            if (!allAliasSelecties.contains(q))
                allAliasSelecties.add(q);
        });
        return allAliasSelecties;
    }

    /**
     * True as soon as one mapping row carried the configured match flag.
     */
    public boolean isConfigure() {
        return configureDimension.size() > 0;
    }


    /**
     * Checks only the condition and configured source field lists and returns true at the first
     * empty entry; result and sort fields are not checked.
     */
    public  boolean isLackSourceField() {
        for(String quoteSourceDimension:getQuoteSourceDimensions()) {
            if(StringUtils.isEmpty(quoteSourceDimension)) {
                return true;
            }
        }
        for(String configureDimension:getConfigureSourceDimension()) {
            if(StringUtils.isEmpty(configureDimension)) {
                return true;
            }
        }
        return false;
    }
    @Override
    public String getQuoteSrcType() {
        return quoteSrcType;
    }

    public List<String> getQuoteDimensions() {
        return quoteDimensions;
    }

    public List<String> getQuoteSourceDimensions() {
        return quoteSourceDimensions;
    }

    public List<String> getQuoteSourceResult() {
        return quoteSourceResult;
    }

    public List<String> getQuoteAlias() {
        return quoteAlias;
    }

    public List<String> getQuoteSourceAlias() {
        return quoteSourceAlias;
    }

    public List<String> getQuoteSourceResultAlias() {
        return quoteSourceResultAlias;
    }

    public List<String> getOperators() {
        return operators;
    }

    public List<String> getSortSignFields() {
        return sortSignFields;
    }

    public List<String> getSortOrders() {
        return sortOrders;
    }

    public List<String> getSortSignAlias() {
        return sortSignAlias;
    }

    public PriceSourceKeyInfo getPriceSourceKeyInfo() {
        return PriceSourceKeyInfo;
    }

    public List<String> getSortSignsDes() {
        return sortSignsDes;
    }

    public List<String> getQuoteDimensionsDes() {
        return quoteDimensionsDes;
    }

    public List<String> getQuoteSourceDimensionsDes() {
        return quoteSourceDimensionsDes;
    }

    /**
     * Holds the scheme's orgdivide value after generateSchemeInfo; the setter lets callers
     * override it afterwards.
     */
    public boolean isOrgDivide() {
        return orgDivide;
    }

    public void setOrgDivide(boolean orgDivide) {
        this.orgDivide = orgDivide;
    }

    public List<String> getConfigureDimension() {
        return configureDimension;
    }

    public List<String> getConfigureAlias() {
        return configureAlias;
    }

    public List<String> getConfigureDimensionDes() {
        return configureDimensionDes;
    }

    public List<String> getConfigureSourceDimension() {
        return configureSourceDimension;
    }

    public List<String> getConfigureSourceAlias() {
        return configureSourceAlias;
    }

    public List<String> getConfigureSourceDimensionDes() {
        return configureSourceDimensionDes;
    }

    public DynamicObject getQuoteScheme() {
        return quoteScheme;
    }

    public void setQuoteScheme(DynamicObject quoteScheme) {
        this.quoteScheme = quoteScheme;
    }

    public List<String> getConfigureOperators() {
        return configureOperators;
    }
}
