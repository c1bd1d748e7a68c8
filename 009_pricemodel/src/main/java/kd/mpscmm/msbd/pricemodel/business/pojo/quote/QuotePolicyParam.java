/*
 * Carries one quote policy call: the data set to quote, an optional source data set, the
 * organisation ID, key info, entity type, an extra-parameter map and a result slot. The
 * constructor sets only the data set, organisation, key info and entity type; the other data sets
 * arrive through setters.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;

public class QuotePolicyParam {

	private Long quoteOrgID;
	
	private DataSet quoteDataSet;

	/**
	 * Not set by the constructor, so it stays null until setQuoteSourceDataSet is called.
	 */
	private DataSet quoteSourceDataSet;
	
	private PriceEntityKeyInfo qccInfo;

	private String entityType;
	
	/**
	 * Starts as an empty map, and getOtherParam returns this same map, so callers add entries to
	 * it in place.
	 */
	Map<String, Object> otherParam = new HashMap<>();
	
	/**
	 * getResultSet returns null until setResultSet has been called.
	 */
	private DataSet resultSet;

	/**
	 * The data set parameter comes first here, although its field is declared after quoteOrgID.
	 */
	public QuotePolicyParam(DataSet dataSet, Long quoteOrgID, PriceEntityKeyInfo qccInfo, String entityType) {
		this.quoteOrgID = quoteOrgID;
		this.quoteDataSet = dataSet;
		this.qccInfo = qccInfo;
		this.entityType = entityType;
	}

	public DataSet getQuoteDataSet() {
		return quoteDataSet;
	}

	public DataSet getQuoteSourceDataSet() {
        return quoteSourceDataSet;
    }

    
    public void setQuoteSourceDataSet(DataSet quoteSourceDataSet) {
        this.quoteSourceDataSet = quoteSourceDataSet;
    }

    public Long getQuoteOrgID() {
		return quoteOrgID;
	}
    
    public DataSet getResultSet() {
        return resultSet;
    }
    
    public void setResultSet(DataSet resultSet) {
        this.resultSet = resultSet;
    }

    
    public void setQuoteDataSet(DataSet quoteDataSet) {
        this.quoteDataSet = quoteDataSet;
    }

    public PriceEntityKeyInfo getQccInfo() {
		return qccInfo;
	}
	
	public Map<String, Object> getOtherParam() {
        return otherParam;
    }

    public void setOtherParam(Map<String, Object> otherParam) {
        this.otherParam = otherParam;
    }

    public String getEntityType() {
		return entityType;
	}

}
