/*
 * Traces, for each quote row key, which quote schemes or calc strategies missed, found no price,
 * found several prices or hit a price during one quote run, and persists that trace on close.
 * Callers feed datasets into the recording methods. Each method copies the dataset, derives a row
 * key for every row and appends the scheme ID to the matching map. The hit and no-price methods
 * also take the ID out of the prior stage's list, so an ID moves from missing-scheme to
 * missing-price to hit. close stamps the end time and, unless logging is off or cancelled, hands
 * this object to an async writer and saves the advanced pricing process entries.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteLogHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.AdvancedPricingProInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteRowInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.LogClassEnum;

/**
 * 报价日志记录组件(正常)
 *
 */
public class QuoteLogProxy implements AutoCloseable {
	private static final Log log = LogFactory.getLog(QuoteLogProxy.class);

	//是否记录下
	private boolean open;
	//报价组织
	private Long quoteOrgID;
	private Date startTime;
	private Date endTime;

	//左边实体
	private String quoteBill;

	//未匹配到报价方案的情况，键为行key，值为报价方案ID集合
	private Map<String,List<String>> missSchemeCache = new HashMap<String,List<String>>();


	//未取到价的情况
	private Map<String,List<String>> missPriceCache = new HashMap<String,List<String>>();

	//取到价的情况
	private Map<String,List<String>> shootPriceCache = new HashMap<String,List<String>>();

	
	
	
	//未匹配到计算策略的情况，键为行key

	private Map<String,List<String>> missCalcStrategeCache = new HashMap<String,List<String>>();

	
	
	

	//计算策略 未取到价的情况
	private Map<String,List<String>> missCalPriceCache = new HashMap<String,List<String>>();

	


	//计算策略 取到价的情况
	private Map<String,List<String>> shootCalPriceCache = new HashMap<String,List<String>>();
	//多价格的情况
	private Map<String,List<String>> multiPriceCache = new HashMap<String, List<String>>();


	//取到价的源数据集合
	private List<QuoteRowInfo> shootSourceCache = new ArrayList<QuoteRowInfo>();


	/**
	 * For each scheme ID, maps each row key to descriptions of the rows that matched it; filled by
	 * addMatchAllPriceCache.
	 */
	private Map<String,Map<String,List<String>>> matchAllPriceCache=new HashMap<String, Map<String,List<String>>>();


	//未匹配到的数据
	private QuoteRowInfo missedRecDataSet;
	//是否是取消日志
	private boolean isCancle;
	/**
	 * The row key definition passed to PriceHelper.generateRowKey for every recorded row.
	 */
	private PriceEntityKeyInfo qccInfo;
	QuoteStrategeColl quoteStrategeColl;
	DynamicObject quoteStratege;


	/**
	 * Advanced pricing process entries keyed by string. Callers fill this through
	 * getPriceProcessMap, and output saves it.
	 */
	private Map<String,AdvancedPricingProInfo> priceProcessMap = new HashMap<>();


	//是否是自动报价
	private boolean isAuto = false;




	public QuoteLogProxy(boolean open,Long quoteOrgID,String quoteBill,PriceEntityKeyInfo qccInfo,QuoteStrategeColl quoteStrategeColl,DynamicObject quoteStratege){
		this.open=open;
		this.qccInfo=qccInfo;
		this.quoteStrategeColl=quoteStrategeColl;
		this.quoteStratege=quoteStratege;
		this.quoteOrgID=quoteOrgID;
		this.quoteBill=quoteBill;

		start();
	}



	public void addShootSourceCache(DataSet shootDataSet){
		if(!open){
			return;
		}

		this.getShootSourceCache().add(new QuoteRowInfo(shootDataSet));
	}

	/**
	 * 记录所有可匹配的数据, 方便运营人员，排查匹配不到的原因
	 * @param schemeID
	 * @param matchDataSet
	 */
	public void addMatchAllPriceCache(String schemeID,DataSet matchDataSet,boolean isRecordSource,LogClassEnum logClass){
		if(!open){
			return;
		}
		// The try block closes the copy; the caller's dataset itself is not iterated here.
		try(DataSet quoteDataSetCopy=matchDataSet.copy()){
			Map<String,List<String>> row2Result=new HashMap<String, List<String>>();
			TreeMap<String, String> nameMapping=new TreeMap<String, String>();
			// Source rows of a quote scheme are described using the scheme's source type and
			// result aliases. Every other case uses the result field names of the dataset itself.
			if(isRecordSource && LogClassEnum.QUOTESCHEME.getValue().equals(logClass.getValue())){
				//报价定义方案
				QuoteSchemeInfo schemeInfo= quoteStrategeColl.getQuoteSchemeColl(quoteStratege).getQuoteSchemes(schemeID);
				String sourceBillTypeName=QuoteLogHelper.getResultNameMapping(schemeInfo.getQuoteSrcType(),schemeInfo.getQuoteSourceResultAlias(),nameMapping);

				for(Row row:quoteDataSetCopy){

					String key=PriceHelper.generateRowKey(qccInfo, row);
					String multiResultDes=QuoteLogHelper.getMultiResultDes(nameMapping, row,sourceBillTypeName);
					List<String> results=row2Result.compute(key, (k,v)->{
						if(v==null){
							v=new ArrayList<String>();
						}
						return v;
					});
					// Caps each row key at 10 descriptions plus one "......" marker. The 11th row
					// adds the marker, and the 12th and later rows add nothing, since the size is
					// then 11.
					if(results.size()<10){
						results.add(multiResultDes);
					}else{
						if(results.size()==10){
							results.add("......");
						}
					}
				}

			}else{
				List<String> oneSchemeResultFields= Arrays.asList(quoteDataSetCopy.getRowMeta().getFieldNames());
				nameMapping=QuoteLogHelper.getQuoteResultAliasName(this.quoteStrategeColl, getQuoteBill(), oneSchemeResultFields);
				for(Row row:quoteDataSetCopy){

					String key=PriceHelper.generateRowKey(qccInfo, row);
					String multiResultDes=QuoteLogHelper.getMultiResultDes(nameMapping, row,null);
					List<String> results=row2Result.compute(key, (k,v)->{
						if(v==null){
							v=new ArrayList<String>();
						}
						return v;
					});
					// This branch keeps every matching row, with no cap.
					results.add(multiResultDes);
				}


			}

			// A second call for the same scheme ID replaces the earlier map.
			getMatchAllPriceCache().put(schemeID,row2Result);
		}
	}

	/**
	 * Quote scheme misses go to missSchemeCache, and all other log classes go to
	 * missCalcStrategeCache. The open check sits in handleSingleCache.
	 */
	public void missSchemeCache(DataSet quoteDataSet,String schemeID,PriceEntityKeyInfo qccInfo,LogClassEnum logClass ){
		if(LogClassEnum.QUOTESCHEME.getValue().equals(logClass.getValue())){
			handleSingleCache(quoteDataSet, schemeID, qccInfo, missSchemeCache);

		}else{
			handleSingleCache(quoteDataSet, schemeID, qccInfo, missCalcStrategeCache);
		}

	}
	/**
	 * Records rows that have several prices, and removes the scheme ID from missPriceCache for
	 * those keys.
	 */
	public void multiPriceSchemeCache(DataSet quoteDataSet,String schemeID,PriceEntityKeyInfo qccInfo){
		handleDoubleCache(quoteDataSet,schemeID,qccInfo,multiPriceCache,missPriceCache);
	}

	/**
	 * Stage two: the scheme ID moves from the miss-scheme map to the no-price map of the same
	 * kind, scheme or calc strategy.
	 */
	public void missPriceCache(DataSet quoteDataSet,String schemeID,PriceEntityKeyInfo qccInfo,LogClassEnum logClass){
		if(LogClassEnum.QUOTESCHEME.getValue().equals(logClass.getValue())){
			handleDoubleCache(quoteDataSet,schemeID,qccInfo,missPriceCache,missSchemeCache);


		}else{
			handleDoubleCache(quoteDataSet,schemeID,qccInfo,missCalPriceCache,missCalcStrategeCache);
		}

	}


	/**
	 * Stage three: the scheme ID moves from the no-price map to the hit map of the same kind.
	 */
	public void shootPriceCache(DataSet quoteDataSet,String schemeID,PriceEntityKeyInfo qccInfo,LogClassEnum logClass){
		if(LogClassEnum.QUOTESCHEME.getValue().equals(logClass.getValue())){
			handleDoubleCache(quoteDataSet, schemeID, qccInfo, shootPriceCache, missPriceCache);
		}else{
			handleDoubleCache(quoteDataSet, schemeID, qccInfo, shootCalPriceCache, missCalPriceCache);

		}

	}


	/**
	 * Appends schemeID to the first map under each row key and removes one occurrence of it from
	 * the second map's list. The map parameters shadow the fields of the same names, so the maps
	 * used are the ones passed in. The second map must already hold a list for every key in the
	 * dataset, since the get result is used directly. Example: key K with miss [s1, s2] and a hit
	 * on s1 gives hit [s1] and miss [s2].
	 */
	private void handleDoubleCache(DataSet quoteDataSet,String schemeID,PriceEntityKeyInfo qccInfo, Map<String, List<String>> shootPriceCache, Map<String, List<String>> missPriceCache) {

		if(!open){
			return;
		}
		try(DataSet quoteDataSetCopy=quoteDataSet.copy()){
			for(Row row:quoteDataSetCopy){
				String key=PriceHelper.generateRowKey(qccInfo, row);
				List<String> schemeIDs=shootPriceCache.compute(key, (k,v)->{
					if(v==null){
						v=new ArrayList<String>();
					}
					return v;
				});
				schemeIDs.add(schemeID);
				//价格命中移除先取价未获取到的报价方案
				List<String> missSchemeRecord=missPriceCache.get(key);
				missSchemeRecord.remove(schemeID);
			}
		}
	}

	/**
	 * Works like handleDoubleCache but has no prior stage. A row key that appears twice gets the
	 * scheme ID twice, since the lists keep duplicates.
	 */
	private void handleSingleCache(DataSet quoteDataSet,String schemeID,PriceEntityKeyInfo qccInfo, Map<String, List<String>> missSchemeCache) {
		if(!open){
			return;
		}
		try(DataSet quoteDataSetCopy=quoteDataSet.copy()){
			for(Row row:quoteDataSetCopy){
				String key=PriceHelper.generateRowKey(qccInfo, row);
				List<String> schemeIDs=missSchemeCache.compute(key, (k,v)->{
					if(v==null){
						v=new ArrayList<String>();
					}
					return v;
				});
				schemeIDs.add(schemeID);
			}
		}
	}
	/**
	 * The runnable receives this object itself, so a pool thread may read the caches after close
	 * returns. The process entries are saved on the calling thread, in the map's iteration order.
	 */
	private void output(){
		if(!open || isCancle){
			return;
		}
		//异步保存取价日志
		QuoteLogRunnable logRunnable = new QuoteLogRunnable(this);
		ThreadPools.executeOnce(QuoteLogProxy.class.getName(), logRunnable);

		//保存高级取价过程信息
		List<AdvancedPricingProInfo> processList = new ArrayList(priceProcessMap.size() );
		Set<Map.Entry<String, AdvancedPricingProInfo>> process = priceProcessMap.entrySet();

		Iterator<Map.Entry<String, AdvancedPricingProInfo>> it = process.iterator();
		while (it.hasNext()) {
			processList.add(it.next().getValue());
		}

		AdvancedPricingProInfo.savePricingProcessInfoList(processList);
	}
	public boolean isOpen() {
		return open;
	}

	@Override
	public void close() {
		// end runs first so the async writer sees the end time.
		end();
		output();
	}



	public Date getEndTime() {
		return endTime;
	}




	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}


	private final void start(){
		startTime= TimeServiceHelper.now();
		log.info("开始采集日志："+startTime);
	}
	private void end(){
		endTime= TimeServiceHelper.now();
		log.info("结束采集日志："+endTime);
	}
	
	public Long getQuoteOrgID() {
		return quoteOrgID;
	}

	
	public Date getStartTime() {
		return startTime;
	}


	public String getQuoteBill() {
		return quoteBill;
	}


	public List<QuoteRowInfo> getShootSourceCache() {
		return shootSourceCache;
	}



	public QuoteRowInfo getMissedRecDataSet() {
		return missedRecDataSet;
	}



	/**
	 * Ignored when logging is off, which leaves the field null.
	 */
	public void setMissedRecDataSet(DataSet missedRecDataSet) {
		if(!open){
			return;
		}
		this.missedRecDataSet = new QuoteRowInfo(missedRecDataSet);
	}



	public boolean isCancle() {
		return isCancle;
	}


	/**
	 * isCancle starts false here, so output runs unless a caller sets it.
	 */
	public void setCancle(boolean cancle) {
		isCancle = cancle;
	}


	public Map<String,Map<String,List<String>>> getMatchAllPriceCache() {
		return matchAllPriceCache;
	}

	public PriceEntityKeyInfo getQccInfo() {
		return qccInfo;
	}

	public QuoteStrategeColl getQuoteStrategeColl() {
		return quoteStrategeColl;
	}

	public DynamicObject getQuoteStratege() {
		return quoteStratege;
	}

	public Map<String,List<String>> getMissSchemeCache() {
		return missSchemeCache;
	}

	public Map<String,List<String>> getMissPriceCache() {
		return missPriceCache;
	}

	public Map<String,List<String>> getShootPriceCache() {
		return shootPriceCache;
	}

	public Map<String,List<String>> getMultiPriceCache() {
		return multiPriceCache;
	}


	public void setAuto(boolean auto) {
		isAuto = auto;
	}

	public boolean isAuto() {
		return isAuto;
	}

	public Map<String,AdvancedPricingProInfo> getPriceProcessMap() {
		return priceProcessMap;
	}


	public Map<String,List<String>> getMissCalcStrategeCache() {
		return missCalcStrategeCache;
	}

	public Map<String,List<String>> getMissCalPriceCache() {
		return missCalPriceCache;
	}

	public Map<String,List<String>> getShootCalPriceCache() {
		return shootCalPriceCache;
	}
}
