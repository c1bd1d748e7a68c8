/*
 * Carries the inputs of a quote run: the origin data set, the quoting organisation ID, the key
 * info, the entity type and a map of extra parameters. Only the data set and the map can be
 * replaced after construction.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;

public class QuoteParam {

	private DataSet quoteOriginDataSet;
	
	private Long quoteOrgID;

	private PriceEntityKeyInfo qccInfo;
	
	/**
	 * Created empty, so getOtherParam returns a non-null map unless setOtherParam is given null.
	 * The getter returns this same map, so entries added by one caller are seen by every holder of
	 * this object.
	 */
	Map<String, Object> otherParam = new HashMap<>();
	
	private String entityType;

	public QuoteParam(DataSet quoteOriginDataSet, Long quoteOrgID, PriceEntityKeyInfo qccInfo, String entityType) {
		this.quoteOriginDataSet = quoteOriginDataSet;
		this.quoteOrgID = quoteOrgID;
		this.qccInfo = qccInfo;
		this.entityType = entityType;
	}

	public DataSet getQuoteOriginDataSet() {
		return quoteOriginDataSet;
	}

	public Long getQuoteOrgID() {
		return quoteOrgID;
	}

	public void setQuoteOriginDataSet(DataSet quoteOriginDataSet) {
		this.quoteOriginDataSet = quoteOriginDataSet;
	}

	public PriceEntityKeyInfo getQccInfo() {
		return qccInfo;
	}

	public String getEntityType() {
		return entityType;
	}
	
	public Map<String, Object> getOtherParam() {
        return otherParam;
    }

    
    public void setOtherParam(Map<String, Object> otherParam) {
        this.otherParam = otherParam;
    }

}
