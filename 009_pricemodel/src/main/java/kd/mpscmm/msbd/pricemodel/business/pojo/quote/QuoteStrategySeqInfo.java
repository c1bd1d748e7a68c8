/*
 * Holds one ordered step of a quote strategy: its sequence number, termination sign, pre-condition
 * and source condition with their descriptions, two field mappings and the quote type it came
 * from. It is a plain mutable holder. QuoteCalcColl.load builds one for each usable scheme group
 * entry and hands it to the group together with the scheme.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import java.util.Map;

/**
 * <p>
 *     报价策略顺序信息
 *
 */
public class QuoteStrategySeqInfo {
	/**
	 * 序号
	 */
	private Integer seq;
	
	/**
	 * 终止标识
	 */
	private String terminationSign;
	
	/**
	 * 前置条件
	 */
	private String preCondition;
	
	/**
	 * 前置条件描述
	 */
	private String preConditionDesc;
	
	/**
	 * 来源条件
	 */
	private String sourceCondition;
	
	/**
	 * 来源条件描述
	 */
	private String sourceConditionDesc;
	
	/**
	 * 报价字段映射
	 */
	private Map<String,String> quoteFieldMapping;
	
	/**
	 * 来源字段映射
	 */
	private Map<String,String> sourceFieldMapping;
	
	/**
	 * 原始调价类型
	 */
	private String origialQuoteType;

	/**
	 * Leaves origialQuoteType and both field mappings null. QuoteCalcColl.load uses this form and
	 * sets the quote type afterwards through its setter.
	 */
	public QuoteStrategySeqInfo(Integer seq, String terminationSign, String preCondition, String preConditionDesc,
			String sourceCondition, String sourceConditionDesc) {
		super();
		this.seq = seq;
		this.terminationSign = terminationSign;
		this.preCondition = preCondition;
		this.preConditionDesc = preConditionDesc;
		this.sourceCondition = sourceCondition;
		this.sourceConditionDesc = sourceConditionDesc;
	}
	
	
	
	/**
	 * Same as the six-argument form but also sets the original quote type. The field mappings
	 * still start as null.
	 */
	public QuoteStrategySeqInfo(Integer seq, String terminationSign, String preCondition, String preConditionDesc,
			String sourceCondition, String sourceConditionDesc, String origialQuoteType) {
		super();
		this.seq = seq;
		this.terminationSign = terminationSign;
		this.preCondition = preCondition;
		this.preConditionDesc = preConditionDesc;
		this.sourceCondition = sourceCondition;
		this.sourceConditionDesc = sourceConditionDesc;
		this.origialQuoteType = origialQuoteType;
	}



	/**
	 * When built by QuoteCalcColl.load, this is the 1-based position of the entry in its scheme
	 * group, so skipped entries leave gaps, for example 1 then 3.
	 */
	public Integer getSeq() {
		return seq;
	}

	public void setSeq(Integer seq) {
		this.seq = seq;
	}

	public String getTerminationSign() {
		return terminationSign;
	}

	public void setTerminationSign(String terminationSign) {
		this.terminationSign = terminationSign;
	}

	public String getPreCondition() {
		return preCondition;
	}

	public void setPreCondition(String preCondition) {
		this.preCondition = preCondition;
	}

	public String getPreConditionDesc() {
		return preConditionDesc;
	}

	public void setPreConditionDesc(String preConditionDesc) {
		this.preConditionDesc = preConditionDesc;
	}

	public String getSourceCondition() {
		return sourceCondition;
	}

	public void setSourceCondition(String sourceCondition) {
		this.sourceCondition = sourceCondition;
	}

	public String getSourceConditionDesc() {
		return sourceConditionDesc;
	}

	public void setSourceConditionDesc(String sourceConditionDesc) {
		this.sourceConditionDesc = sourceConditionDesc;
	}

	/**
	 * Null until setQuoteFieldMapping is called, because neither constructor sets it. The same
	 * holds for the source field mapping.
	 */
	public Map<String, String> getQuoteFieldMapping() {
		return quoteFieldMapping;
	}

	public void setQuoteFieldMapping(Map<String, String> quoteFieldMapping) {
		this.quoteFieldMapping = quoteFieldMapping;
	}

	public Map<String, String> getSourceFieldMapping() {
		return sourceFieldMapping;
	}

	public void setSourceFieldMapping(Map<String, String> sourceFieldMapping) {
		this.sourceFieldMapping = sourceFieldMapping;
	}



	public String getOrigialQuoteType() {
		return origialQuoteType;
	}



	public void setOrigialQuoteType(String origialQuoteType) {
		this.origialQuoteType = origialQuoteType;
	}
	
}
