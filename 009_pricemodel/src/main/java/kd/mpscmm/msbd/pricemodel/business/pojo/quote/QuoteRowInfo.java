/*
 * Copies a data set's row metadata and all of its rows into a list, so the rows can be read more
 * than once. It iterates a copy that try-with-resources closes, leaving the passed data set for
 * the caller.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo.quote;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class QuoteRowInfo {

	private List<Row> rows = new ArrayList<>();
	
	private RowMeta rowMeta;
	
	public QuoteRowInfo(DataSet result) {
		this.rowMeta = result.getRowMeta();
		// 备份一下该dataset
		try(DataSet dataSet = result.copy()) {
			for (Row row : dataSet) {
				rows.add(row);
			}
		}
	}
	
	public List<Row> getRows() {
		return rows;
	}
	
	public RowMeta getRowMeta() {
		return rowMeta;
	}

}
