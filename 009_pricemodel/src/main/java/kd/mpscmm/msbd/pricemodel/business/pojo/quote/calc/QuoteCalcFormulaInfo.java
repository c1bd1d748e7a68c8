/*
 * Holds one price formula for calculation: the price sign it fills, the formula text, the
 * processing factor and the formula entry row it was read from. The result DataSet is not set at
 * construction and stays null until setResultSet stores the computed rows.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;

public class QuoteCalcFormulaInfo {
	/**
	 * 价格标识
	 */
	private String quotesign;
	
	/**
	 * 价格公式
	 */
	private String formula;
	
	/**
	 * 处理要素
	 */
	private DynamicObject processfactor;
	
	/**
	 * 计算结果集
	 */
	private DataSet resultSet;
	
	/**
	 * 公式分录实体，便于计算时获取数据
	 */
	private DynamicObject formulaEntry;

	/**
	 * formulaEntry has no setter, so the entry row is fixed for the object's lifetime. The sign,
	 * formula and processing factor can each be replaced through their setters.
	 */
	public QuoteCalcFormulaInfo(String quotesign, String formula,DynamicObject processfactorID,DynamicObject formulaEntry) {
		super();
		this.quotesign = quotesign;
		this.formula = formula;
		this.processfactor = processfactorID;
		this.formulaEntry = formulaEntry;
	}

	public String getQuotesign() {
		return quotesign;
	}

	public void setQuotesign(String quotesign) {
		this.quotesign = quotesign;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public DynamicObject getProcessfactor() {
		return processfactor;
	}

	public void setProcessfactor(DynamicObject processfactor) {
		this.processfactor = processfactor;
	}

	public DataSet getResultSet() {
		return resultSet;
	}

	public void setResultSet(DataSet resultSet) {
		this.resultSet = resultSet;
	}

	public DynamicObject getFormulaEntry() {
		return formulaEntry;
	}
	
}
