/*
 * Holds one quote scheme group referenced by a calculation document: its key, number, name,
 * mulprice value, quote field sign and price source. It also carries three result maps that start
 * empty and are filled by callers through the getters. It extends the inherited dimension and
 * alias merging so the group's own quote field is included. updateFeatureResult keeps a list of
 * feature value records per main key, in which a new record replaces any with the same feature
 * value.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeColl;

public class QuoteSchemeGroupInfo extends QuoteSchemeColl {

    private Long id;
    /**
     * 过程因子的标识号
     */
    private String number;
    private String name;
    private String mulPrice;
    private String quoteFieldSign;
    private String quoteFieldSignAlias;
    private String priceSource ;
    /**
     * 过滤是否 要报价查询
     */
    private boolean isRequire;

    /**
     * 过程因子运算之后的 结果
     */
    private Map<String, Object> groupResult  = new HashMap<>();

    /**
     * 特征运算之后的 结果
     */
    private Map<String, Object> featureResult  = new HashMap<>();

    /**
     * 过程因子运算 备用结果集
     */
    private Map<String, List<FeatureValueInfo>> featureValueResult = new HashMap<>();

    public QuoteSchemeGroupInfo(DynamicObject quoteStratege, Long id, String number, String name, String mulprice, String quoteFieldSign, String pricesource, boolean isRequire) {
        super(quoteStratege);
        this.id = id;
        this.number = number;
        this.mulPrice = mulprice;
        this.quoteFieldSign = quoteFieldSign;
        // The alias is computed only here, from the sign passed to the constructor.
        this.quoteFieldSignAlias = PriceHelper.getLeftName(quoteFieldSign);
        this.priceSource = pricesource;
        this.isRequire = isRequire;
        this.name = name;
    }

    @Override
    public List<String> mergeDimension(List<String> dimensionSet) {
        // The parent adds its dimensions first. This group's quote field sign is then appended to
        // the same caller list unless it is empty or already present; the list is changed in place
        // and also returned.
        super.mergeDimension(dimensionSet);
        //自身的汇总字段也要考虑
        if (StringUtils.isNotEmpty(quoteFieldSign) && !dimensionSet.contains(quoteFieldSign)) {
            dimensionSet.add(quoteFieldSign);
        }
        return dimensionSet;
    }

    @Override
    public List<String> mergeAlias(List<String> alias) {
        super.mergeAlias(alias);
        // The emptiness test looks at the sign but the duplicate test looks at its alias, so an
        // alias already in the list is not added a second time.
        if (StringUtils.isNotEmpty(quoteFieldSign) && !alias.contains(quoteFieldSignAlias)) {
            alias.add(quoteFieldSignAlias);
        }
        return alias;
    }

    public String getMulPrice() {
        return mulPrice;
    }

    public void setMulPrice(String mulPrice) {
        this.mulPrice = mulPrice;
    }

    public String getQuoteFieldSign() {
        return quoteFieldSign;
    }

    public void setQuoteFieldSign(String quoteFieldSign) {
        this.quoteFieldSign = quoteFieldSign;
    }

    public String getPriceSource() {
        return priceSource;
    }

    public void setPricesource(String pricesource) {
        this.priceSource = pricesource;
    }

    public Long getId() {
        return id;
    }

    public String getQuoteFieldSignAlias() {
        return quoteFieldSignAlias;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getGroupResult() {
        return groupResult;
    }

    public boolean isRequire() {
        return isRequire;
    }

    public Map<String, Object> getFeatureResult() {
        return featureResult;
    }

    public Map<String, List<FeatureValueInfo>> getFeatureValueResult() {
        return featureValueResult;
    }

    public void updateFeatureResult(FeatureValueInfo newValue, String mainKey) {
        // Records are grouped by mainKey; the first call for a key creates its list.
        List<FeatureValueInfo> records = getFeatureValueResult().computeIfAbsent(mainKey, s -> new ArrayList<>());
        boolean isExists = false;
        for (int i = 0; i < records.size(); i++) {
            FeatureValueInfo existRecord = records.get(i);
            // Null and empty feature values are both read as "", so they match each other.
            String existFeatureValue = StringUtils.isEmpty(existRecord.getFeatureValue()) ? "" : existRecord.getFeatureValue();
            String newFeatureValue = StringUtils.isEmpty(newValue.getFeatureValue()) ? "" : newValue.getFeatureValue();
            // Every matching record is replaced, not just the first: with records [A(null),
            // B("x")] and a new C with an empty value, index 0 becomes C and B stays.
            if (existFeatureValue.equals(newFeatureValue)) {
                records.set(i, newValue);
                isExists = true;
            }
        }
        // Only a value not yet present under this key is appended, at the end of its list.
        if (!isExists) {
            records.add(newValue);
        }
    }



}
