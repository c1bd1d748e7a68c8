/*
 * A quote tracking log proxy that adds one quote run's calc info and scheme group info to the base
 * QuoteLogProxy. The constructor only forwards to the base, which records the start time.
 * initLogInfo then stores both objects and the auto-quote flag for later readers through the
 * getters.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteCalcInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteSchemeGroupInfo;

/**
 * 取价跟踪日志代理
 * 
 *
 */
@SuppressWarnings("all")
public class QuoteInnerLogProxy extends QuoteLogProxy {
	private static final Log log = LogFactory.getLog(QuoteInnerLogProxy.class);
	
	
	
	private QuoteCalcInfo quoteCalcInfo;
	
	private QuoteSchemeGroupInfo quoteSchemeGroupInfo;
	
	
	
	public QuoteInnerLogProxy(boolean open,Long quoteOrgID,String quoteBill,PriceEntityKeyInfo qccInfo,QuoteStrategeColl quoteStrategeColl,DynamicObject quoteStratege){
		
		super(open,quoteOrgID,quoteBill,qccInfo,quoteStrategeColl,quoteStratege);
	}
	
	
	/**
	 * Call this after construction; until then both getters return null.
	 */
	public void initLogInfo(QuoteCalcInfo quoteCalcInfo, QuoteSchemeGroupInfo quoteSchemeGroupInfo,boolean isAuto) {
		this.quoteCalcInfo = quoteCalcInfo;
		this.quoteSchemeGroupInfo = quoteSchemeGroupInfo;
		this.setAuto(isAuto);
	}



	
	public QuoteCalcInfo getQuoteCalcInfo() {
		return quoteCalcInfo;
	}


	public QuoteSchemeGroupInfo getQuoteSchemeGroupInfo() {
		return quoteSchemeGroupInfo;
	}


	



}
