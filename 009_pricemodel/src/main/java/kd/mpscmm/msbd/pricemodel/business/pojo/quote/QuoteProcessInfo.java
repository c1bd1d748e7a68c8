/*
 * Base for quote process steps built from a quote record and one strategy sequence entry.
 * generateProcessInfo copies the name, number, sequence, termination sign and quote type, and
 * builds the ID from the record key and the sequence. It parses the precondition and
 * source-condition strings and ANDs them onto filters that start as "1=1". This class never
 * assigns quoteSrcType, terminationSignX or the two result lists, so they keep their initial
 * values unless something else sets them.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteOtherHelper;

public abstract class QuoteProcessInfo {

	protected String name;

	protected String number;

	protected int seq;
	
	/**
	 * Starts empty and nothing here adds to it; getQuoteResults returns the live list.
	 */
	protected List<String> quoteResults = new ArrayList<>();
	
	protected List<String> quoteResultsAlias = new ArrayList<>();

	protected String id;

	protected String use;

	// 适用条件
	protected String quotePreConditon;

	// 适用条件描述
	protected String quotePreConditonDesc;

	// 适用范围
	protected List<QFilter> quotePreFilters = new ArrayList<>();

	protected String terminationSignInit;

	protected String terminationSignX;

	// 适用范围
	protected QFilter quotePreFilter = QFilter.of("1=1");

	protected String quoteType;

	// 子公式取数条件
	protected String quoteSrcConditon;

	// 子公式取数条件
	protected QFilter quoteSrcFilter = QFilter.of("1=1");

	// 子公式取数条件描述
	protected String quoteSrcFilterDes;

	// 来源单据类型
	protected String quoteSrcType;

	protected QuoteProcessInfo generateProcessInfo(DynamicObject quoteInfo, QuoteStrategySeqInfo quoteStrategySeqInfo) {
		this.quotePreConditon = quoteStrategySeqInfo.getPreCondition();
		this.quotePreConditonDesc = quoteStrategySeqInfo.getPreConditionDesc();
		// A null or empty sign is stored as "", so getTerminationSignInit does not return null
		// once this method has run.
		if (StringUtils.isNotEmpty(quoteStrategySeqInfo.getTerminationSign())) {
			terminationSignInit = quoteStrategySeqInfo.getTerminationSign();
		} else {
			terminationSignInit = "";
		}
		this.seq = quoteStrategySeqInfo.getSeq();
		// Built with the same helper and arguments that QuoteSchemeColl uses for its mapping keys,
		// so this ID can be used to look up entries in that map.
		this.id = QuoteOtherHelper.generateSchemeKey(quoteInfo.getPkValue(), this.seq);
		this.name = quoteInfo.getString("name");
		this.number = quoteInfo.getString("number");
		this.quoteType = quoteStrategySeqInfo.getOrigialQuoteType();
		
		// 将适用条件转换为过滤条件
		FilterBuilder quotePreBuilder = PriceHelper.convertFullStringToQFilter(this.quotePreConditon, quoteType);
		if (quotePreBuilder != null) {
			this.quotePreFilter.and(quotePreBuilder.getQFilter());
			quotePreFilters = quotePreBuilder.getQFilters();
		}
		this.quoteSrcConditon = quoteStrategySeqInfo.getSourceCondition();
		this.quoteSrcFilterDes = quoteStrategySeqInfo.getSourceConditionDesc();
		// quoteSrcType is not assigned in this method, so it must already hold its value before
		// the call; otherwise null is passed as the type.
		FilterBuilder quoteSrcBuilder = PriceHelper.convertFullStringToQFilter(this.quoteSrcConditon, this.quoteSrcType);
		if (quoteSrcBuilder != null) {
			this.quoteSrcFilter.and(quoteSrcBuilder.getQFilter());
		}
		return this;
	}

	public String getName() {
		return name;
	}

	
	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	
	public void setNumber(String number) {
		this.number = number;
	}

	public int getSeq() {
		return seq;
	}

	
	public void setSeq(int seq) {
		this.seq = seq;
	}

	public String getId() {
		return id;
	}

	
	public void setId(String id) {
		this.id = id;
	}

	public String getUse() {
		return use;
	}

	
	public void setUse(String use) {
		this.use = use;
	}

	public String getQuotePreConditonDesc() {
		return quotePreConditonDesc;
	}

	public List<QFilter> getQuotePreFilters() {
		return quotePreFilters;
	}

	public String getTerminationSignInit() {
		return terminationSignInit;
	}

	public QFilter getQuotePreFilter() {
		return quotePreFilter;
	}

	public String getQuoteType() {
		return quoteType;
	}

	public QFilter getQuoteSrcFilter() {
		return quoteSrcFilter;
	}

	public String getQuoteSrcFilterDes() {
		return quoteSrcFilterDes;
	}

	public String getQuoteSrcType() {
		return quoteSrcType;
	}

	public void setQuoteSrcFilter(QFilter quoteSrcFilter) {
		this.quoteSrcFilter = quoteSrcFilter;
	}

	public List<String> getQuoteResults() {
		return quoteResults;
	}

	public List<String> getQuoteResultsAlias() {
		return quoteResultsAlias;
	}

	public String getTerminationSignX() {
		return terminationSignX;
	}

	public void setQuotePreFilter(QFilter quotePreFilter) {
		this.quotePreFilter = quotePreFilter;
	}

}
