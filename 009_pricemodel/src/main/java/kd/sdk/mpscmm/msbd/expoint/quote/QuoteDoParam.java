/*
 * Carries one extension calculation between the quote service and an extension's doQuote. The
 * quote dataset and scheme are fixed at construction and have no setters. The extension fills in
 * the row-key fields, the termination field, the optional price-source fields and the result
 * dataset.
 */
package kd.sdk.mpscmm.msbd.expoint.quote;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 取价扩展计算参数
 * <p>
 * 扩展按行主键字段（rowKeyFields）与取价终止字段（terminateField）构造结果数据集，
 * 通过 setResultSet 返回；价格来源字段（priceSourceFields）可选，缺少时由取价服务补全。
 */
public class QuoteDoParam {

    private DataSet quoteDataSet;

    private DynamicObject quoteScheme;

    /**
     * Starts as an empty list, so the getter returns a non-null list unless a setter is called
     * with null.
     */
    private List<String> rowKeyFields = new ArrayList<>();

    private String terminateField;

    private List<String> priceSourceFields = new ArrayList<>();

    /**
     * Stays null until the extension calls setResultSet.
     */
    private DataSet resultSet;

    public QuoteDoParam(DataSet quoteDataSet, DynamicObject quoteScheme) {
        this.quoteDataSet = quoteDataSet;
        this.quoteScheme = quoteScheme;
    }

    public DataSet getQuoteDataSet() {
        return quoteDataSet;
    }

    public DynamicObject getQuoteScheme() {
        return quoteScheme;
    }

    public List<String> getRowKeyFields() {
        return rowKeyFields;
    }

    /**
     * Stores the caller's list reference itself, so later changes to that list show through
     * getRowKeyFields.
     */
    public void setRowKeyFields(List<String> rowKeyFields) {
        this.rowKeyFields = rowKeyFields;
    }

    public String getTerminateField() {
        return terminateField;
    }

    public void setTerminateField(String terminateField) {
        this.terminateField = terminateField;
    }

    public List<String> getPriceSourceFields() {
        return priceSourceFields;
    }

    public void setPriceSourceFields(List<String> priceSourceFields) {
        this.priceSourceFields = priceSourceFields;
    }

    public DataSet getResultSet() {
        return resultSet;
    }

    public void setResultSet(DataSet resultSet) {
        this.resultSet = resultSet;
    }
}
