/*
 * Sorts a DataSetX on the given fields and, only when its rows carry a "linetype" field, groups
 * the sorted data through OrderBySubtotalFunction with the dimension fields to add subtotal rows.
 */
package kd.mpscmm.msbd.business.helper;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.mpscmm.msbd.business.functions.OrderBySubtotalFunction;

public class DataSetXHelper {

    /**
     * 排序，并按维度字段生成小计行
     *
     * @param dataSetX
     * @param orderByFields 全量字段排序
     * @param subtotalDimensions 全量维度字段（分组字段）
     * @return
     */
    public static DataSetX orderByWithSubtotal(DataSetX dataSetX, String[] orderByFields, String[] subtotalDimensions) {
        // Row metadata is taken before sorting and drives the linetype check below.
        RowMeta rowMeta = dataSetX.getRowMeta();

        dataSetX = dataSetX.orderBy(orderByFields);
        //存在linetype字段时才生成小计行
        if (rowMeta.getField("linetype", false) != null) {
            dataSetX = dataSetX.reduceGroup(new OrderBySubtotalFunction(subtotalDimensions));
        }
        return dataSetX;
    }
}
