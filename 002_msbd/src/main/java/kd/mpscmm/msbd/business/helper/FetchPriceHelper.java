/*
 * Fetches prices for business bills from the remote QuoteService and can write the returned prices
 * back onto those bills. fetchPriceConditonKey asks the service, per organization, for its
 * condition-key field paths (header, entry and result lists). buildMap4Entry reads those paths off
 * the bills to build one condition map per entry row or per bill, and fetchPrice sends the maps
 * back to be quoted. integrationFetchPrice chains these three steps and returns the raw results;
 * updateBillPriceInfo goes through autoQuote, which also writes prices into empty header fields or
 * entry rows. checkPostion records the price position and scheme entry name in the CommonContext
 * property mapping, and later steps read them from there, so it must run before them.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.common.context.CommonContext;

/**
 * 取价辅助类（SO FETCHPRICE）
 *
 */
public class FetchPriceHelper
{
    /**
     * Key of the header field path list in a condition-key map; also the value stored under
     * PRICE_POSITION when the result fields are header fields.
     */
    private static  String HEAD_FLAG = "header";

    /**
     * Key of the entry field path list; each path starts with the entry collection name, as in
     * "billentry.material".
     */
    private static  String ENTRY_FLAG = "entry";

    /**
     * Key of the list of result field paths that the quote service fills.
     */
    private static  String RESULT_FLAG = "result";

    /**
     * Regex for splitting dotted property paths, e.g. "billentry.material.number" gives three
     * segments.
     */
    public static final String SPLIT = "\\.";

    /**
     * Regex form of RESULT_SPLIT, used to split result keys such as "1001$$price" or
     * "1001$$2002$$3$$price".
     */
    private static final String QUOTE_RESULT_SEPARATOR = "\\$\\$";

    /**
     * Literal separator used when building a result key to look up in the price map.
     */
    private static final String RESULT_SPLIT = "$$";

    /**
     * Result field carrying a per-key cover flag; autoQuote reads it to decide on writing but
     * never writes it to a bill itself.
     */
    private static final String ISCOVER_KEY = "iscover";

    /**
     * CommonContext key holding HEAD_FLAG or ENTRY_FLAG, set by checkPostion.
     */
    private static final String PRICE_POSITION = "priceposition";

    /**
     * CommonContext key holding the entry collection name that the result fields belong to.
     */
    private static final String SCHEMEENTRY = "schemeentry";

    private static final Log LOGGER = LogFactory.getLog(FetchPriceHelper.class);
    
    /**
     * 根据组织获取报价单定价条件中的键值
     * @param orgIds 组织
     * @param entityType 取价的单据类型
     * @return
     */
    public static Map<Long,Map<String,Object>> fetchPriceConditonKey(Set<Long> orgIds,String entityType)
    {
        LOGGER.info(new StringBuilder("fetchquotekey start==").append(TimeServiceHelper.now()).toString());
        Map<String,Object> quoteParam = new HashMap<>(16);
       
        // The org ids go to the service as a Long array; the reply is keyed by org id, and each
        // org's map holds the header, entry and result lists plus a "success" flag.
        Map<Long,Map<String,Object>> priceMapKey = (Map<Long, Map<String, Object>>)DispatchServiceHelper.invokeBizService("mpscmm",
            "msbd", "QuoteService", "queryMapKeyIgnoreExp",
            new Object[] {orgIds.toArray(new Long[orgIds.size()]),entityType,quoteParam});
            LOGGER.info(new StringBuilder("fetchquotekey end==").append(TimeServiceHelper.now()).toString());
            return priceMapKey;
    }
    
    /**
     * 根据组织获取报价单定价条件中的键值
     * @param orgIds
     * @param entityType 取价的单据类型
     * @param includeExpInfo 是否保留取键值失败的组织
     * @return 当前组织没有报价单返回为null
     */
    public static  Map<Long,Map<String,Object>> fetchPriceConditonKey(Set<Long> orgIds,String entityType,boolean includeExpInfo)
    {
        Map<Long,Map<String,Object>> priceMapKey = fetchPriceConditonKey(orgIds,entityType);
        if (includeExpInfo)
        {
            return priceMapKey;
        }
        // Keys are gathered first and removed afterwards, because removing from the HashMap inside
        // its own forEach would throw ConcurrentModificationException.
        List<Long> removeKey = new ArrayList<>(priceMapKey.size());
        priceMapKey.forEach((k,v) -> {
            // A missing flag counts as failure: {success=true} is kept, while {success=false} or
            // no flag at all is removed.
            if (v.get( "success") == null || Boolean.FALSE.equals(v.get("success")))
            {
                removeKey.add(k);
            }
        });
        removeKey.forEach(rk -> {
            Map map = priceMapKey.remove(rk);
        });
        LOGGER.info(new StringBuilder("priceMapKey.size()==").append(priceMapKey.size()).toString());
        // Returns null rather than an empty map; integrationFetchPrice stops on null.
        if (priceMapKey.size() == 0)
        {
            return null;
        }
        return priceMapKey;
    }
    
    /**
     * 从页面中获取参数组成取价话接口所需要的入参
     * @param priceMapKey 取价的键值
     * @param billMap 单据的信息
     * @return
     */
    public static Map<Long,List<Map<String,Object>>> buildMap4Entry(Map<Long,Map<String,Object>> priceMapKey,Map<Long,List<DynamicObject>> billMap)
    {
        // Maps each org id to a list of condition maps: one per row of the entry collection, or a
        // single header-only map when the bill has no entry keys or no rows. An org with no bills
        // gets an empty list.
        Map<Long,List<Map<String,Object>>> propertiesMap = new HashMap<>();
        priceMapKey.forEach((k,v)  ->
        {
            List<Map<String,Object>> parasList = new ArrayList<>();
            List<DynamicObject> bills = billMap.get(k);
            // The entry collection name comes from the first segment of the first entry path, so
            // all entry paths are read from that one collection.
            String entryName = "";
            List<String> entryKeys = (List<String>) v.get(ENTRY_FLAG);
            if (entryKeys != null && entryKeys.size() > 0)
            {
                String[] fields = entryKeys.get(0).split(SPLIT);
                entryName = fields[0];
            }
            for (int i=0;bills != null && i<bills.size();i++)
            {
                DynamicObject bill = bills.get(i);
                Map<String,Object> headMap = new HashMap<>();
                if (v.get(HEAD_FLAG) != null)
                {
                    List<String> headKeys = (List<String>) v.get(HEAD_FLAG);
                    // The bill is given an id if it lacks one, so that id-based paths resolve and
                    // results can be matched back to the bill.
                    genPKValue(bill);
                    // Header paths are walked from segment 0 on the bill itself.
                    headKeys.forEach(l1-> {
                        // 适配表头取价
                         headMap.put(l1, getValue(l1.split(SPLIT), 0, bill));
                    });
                }
                if (StringUtils.isNotEmpty(entryName))
                {
                    DynamicObjectCollection col = bill.getDynamicObjectCollection(entryName);
                    if (col != null && col.size() > 0)
                    {
                        for (int j=0;col!=null && j<col.size();j++)
                        {
                            Map<String,Object> map = new HashMap<>();
                            DynamicObject entryInfo = col.get(j);
                            // Each row also gets an id, which later appears in four-part result
                            // keys.
                            genPKValue(entryInfo);
                            // Entry paths start at segment 1, because segment 0 is the collection
                            // name and entryInfo is already the row.
                            entryKeys.forEach(l1-> {
                                // 适配表体取价
                                map.put(l1, getValue(l1.split(SPLIT), 1, entryInfo));
                            });
                            // Header values are merged last, so a header key overwrites an equal
                            // entry key in the row map.
                            map.putAll(headMap);
                            parasList.add(map);
                        }
                    }
                    else
                    {
                        // A bill with no rows still sends its header conditions.
                        parasList.add(headMap);
                    }
                }
                else
                {
                    parasList.add(headMap);
                }
            }
            propertiesMap.put(k, parasList);
        });
        return propertiesMap;
    }
    
    /**
     * 获取报价单落单价格
     * @param entityType 取业务单据类型
     * @param propertiesMap 取价条件
     * @param quoteOtherParam 取价其他参数
     * @return
     */
    public static Map<Long,Map<String,Object>> fetchPrice(String entityType,Map<Long,List<Map<String,Object>>> propertiesMap,
        Map<String,Object> quoteOtherParam)
    {
        LOGGER.info(new StringBuilder("fetchPrice start==").append(TimeServiceHelper.now()).toString());
        // Sends every org's condition maps in one remote call; the reply is keyed by org id.
        Map<Long,Map<String,Object>>  priceMapObj = (Map<Long, Map<String, Object>>)DispatchServiceHelper.invokeBizService("mpscmm",
            "msbd", "QuoteService", "quoteByMapIgnoreExpWithParam",
            new Object[] {propertiesMap,entityType,quoteOtherParam});
            LOGGER.info(new StringBuilder("fetchPrice end==").append(TimeServiceHelper.now()).toString());
            return priceMapObj;
    }

    /**
     * 对外提供的兼容单据表体、表头取价接口
     * @param billMap 业务单据数据，key为组织id，value为单据DynamicObject
     * @param entityType 业务单据实体
     * @param quoteOtherParam 其他条件参数
     * @return key为组织id，value为该组织的取价结果
     */
    public static Map<Long,Map<String,Object>> integrationFetchPrice(Map<Long,List<DynamicObject>> billMap,
        String entityType,Map<String, Object> quoteOtherParam)
    {
        Set<Long> orgIds = billMap.keySet();
        // Passing false drops orgs whose keys failed; when none remain the quote service is not
        // called and null is returned.
        Map<Long,Map<String,Object>> priceMapKey = fetchPriceConditonKey(orgIds, entityType,false);
        if(priceMapKey == null)
        {
            return null;
        }
        Map<Long,List<Map<String,Object>>> propertiesMap = buildMap4Entry(priceMapKey,billMap);
        Map<Long,Map<String,Object>> result =  fetchPrice(entityType, propertiesMap,quoteOtherParam);
        return result;
    }
    
    /**
     * 更新单据的取价金额等信息
     * @param billMap 业务单据数据，key为组织id，value为单据DynamicObject
     * @param entityType 单据卡片实体
     * @param quoteOtherParam 其他条件参数
     * @return key为组织id，value为该组织的取价结果
     */
    public static Map<Long,Map<String,Object>> updateBillPriceInfo(Map<Long,List<DynamicObject>> billMap,String entityType,
        Map<String, Object> quoteOtherParam)
    {
        // Each org is quoted separately through autoQuote, and the per-org maps are merged into
        // one result.
        Map<Long,Map<String,Object>> result = new HashMap<>();
        billMap.forEach((org, bills) -> {
            Map<Long,Map<String,Object>> subResult = autoQuote(org, bills.toArray(new DynamicObject[bills.size()]),entityType,quoteOtherParam);
            result.putAll(subResult);
        });
        return result;
    }
    
    /**
     * 适配报价单返回多个基础资料字段的情况
     * @param orgID 业务单据组织
     * @param bills 业务单据
     * @param entityType 业务单据类型
     * @param quoteOtherParam 其他取价条件
     * @return
     */
    private static Map<Long,Map<String,Object>> autoQuote(Long orgID, DynamicObject[] bills, String entityType, Map<String,Object> quoteOtherParam)
    {
        // Fetches keys for one org, classifies result fields with checkPostion, assigns ids and
        // marks which header or rows are empty, quotes with the auto flag, then writes the
        // returned values into the bills in place.
        List<String> resultFileds = null;
        LOGGER.info(getLogMsg("\u771f\u6b63\u5f00\u59cb\u81ea\u52a8\u53d6\u4ef7"));
        Set<Long> orgIDSet = new HashSet<>(1);
        orgIDSet.add(orgID);
        // Uses the unfiltered overload, so a failed org's map still comes back here.
        Map<Long, Map<String, Object>> priceMapKey = fetchPriceConditonKey(orgIDSet, entityType);
        if(priceMapKey != null && priceMapKey.get(orgID) != null && priceMapKey.get(orgID).get(RESULT_FLAG) != null)
        {
            resultFileds = (List<String>) priceMapKey.get(orgID).get(RESULT_FLAG);
        }
        // With no result fields, the condition-key map is returned instead of prices.
        if(resultFileds == null)
        {
            return priceMapKey;
        }
        LOGGER.info(getLogMsg("\u83b7\u53d6\u4e86\u952e\u503c"));
        // checkPostion must run before the loop below, because setBillPkValue and the position
        // checks read the context values it writes.
        List<String> priceFileds = checkPostion(resultFileds);
        if (priceFileds==null || priceFileds.size() == 0)
        {
            LOGGER.info(getLogMsg("\u53d6\u4ef7\u670d\u52a1\u7ed3\u679c\u5b57\u6bb5\u5e76\u4e0d\u5b58\u5728"));
            return priceMapKey;
        }
        
        // pkToBill and pkToBillEntry index the bill and its scheme entry rows by id;
        // entryQuoteRows lists each bill's rows that may be filled; headQuote marks bills whose
        // header may be filled.
        Map<Long, DynamicObject> pkToBill = new HashMap<>(bills.length);
        Map<Long, DynamicObject> pkToBillEntry = new HashMap<>(16);
        Map<Long,List<Integer>> entryQuoteRows = new HashMap<>(bills.length);
        Map<Long,Boolean> headQuote = new HashMap<>(bills.length);
        
        for (DynamicObject bill : bills)
        {
            // Assigns missing ids to the bill and its scheme entry rows and records the rows in
            // pkToBillEntry.
            Long pk = setBillPkValue(bill, pkToBillEntry);
            pkToBill.put(pk, bill);
            // PRICE_POSITION holds one value, so only one of the two checks applies to a given
            // call.
            if (HEAD_FLAG.equals(getCommonContextParam(PRICE_POSITION)))
            {
                headQuote.put(pk, isHeadQuote(bill,priceFileds));
            }
            if (ENTRY_FLAG.equals(getCommonContextParam(PRICE_POSITION)))
            {
                List<Integer> seqs = getEntryQuoteRows(bill,priceFileds);
                entryQuoteRows.put(pk, seqs);
            }
        }
        LOGGER.info(getLogMsg("\u5f00\u59cb\u53d6\u4ef7"));
       
       Map<Long,List<DynamicObject>> billMap = new HashMap<>();
       billMap.put(orgID, Arrays.asList(bills));
       Map<Long,List<Map<String,Object>>> propertiesMap = buildMap4Entry(priceMapKey,billMap);
       Map<String,Object> quoteParam = new HashMap<>();
       // Only the auto flag is sent as the extra quote parameter here.
       quoteParam.put("auto", "1");
       Map<Long,Map<String,Object>> priceTotalMap = fetchPrice(entityType,propertiesMap,quoteParam);
       Map<String,Object> priceMap = priceTotalMap.get(orgID);
       // Continues when this org has a result that is not marked success=false.
       if(priceMap !=null && (priceMap == null || !Boolean.FALSE.equals(priceMap.get("success"))))
       {
           LOGGER.info(getLogMsg("\u586b\u5145\u4ef7\u683c"));
           // Entity metadata supplies each result field's property type, so setPriceValue can tell
           // base data fields from plain ones.
           MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityType);
           Map<String,IDataEntityProperty> allFields = mainEntityType.getAllFields();
           // With a scheme entry name recorded, both two-part header keys and four-part entry keys
           // are handled; otherwise only two-part header keys are handled.
           if (StringUtils.isNotEmpty(getCommonContextParam(SCHEMEENTRY))) 
           {
               priceMap.forEach((k,v)  ->
               {
                   // E.g. "1001$$2002$$3$$price" splits into bill id 1001, entry id 2002, seq 3
                   // and field "price".
                   String[] fileds = k.split(QUOTE_RESULT_SEPARATOR);
                   if (fileds.length == 2) {
                       Long billID = Long.valueOf(fileds[0]);
                       String resultField = fileds[1];
                       IDataEntityProperty filedProperty = allFields.get(resultField);
                       if (pkToBill.get(billID) != null)
                       {
                           DynamicObject bill = pkToBill.get(billID);
                           //非表头，表头不能自动覆盖(流程单据)
                           if(bill.get(resultField) == null)
                           {
                               // In this branch, a header field is written only while it is still
                               // null.
                               setPriceValue(filedProperty,bill,resultField,v,mainEntityType);
                           }
                       }
                   } else if (fileds.length == 4) {
                       Long billID = Long.valueOf(fileds[0]);
                       Long billEntryID = Long.valueOf(fileds[1]);
                       int seq = Integer.parseInt(fileds[2]);
                       String resultField = fileds[3];
                       IDataEntityProperty filedProperty = allFields.get(resultField);
                       boolean setting = false;
                       // The cover-flag entries themselves are never written.
                       if (!ISCOVER_KEY.equals(resultField)) 
                       {
                           // Builds the sibling flag key for the same row, e.g.
                           // "1001$$2002$$3$$iscover".
                           String iscover_Key = new StringBuilder(fileds[0]).append(RESULT_SPLIT).append(fileds[1]).append(RESULT_SPLIT)
                           .append(fileds[2]).append(RESULT_SPLIT).append(ISCOVER_KEY).toString();
                           Object iscover_value = priceMap.get(iscover_Key);
                           // 用户覆盖了或者是覆盖逻辑
                           if (iscover_value != null && "B".equals(iscover_value.toString())) {
                               setting = true;
                           } else if (entryQuoteRows.get(billID) != null && entryQuoteRows.get(billID).contains(seq)) {
                               setting = true;
                           }
                       }
    
                       // The row is located by entry id; ids that are not rows of these bills are
                       // skipped.
                       if (setting && pkToBillEntry.get(billEntryID) != null)
                       {
                           DynamicObject entryInfo = pkToBillEntry.get(billEntryID);
                           setPriceValue(filedProperty,entryInfo,resultField,v,mainEntityType);
                       }
                   }
               });
           }
           else
           {
               priceMap.forEach((k,v)  ->
               {
                   String[] fileds = k.split(QUOTE_RESULT_SEPARATOR);
                   if (fileds.length == 2) {
                       Long billID = Long.valueOf(fileds[0]);
                       String resultField = fileds[1];
                       boolean setting = false;
                       if (!ISCOVER_KEY.equals(resultField)) 
                       {
                           // Header flag key for the bill, e.g. "1001$$iscover".
                           String iscover_Key = new StringBuilder(fileds[0]).append(RESULT_SPLIT).append(ISCOVER_KEY).toString();
                           Object iscover_value = priceMap.get(iscover_Key);
                           // 用户覆盖了或者是覆盖逻辑
                           if (iscover_value != null && "B".equals(iscover_value.toString())) {
                               setting = true;
                           } else if (pkToBill.get(billID) != null && headQuote.size() > 0
                               && headQuote.get(billID)) {
                               //若单据表头字段有值（流程单据），不需要反填。
                               DynamicObject bill = pkToBill.get(billID);
                               // A header field is filled when it is null or a BigDecimal equal to
                               // zero; 0.00 counts as zero because compareTo ignores scale.
                               if(bill.get(resultField) == null)
                               {
                                   setting = true;
                               }
                               else if(bill.get(resultField) instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal)bill.get(resultField)) == 0 )
                               {
                                   setting = true;
                               }
                           }
                       }
                       IDataEntityProperty filedProperty = allFields.get(resultField);
                       // Even with the "B" flag, a header value is written only for a known bill
                       // that isHeadQuote marked as needing a quote.
                       if (setting && pkToBill.get(billID) != null && headQuote.size() > 0
                           && headQuote.get(billID)) {
                           DynamicObject bill = pkToBill.get(billID);
                           setPriceValue(filedProperty,bill, resultField, v,mainEntityType);
                       }
                   }
               });
           }
           // The full service result is returned whether or not anything was written.
           return priceTotalMap;
       }
       else
       {
           LOGGER.info(new StringBuilder("orgid=").append(orgID).append(" ").append(getLogMsg("\u53d6\u4ef7\u5f02\u5e38")).toString());
           return priceTotalMap;
       }
    }
    
    /**
     * 判断最后取价结果字段的名称，以此类判断是单据表头还是表体，以及定价机制中取价结果分录类型
     * @param resultFileds
     * @return
     */
    private static List<String> checkPostion(List<String> resultFileds)
    {
        // Removes nulls and duplicates while keeping order, e.g. ["price", null, "price"] becomes
        // ["price"].
        List<String> resultTotalFields = new ArrayList<>();
        resultFileds.forEach(p -> {if (p != null && !resultTotalFields.contains(p)) {resultTotalFields.add(p);}});
        List<String> priceTotalFields = new ArrayList<>();
        if(resultTotalFields.size() > 0 )
        {
            String resultFields = resultTotalFields.get(0);
            boolean isHead = false;
            // Only the first path decides the position: a path with one segment means header
            // fields, more than one means entry fields.
            if(resultFields.split(SPLIT).length == 1)
            {
                putCommonContextParam(PRICE_POSITION,HEAD_FLAG);
                isHead = true;
            }
            else
            {
                putCommonContextParam(PRICE_POSITION,ENTRY_FLAG);
            }
            if(isHead)
            {
                // Header names are returned as they are, e.g. ["price","amount"].
                priceTotalFields = resultTotalFields;
            }
            else
            {
                for (int i = 0; i < resultTotalFields.size(); i++)
                {
                    String r =resultTotalFields.get(i);
                    String[] resultField = r.split(SPLIT);
                    priceTotalFields.add(resultField[resultField.length - 1]);
                    // For entry paths only the last segment is kept, and the segment before it
                    // becomes SCHEMEENTRY; e.g. "billentry.price" gives "price" and "billentry".
                    // Each path overwrites it, so the last path wins.
                    putCommonContextParam(SCHEMEENTRY,resultField[resultField.length - 2]);
                }
            }
        }
        return priceTotalFields;
    }
    
    /**
     * 判断表头是否需要取价
     * @param curObj
     * @return
     */
    private static boolean isHeadQuote(DynamicObject curObj,List<String> priceFileds)
    {
        // True unless some price field holds a non-zero BigDecimal; null or non-BigDecimal values
        // count as empty. E.g. price=0 and amount=5 gives false.
        boolean needQuote = true;
        for (String filed : priceFileds)
        {
            if (curObj.get(filed) instanceof BigDecimal && ((BigDecimal)curObj.get(filed)).compareTo(BigDecimal.ZERO) != 0)
            {
                needQuote = false;
                break;
            }
        }
        return needQuote;
    }
    
    /**
     * 判断哪些分录行需要自动反填
     * @param bill
     * @param priceFileds
     * @return
     */
    private static List<Integer> getEntryQuoteRows(DynamicObject bill,List<String> priceFileds)
    {
        // Reads the collection named by SCHEMEENTRY and returns the "seq" of each row whose price
        // fields are all null or zero.
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection(getCommonContextParam(SCHEMEENTRY));
        List<Integer> rows = new ArrayList<>();
        for (DynamicObject entryInfo : entrys)
        {
            boolean needQuote = true;
            for (String filed : priceFileds)
            {
                if (entryInfo.get(filed) instanceof BigDecimal && ((BigDecimal)entryInfo.get(filed)).compareTo(BigDecimal.ZERO) != 0)
                {
                    needQuote = false;
                    break;
                }
            }
            if (needQuote)
            {
                rows.add(entryInfo.getInt("seq"));
            }
        }
        return rows;
    }
    
    private static void setPriceValue(IDataEntityProperty filedProperty,DynamicObject entryInfo,String resultField,Object v,MainEntityType mainEntityType)
    {
        // Base data fields need a DynamicObject value, so those are routed to setBaseDataFiled;
        // any other field is given the raw value.
        if (filedProperty instanceof BasedataProp)
        {
            setBaseDataFiled(entryInfo, resultField, v,mainEntityType);

        }
        else
        {
            entryInfo.set(resultField, v);
        }
    }

    private static void setBaseDataFiled(DynamicObject curObj, String filed, Object value, EntityType tgtMainType)
    {
        // The property is looked up by name on the main entity type; the value is wrapped in a new
        // object of its referenced type, with only "id" set.
        BasedataProp prop = (BasedataProp)tgtMainType.findProperty(filed);
        EntityType entityType = (EntityType)prop.getComplexType();
        DynamicObject object = new DynamicObject(entityType);
        object.set("id", value);
        curObj.set(filed, object);
    }
    
    private static Long setBillPkValue(DynamicObject bill,Map<Long, DynamicObject> pkToBillEntry)
    {
        // Gives the bill, and each row of the scheme entry when one is recorded, an id, and
        // indexes the rows by that id.
        Long pk = genPKValue(bill);
        if (StringUtils.isNotEmpty(getCommonContextParam(SCHEMEENTRY)))
        {
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection(getCommonContextParam(SCHEMEENTRY));
            for (DynamicObject entryInfo : entrys)
            {
                Long entryPK = genPKValue(entryInfo);
                pkToBillEntry.put(entryPK,entryInfo);
            }
        }
        return pk;
    }
    
    /**
     * 生成ID
     * 
     * @param curObj
     *            DynamicObject
     */
    private static Long genPKValue(DynamicObject curObj) {
        // An id of null or 0 is replaced by a new global long id, which is read back and returned;
        // an existing id is cast to Long.
        if ((curObj.getPkValue() == null) || Long.valueOf("0").equals(curObj.getPkValue())) {
            curObj.set("id", DBServiceHelper.genGlobalLongId());
        } else {
            return (Long) curObj.getPkValue();
        }
        return (Long) curObj.get("id");
    }

    private static String getLogMsg(String msg)
    {
        // Adds the "quote=" prefix so the log lines of this flow can be grouped.
        return new StringBuilder("quote=").append(msg).toString();
    }

    /**
     * Walks a dotted path one segment per call; e.g. ["billentry","material","number"] from index
     * 1 on a row reads the material object, then its number. An object at the last segment yields
     * its primary key, an index past the end yields null, and any exception, such as a null object
     * partway along the path, also yields null.
     */
    private static  Object getValue(String[] dividePropertys, int startIndex, DynamicObject source)
    {
        try {
            if (startIndex < dividePropertys.length) {
                if (startIndex == dividePropertys.length - 1) {
                    // 取到基础资料等对象时返回其主键值
                    if (source.get(dividePropertys[startIndex]) instanceof DynamicObject)
                    {
                        return ((DynamicObject) source.get(dividePropertys[startIndex])).getPkValue();
                    }
                    else
                    {
                        return source.get(dividePropertys[startIndex]);
                    }
                }
                source = source.getDynamicObject(dividePropertys[startIndex]);
                startIndex ++;
                return getValue(dividePropertys, startIndex, source);
            }
            else
            {
                return null;
            }
        }catch(Exception e){
            return null;
        }
    }
    
    private static String getCommonContextParam(String key)
    {
        // Returns null when the key has not been written to the mapping.
        CommonContext commonContext = CommonContext.get();
        Map<String,String> ProperytMapping = commonContext.getProperytMapping();
        return ProperytMapping.get(key);
    }
    
    private static void putCommonContextParam(String key,String value)
    {
        // The value is written into the shared CommonContext mapping, so it remains there after
        // this call returns.
        CommonContext commonContext = CommonContext.get();
        Map<String,String> ProperytMapping = commonContext.getProperytMapping();
        ProperytMapping.put(key,value);
    }
}
