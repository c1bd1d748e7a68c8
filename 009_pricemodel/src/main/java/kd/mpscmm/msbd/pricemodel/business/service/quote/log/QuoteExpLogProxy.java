/*
 * Collects one exception log for a quote run and writes it when closed. The constructor stamps the
 * start time; close stamps the end time and then calls output. output writes only when logging is
 * open and the cancel flag has been cleared, since the flag starts true. Inside a new transaction
 * it deletes earlier exception logs for the same org and bill, then saves a plat_quotelog record,
 * and rolls back on any error.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.LogTypeEnum;

/**
 * 报价日志记录组件(报错)
 *
 */
public class QuoteExpLogProxy implements AutoCloseable {
	private static final Log log = LogFactory.getLog(QuoteExpLogProxy.class);

	//是否记录下
	private boolean open;
	
	//报价组织
	private Long quoteOrgID;


	private Date startTime;
	private Date endTime;

	//左边实体
	private String quoteBill;
	//发生错误的信息
	private String logResult;
	//是否是取消日志
	private boolean isCancle = true;




	public QuoteExpLogProxy(boolean open,Long quoteOrgID,String quoteBill){
		this.open=open;
		this.quoteOrgID=quoteOrgID;
		this.quoteBill=quoteBill;
		start();
	}
	/**
	 * 异常日志在没有报价结束，是会被手动释放，因此需要有个保存日志的地方
	 */
	public void output(){
		// isCancle starts true, so a caller must call setCancle(false) before close for anything
		// to be written.
		if(!open || isCancle){
			return;
		}
		MainEntityType headType=EntityMetadataCache.getDataEntityType("plat_quotelog");
		DynamicObject quoteLog=new DynamicObject(headType);
		quoteLog.set("quoteorg",getQuoteOrgID());
		quoteLog.set("quotebill",getQuoteBill());
		quoteLog.set("logresult",getLogResult());
		quoteLog.set("quotestarttime",this.getStartTime());
		quoteLog.set("quoteendtime",this.getEndTime());
		quoteLog.set("logtype", LogTypeEnum.EXCEPTION.getValue());
		quoteLog.set("quoteuser", Long.valueOf(RequestContext.get().getUserId()));
		//日志保存和修复，不能被自动报价的业务逻辑事务干扰，发生异常回滚事务
		try(TXHandle txHandle=TX.requiresNew(this.getClass().getName())){
			try {
				log.info("quote Occur exception 1"+ this.getQuoteBill());
				//防止同一个报价对象，因为快速自动报价重新出发，如果上次报错了，在进行报价的时候需要把上次的报错记录删掉
				QFilter orgFilter=new QFilter("quoteorg","=",this.getQuoteOrgID());
				QFilter quoteBillFilter=new QFilter("quotebill","=",this.getQuoteBill());
				QFilter logTypeFilter=new QFilter("logtype","=",LogTypeEnum.EXCEPTION.getValue());
				QFilter logDelKeyFilter=new QFilter("logkey","=","");
				// Removes earlier logs matching the same org, bill, exception log type and logkey,
				// so a rerun replaces the earlier record instead of adding beside it.
				DeleteServiceHelper.delete("plat_quotelog",new QFilter[]{logDelKeyFilter,logTypeFilter,orgFilter,quoteBillFilter});
				//保存单据
				SaveServiceHelper.save(headType,new DynamicObject[]{quoteLog});
				log.info("quote Occur exception 2"+ this.getQuoteBill());
			}catch (KDBizException kde){
				// Errors are not rethrown. The transaction is only marked for rollback, so neither
				// the delete nor the save persists, and the quote flow is not interrupted by
				// logging.
				txHandle.markRollback();
			}catch (Exception kde){
				txHandle.markRollback();
			}
		}
	}





	public boolean isOpen() {
		return open;
	}

	@Override
	public void close() {
		// end runs first so that output stores a non-null end time.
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
	public void end(){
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



	public String getLogResult() {
		return logResult;
	}



	public void setLogResult(String logresult) {
		// Keeps at most 100 characters. For example, a 150-character message is stored as its
		// first 100.
		if(logresult.length()>100){
			this.logResult=logresult.substring(0,100);
		}else{
			this.logResult=logresult;
		}

	}


	public boolean isCancle() {
		return isCancle;
	}


	public void setCancle(boolean cancle) {
		isCancle = cancle;
	}



}
