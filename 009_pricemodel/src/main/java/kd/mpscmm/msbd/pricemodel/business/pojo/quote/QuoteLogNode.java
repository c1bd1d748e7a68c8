/*
 * Records one quote log step: the source number, bill and sequence, the matched row, and a result
 * description. All of these are fixed by the constructor, and only the feature value can be set
 * later.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import kd.bos.algo.Row;

public class QuoteLogNode {

	private String quoteSrcNo;

	private String quoteSrcBill;

	private String quoteSrcSeq;
	
	private String resultDesc;

	private Row record;
	
	private String featureValue;

	/**
	 * The record argument comes before resultDesc, which is not the order the fields are declared
	 * in.
	 */
	public QuoteLogNode(String quoteSrcNo, String quoteSrcBill, String quoteSrcSeq, Row record, String resultDesc) {
		this.quoteSrcNo = quoteSrcNo;
		this.quoteSrcBill = quoteSrcBill;
		this.quoteSrcSeq = quoteSrcSeq;
		this.record = record;
		this.resultDesc = resultDesc;
	}
	
	/**
	 * featureValue stays null until this setter is called.
	 */
	public void setFeatureValue(String featureValue) {
		this.featureValue = featureValue;
	}

	public String getResultDesc() {
		return resultDesc;
	}
	
	public String getFeatureValue() {
		return featureValue;
	}

	public String getQuoteSrcNo() {
		return quoteSrcNo;
	}

	public String getQuoteSrcBill() {
		return quoteSrcBill;
	}

	public String getQuoteSrcSeq() {
		return quoteSrcSeq;
	}

	public Row getRecord() {
		return record;
	}

}
