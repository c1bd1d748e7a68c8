/*
 * Resolves exchange rate data for a business organization and converts amounts with it.
 * getCurrencyAndExRateTable maps the organization to its company through OrgHelper and reads the
 * company's accounting info map, from which getExRateTable loads the "bd_exratetable" record by
 * its "exchangeRateTableID" entry. The rate methods return zero for any missing input and one when
 * source and target currency are equal, otherwise they ask BaseDataServiceHelper. convert then
 * applies a rate by multiplying it or, for an indirect quote, dividing by it.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.common.enums.ExchangeTypeEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;

public class CurrencyHelper {
    /**
     * 根据业务组织获取默认的币别、汇率表
     * @param orgId
     * @return
     */
    public static Map<String,Long> getCurrencyAndExRateTable(Long orgId){
        if(orgId==null){
            return null;
        }
        // The company is looked up with the two Boolean flags as given; without a company id the
        // method returns null rather than an empty map.
        Map<String,Object> mapOrg = OrgHelper.getCompanyByOrg(orgId, Boolean.FALSE, Boolean.TRUE);
        Map<String,Long> map = null;
        if(mapOrg != null && mapOrg.get("id") != null){
            map = BaseDataServiceHelper.getBaseAccountingInfo((Long)mapOrg.get("id"));
        }
        return map;
    }

    /**
     * 返回汇率表
     * @param orgId
     * @return
     */
    public static DynamicObject getExRateTable(Long orgId){
        if(orgId!=null){
            Map<String,Long> map = CurrencyHelper.getCurrencyAndExRateTable(orgId);
            // A null org, an org without a company, or an accounting map lacking the
            // exchangeRateTableID entry all end in null.
            if(map != null && map.get("exchangeRateTableID") != null){
                return BusinessDataServiceHelper.loadSingle(map.get("exchangeRateTableID"),"bd_exratetable");
            }
        }
        return null;
    }

    /**
     * 根据源币别、目标币别、汇率表id获取汇率
     * @param srcCurId
     * @param tarCurId
     * @param exRateTableId
     * @return
     */
    public static BigDecimal getExChangeRate(Long srcCurId,Long tarCurId,Long exRateTableId,Date date){
        //根据原币币别和汇率表获取汇率信息
        BigDecimal exchangeRate = BigDecimal.ZERO;
        //源币别、目标币别、汇率表、汇率生效时间有一个为空，返回汇率0
        if(srcCurId == null || tarCurId == null || exRateTableId == null || date == null){
            return exchangeRate;
        }
        // Equal currencies give exactly one without querying the table, whatever the date.
        if(srcCurId.equals(tarCurId)){
            exchangeRate = BigDecimal.ONE;
        }else{
            exchangeRate = BaseDataServiceHelper.getExchangeRate(exRateTableId, srcCurId, tarCurId, date);
        }
        return exchangeRate;
    }

    /**
     * 汇率换算
     * @param srcCurId 本位币
     * @param tarCurId 折本币种（或者记账币种）
     * @param exRateTableId 汇率表
     * @param date 汇率生效日期
     * @param exchangeType 汇率类型
     */
    public static BigDecimal getExChangeRate(Long srcCurId,Long tarCurId,Long exRateTableId,Date date,String exchangeType){
        //根据原币币别和汇率表获取汇率信息
        BigDecimal exchangeRate = BigDecimal.ZERO;
        //源币别、目标币别、汇率表、汇率生效时间、汇率类型有一个为空，返回汇率0
        if(srcCurId == null || tarCurId == null || exRateTableId == null || date == null || exchangeType == null){
            return exchangeRate;
        }
        if(srcCurId.equals(tarCurId)){
            exchangeRate = BigDecimal.ONE;
        }else{
            // The exchange type string decides the quote direction passed to the lookup; the
            // same-currency shortcut above ignores it.
            boolean isIndirect = ExchangeTypeEnum.isIndirectRate(exchangeType);
            exchangeRate = BaseDataServiceHelper.getExchangeRateByQuoteType(exRateTableId, srcCurId, tarCurId, date,isIndirect);
        }
        return exchangeRate;
    }

    /**
     * 根据源币别、目标币别、汇率表id获取汇率信息map
     * @param srcCurId
     * @param tarCurId
     * @param exRateTableId
     * @param date
     * @return
     */
    public static Map<String,Object> getExChangeRateMap(Long srcCurId,Long tarCurId,Long exRateTableId,Date date){
        //根据原币币别和汇率表获取汇率信息
        BigDecimal exchangeRate = BigDecimal.ZERO;
        String exchangeType = ExchangeTypeEnum.DIRECT.getValue();
        // The map always carries both "exchangerate" and "exchangetype"; with any null input they
        // hold zero and the direct type value.
        Map<String,Object> exRateMap = new HashMap<>(4);
        //源币别、目标币别、汇率表、汇率生效时间有一个为空，返回汇率0
        if(srcCurId != null && tarCurId != null && exRateTableId != null && date != null){
            Map<String,Object> exchangeRateMap =  BaseDataServiceHelper.getExchangeRateMap(srcCurId, tarCurId, exRateTableId, date);
            // Only an explicit true under quoteType switches to the indirect type, and a missing
            // exchangeRate entry keeps zero; unlike getExChangeRate, equal currencies are not
            // short-cut here.
            Boolean isIndirectRate = (Boolean)exchangeRateMap.get("quoteType");
            if(isIndirectRate != null && isIndirectRate == true){
                exchangeType = ExchangeTypeEnum.INDIRECT.getValue();
            }
            BigDecimal exRate = (BigDecimal)exchangeRateMap.get("exchangeRate");
            if(exRate != null){
                exchangeRate = exRate;
            }
            exRateMap.put("exchangerate", exchangeRate);
            exRateMap.put("exchangetype", exchangeType);
        }else{
            exRateMap.put("exchangerate", exchangeRate);
            exRateMap.put("exchangetype", exchangeType);
        }
        return exRateMap;
    }


    /**
     * 货币转换
     * @param money
     * @param exchangeRate
     * @param isIndirectRate
     * @param amtPrecision
     * @param roundingMode
     * @return
     */
    public static BigDecimal convert(BigDecimal money, BigDecimal exchangeRate, boolean isIndirectRate, int amtPrecision, RoundingMode roundingMode) {
        if (roundingMode == null) {
            roundingMode = RoundingMode.HALF_UP;
        }
        // A zero rate returns zero at once, which also keeps the indirect branch from dividing by
        // zero.
        if (BigDecimalUtil.isZero(exchangeRate)) {
            return BigDecimalUtil.ZERO;
        }
        if (isIndirectRate) {
            // An indirect quote divides at the target scale: 100 / 3 with precision 2 and HALF_UP
            // gives 33.33.
            return money.divide(exchangeRate, amtPrecision, roundingMode);
        }
        // A direct quote multiplies then rounds: 100 × 0.12345 = 12.34500 becomes 12.35 at
        // precision 2 with HALF_UP.
        return money.multiply(exchangeRate).setScale(amtPrecision, roundingMode);
    }
}
