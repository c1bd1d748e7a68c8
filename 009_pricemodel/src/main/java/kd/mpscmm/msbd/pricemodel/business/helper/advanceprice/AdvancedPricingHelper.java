/*
 * Builds and reads the stored condition JSON used for advanced pricing, and gives small helpers
 * for field paths, identifier checks and price ranges. Each get*FilterJson method loads its
 * localized condition text from its get*ChineseChar partner and embeds that text in three spots of
 * a fixed JSON template. getConditionExprDesc reads the exprDesc slot back out of such JSON. The
 * field-path helpers resolve names against entity metadata, and the min/max helpers read numeric
 * bounds from property metadata so checkRange and getRange can test and print a value against
 * them.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.advanceprice;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;

/**
 * @description: 高级定价帮助类
 */
public class AdvancedPricingHelper {
    
    /** 具体描述,qfilter json */
    public static String getConditionExprDesc(String filterJson){
        // Deserializes into CRCondition and returns only its exprDesc, which for JSON built by the
        // get*FilterJson methods below holds the localized condition text.
        CRCondition condition = (CRCondition)SerializationUtils.fromJsonString(filterJson,CRCondition.class);
        String exprDesc = condition.getExprDesc();
        return exprDesc;
    }

    /** 
     * 价目表业务对象条件
     */
    public static String getPriceListFilterJson(){
        // The text is loaded first because it is spliced into exprTran, localeExprTran.zh_CN and
        // exprDesc. The splice does no escaping, so the text must contain no double quote or
        // backslash for the result to stay valid JSON.
        String chineseChar = getPriceListChineseChar();
        // The template holds two filter rows, on the fields status and enable. filterString
        // repeats filterCondition as an escaped JSON string, so any change to the rows must be
        // made in both places.
        String priceListFilterJson = "{\"expression\":\"\",\"exprTran\":\""+chineseChar+"\",\"description\":{\"zh_CN\":\"\"},\"filterCondition\":{\"filterRow\":[{\"id\":\"2WIFSEZ11I4/\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"status\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2WIFSEZ11IT9\",\"value\":\"C\"}],\"baseDataIds\":[]},{\"id\":\"2WIFSEZ11I40\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"enable\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2WIFSEZ11IT=\",\"value\":\"1\"}],\"baseDataIds\":[]}],\"forList\":false},\"filterString\":\"{\\\"filterRow\\\":[{\\\"id\\\":\\\"2WIFSEZ11I4/\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"status\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"2WIFSEZ11IT9\\\",\\\"value\\\":\\\"C\\\"}],\\\"baseDataIds\\\":[]},{\\\"id\\\":\\\"2WIFSEZ11I40\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"enable\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"2WIFSEZ11IT=\\\",\\\"value\\\":\\\"1\\\"}],\\\"baseDataIds\\\":[]}],\\\"forList\\\":false}\",\"initialized\":false,\"localeExprTran\":{\"zh_CN\":\""+chineseChar+"\"},\"exprDesc\":\""+chineseChar+"\"}";
        return priceListFilterJson;
    }

    /**
     * 价目表业务对象条件中文提示：[数据状态 等于 已审核   and    使用状态 等于 可用]
     */
    public static String getPriceListChineseChar(){
        // Loaded through ResManager under the key AdvancedPricingHelper_0, so the text follows the
        // current language. Every getter here passes an empty argument array, so the text has no
        // placeholders.
        String chineseChar = ResManager.loadKDString(
                "数据状态 等于 已审核   and    使用状态 等于 可用","AdvancedPricingHelper_0","mpscmm-msbd-pricemodel",new Object[0]);
        return chineseChar;
    }

    /** 
     * 合同业务对象条件
     */
    public static String getContractFilterJson(){
        String chineseChar = getContractChineseChar();
        // Same layout as the price-list template, but with three filter rows, on rowclosestatus,
        // billstatus and validstatus. filterString mirrors filterCondition, so both must change
        // together.
        String contractFilterJson = "{\"expression\":\"\",\"exprTran\":\""+chineseChar+"\",\"description\":{\"zh_CN\":\"\"},\"filterCondition\":{\"filterRow\":[{\"id\":\"2WIHQPDNHP67\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"rowclosestatus\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2WIHQPDNHOHZ\",\"value\":\"A\"}],\"baseDataIds\":[]},{\"id\":\"2WIHQPDNHP68\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"billstatus\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2WIHQPDNHOI+\",\"value\":\"C\"}],\"baseDataIds\":[]},{\"id\":\"2WIHQPDNHP69\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"validstatus\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2WIHQPDNHOI/\",\"value\":\"B\"}],\"baseDataIds\":[]}],\"forList\":false},\"filterString\":\"{\\\"filterRow\\\":[{\\\"id\\\":\\\"2WIHQPDNHP67\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"rowclosestatus\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"2WIHQPDNHOHZ\\\",\\\"value\\\":\\\"A\\\"}],\\\"baseDataIds\\\":[]},{\\\"id\\\":\\\"2WIHQPDNHP68\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"billstatus\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"2WIHQPDNHOI+\\\",\\\"value\\\":\\\"C\\\"}],\\\"baseDataIds\\\":[]},{\\\"id\\\":\\\"2WIHQPDNHP69\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"validstatus\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"2WIHQPDNHOI/\\\",\\\"value\\\":\\\"B\\\"}],\\\"baseDataIds\\\":[]}],\\\"forList\\\":false}\",\"initialized\":false,\"localeExprTran\":{\"zh_CN\":\""+chineseChar+"\"},\"exprDesc\":\""+chineseChar+"\"}";
        return contractFilterJson;
    }

    /**
     * 合同业务对象条件中文提示：[物料明细.行关闭状态 等于 正常   and    单据状态 等于 已审核   and    生效状态 等于 已生效]
     */
    public static String getContractChineseChar(){
        String chineseChar = ResManager.loadKDString(
                "物料明细.行关闭状态 等于 正常   and    单据状态 等于 已审核   and    生效状态 等于 已生效","AdvancedPricingHelper_1","mpscmm-msbd-pricemodel",new Object[0]);
        return chineseChar;
    }


    /**
     * 基础资料业务对象条件
     */
    public static String getBaseDataFilterJson(){
        String chineseChar = getBaseDataChineseChar();
        // Only one filter row, on the field enable. filterString again mirrors filterCondition.
        String baseDataFilterJson = "{\"expression\":\"\",\"exprTran\":\""+chineseChar+"\",\"description\":{\"zh_CN\":\"\"},\"filterCondition\":{\"filterRow\":[{\"id\":\"2X5=U3XWJ2CE\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"enable\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2X5=U3XWIPJS\",\"value\":\"1\"}],\"baseDataIds\":[]}],\"forList\":false},\"filterString\":\"{\\\"filterRow\\\":[{\\\"id\\\":\\\"2X5=U3XWJ2CE\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"enable\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"2X5=U3XWIPJS\\\",\\\"value\\\":\\\"1\\\"}],\\\"baseDataIds\\\":[]}],\\\"forList\\\":false}\",\"initialized\":false,\"localeExprTran\":{\"zh_CN\":\""+chineseChar+"\"},\"exprDesc\":\""+chineseChar+"\"}";
        return baseDataFilterJson;
    }

    /**
     * 基础资料业务对象条件中文提示：[使用状态 等于 可用]
     */
    public static String getBaseDataChineseChar(){
        String chineseChar = ResManager.loadKDString(
                "使用状态 等于 可用","AdvancedPricingHelper_2","mpscmm-msbd-pricemodel",new Object[0]);
        return chineseChar;
    }

    /**
     * 单据业务对象条件
     */
    public static String getBillFilterJson(){
        String chineseChar = getBillChineseChar();
        // Only one filter row, on the field billstatus. filterString again mirrors
        // filterCondition.
        String billFilterJson = "{\"expression\":\"\",\"exprTran\":\""+chineseChar+"\",\"description\":{\"zh_CN\":\"\"},\"filterCondition\":{\"filterRow\":[{\"id\":\"2X5ACG3UKG9U\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"billstatus\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"2X5ACG3UK2G6\",\"value\":\"C\"}],\"baseDataIds\":[]}],\"forList\":false},\"filterString\":\"{\\\"filterRow\\\":[{\\\"id\\\":\\\"2X5ACG3UKG9U\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"billstatus\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"2X5ACG3UK2G6\\\",\\\"value\\\":\\\"C\\\"}],\\\"baseDataIds\\\":[]}],\\\"forList\\\":false}\",\"initialized\":false,\"localeExprTran\":{\"zh_CN\":\""+chineseChar+"\"},\"exprDesc\":\""+chineseChar+"\"}";
        return billFilterJson;
    }

    /**
     * 单据业务对象条件中文提示：[单据状态 等于 已审核]
     */
    public static String getBillChineseChar(){
        String chineseChar = ResManager.loadKDString(
                "单据状态 等于 已审核","AdvancedPricingHelper_3","mpscmm-msbd-pricemodel",new Object[0]);
        return chineseChar;
    }

    /**
     * 按字段标识查找属性并返回属性名，找不到时返回null
     */
    public static String subEntryField(String str, MainEntityType mainEntityType){
        // With no entity type to search, the input is returned unchanged instead of null. A null
        // result therefore means only "not found in a given entity".
        if(mainEntityType == null){
            return str;
        }
        // The name returned is taken from the matched property's metadata, which may differ from
        // the key passed in.
        IDataEntityProperty srcProp = DataSetHelper.findPropertys(mainEntityType, str);
        if(srcProp != null) {
            return srcProp.getName();
        }
        return null;
    }

    /**
     * 从baseBill开始沿父级逐层向上拼接字段全名，直到与srcBillName相同或没有父级
     */
    public static String getEntryFullField(MainEntityType tgtMainEntityType, String fullFieldName, String srcBillName, String baseBill){
        // srcBillName must not be null, since equals is called on it. If baseBill already equals
        // srcBillName, fullFieldName is returned unprefixed. Example: fullFieldName "qty",
        // baseBill "entry", with entry's parent named srcBillName "bill": first pass gives
        // "entry.qty", baseBill becomes "bill", and the loop stops, returning "entry.qty".
        while (!srcBillName.equals(baseBill)) {
            fullFieldName = baseBill.concat(".").concat(fullFieldName);
            // Every name visited must exist in tgtMainEntityType. A missing property makes
            // findProperty's result null, and the getParent call below would then fail.
            IDataEntityProperty dataEntityProperty = tgtMainEntityType.findProperty(baseBill);
            // Reaching a property with no parent ends the walk after its prefix has been added. A
            // srcBillName that never appears on the chain is therefore still safe.
            if (dataEntityProperty.getParent() == null) {
                break;
            }
            baseBill = dataEntityProperty.getParent().getName();
        }
        return fullFieldName;
    }

    /**
     * Check that the string consists only of letters, digits and underscores
     */
    public static boolean checkEngLetter(String number) {

        // The star quantifier lets the empty string match, so "" returns true. "A_1" matches,
        // "a-b" does not, and a null argument throws from matcher.
        String reg = "[0-9A-Za-z_]*";
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(number);

        if (m.matches()) {
            return true;
        }
        return false;
    }

    /** 
     * 获取描述价格区间描述字符串
     */
    public static String getRange(BigDecimal startP, BigDecimal endP){
        // %s prints each BigDecimal's toString, so 10 and 20.5 give "[10,20.5]" and a null bound
        // prints as "null".
        return String.format("[%s,%s]",startP,endP);
    }

    /** 
     * 校验价格在区间内
     */
    public static boolean checkRange(BigDecimal startP, BigDecimal endP, BigDecimal aimP){
        // Both ends are inclusive, and compareTo ignores scale, so start 10, end 20, aim 20.00
        // returns true. If startP is greater than endP, no aim value can pass.
        boolean aimGreater = aimP.compareTo(startP) >= 0;
        boolean aimSmaller = aimP.compareTo(endP) <= 0;
        return aimGreater && aimSmaller;
    }

    /**
     * Returns the configured minimum of a numeric property. The instanceof tests run in order, so
     * if a listed type is a subtype of a later one, the earlier branch wins; DecimalProp is tested
     * last. Any other property type, including null, gives zero, which cannot be told apart from a
     * real minimum of zero.
     */
    public static BigDecimal getFieldPropertyMin(IDataEntityProperty fieldProperty) {
        if(fieldProperty instanceof PriceProp){
            return ((PriceProp)fieldProperty).getMin();
        }else if(fieldProperty instanceof AmountProp){
            return ((AmountProp)fieldProperty).getMin();
        }else if(fieldProperty instanceof BigIntProp){
            return ((BigIntProp)fieldProperty).getMin();
        }else if(fieldProperty instanceof IntegerProp){
            return ((IntegerProp)fieldProperty).getMin();
        }else if(fieldProperty instanceof QtyProp){
            return ((QtyProp)fieldProperty).getMin();
        }else if(fieldProperty instanceof DecimalProp){
            return ((DecimalProp)fieldProperty).getMin();
        }
        return BigDecimal.ZERO;
    }
    /**
     * Mirrors getFieldPropertyMin with the same type order, returning the configured maximum.
     * Unmatched types, including null, give zero, so a caller pairing the two bounds for such a
     * field gets the range [0,0].
     */
    public static BigDecimal getFieldPropertyMax(IDataEntityProperty fieldProperty) {
        if(fieldProperty instanceof PriceProp){
            return ((PriceProp)fieldProperty).getMax();
        }else if(fieldProperty instanceof AmountProp){
            return ((AmountProp)fieldProperty).getMax();
        }else if(fieldProperty instanceof BigIntProp){
            return ((BigIntProp)fieldProperty).getMax();
        }else if(fieldProperty instanceof IntegerProp){
            return ((IntegerProp)fieldProperty).getMax();
        }else if(fieldProperty instanceof QtyProp){
            return ((QtyProp)fieldProperty).getMax();
        }else if(fieldProperty instanceof DecimalProp){
            return ((DecimalProp)fieldProperty).getMax();
        }
        return BigDecimal.ZERO;
    }
}
